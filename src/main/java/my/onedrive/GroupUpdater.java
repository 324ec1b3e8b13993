package my.onedrive;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.microsoft.graph.extensions.Group;

import java.util.ArrayList;

import app.storage.StorageUris;
import my.download.AppUtils;
import my.download.ArchiveLoader;
import my.download.ColorResources;
import my.download.LayoutIds;
import my.download.MainActivity;
import my.download.StringIds;
import my.download.ViewIds;

class GroupUpdater implements Runnable {
	final ShowListener listener;
	final DialogInterface dialog;

	GroupUpdater(ShowListener parent, DialogInterface dialogInterface) {
		listener = parent;
		dialog = dialogInterface;
	}

	public void run() {
		AppUtils.dismissQuietly(dialog);
		// When adding, the log warns only if this account's private-drive URL is already
		// registered. Editing or re-authorising needs the loaded account name; a null name means
		// the load failed, so the method stops with a warning.
		if (!listener.owner.hasName && !listener.owner.isReplace) {
			String savedName = ArchiveLoader.findStorageName(listener.owner.buildUrl("ms5://", "/"));
			if (!listener.owner.hasName && savedName != null) {
				listener.owner.logView.setTextColor(listener.owner.getResources().getColor(ColorResources.warn_text));
				listener.owner.logView.setText(listener.owner.getString(StringIds.samestorage3).replace("{0}", savedName));
			}
			else listener.owner.logView.setText("");
		} else {
			String userName = listener.nameHolder[0];
			if (userName == null) {
				listener.owner.logView.setTextColor(listener.owner.getResources().getColor(ColorResources.warn_text));
				listener.owner.logView.setText(StringIds.addnotoned);
				listener.owner.groupSpinner.setEnabled(false);
				return;
			}
			listener.userField.setText(userName);
		}
		String groupId = null;
		// For shared entries the stored path is <unit>groupId, so parts[1] is that id; private
		// entries leave groupId null.
		if (listener.storedPath != null) {
			String[] parts = listener.storedPath.split(StorageUris.UNIT_SEPARATOR);
			if (parts.length > 1) {
				groupId = parts[1];
			}
		}
		// The spinner selects the group whose id matches, falling back to index 0 when none does.
		int selectedIndex = 0;
		if (listener.owner.groups != null) {
			String[] groupNames = new String[listener.owner.groups.size()];
			int index = 0;
			for (Group group : (ArrayList<Group>) listener.owner.groups) {
				groupNames[index] = group.displayName;
				if (group.id.equals(groupId)) {
					selectedIndex = index;
				}
				index++;
			}
			ArrayAdapter adapter = new ArrayAdapter<String>(listener.owner, LayoutIds.simple_spinner, ViewIds.text1, groupNames);
			if ((MainActivity.themeFlags & 0xff00) == 256) {
				adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown_w);
			} else {
				adapter.setDropDownViewResource(LayoutIds.simple_spinner_dropdown);
			}
			listener.owner.groupSpinner.setAdapter(adapter);
			listener.owner.groupSpinner.setSelection(selectedIndex);
			if (listener.owner.originalUrl.startsWith("ms6://")) {
				listener.owner.privateRadio.setChecked(false);
				listener.owner.sharedRadio.setChecked(true);
				listener.owner.groupSpinner.setEnabled(true);
				listener.owner.groupSpinner.setOnItemSelectedListener(new SelectionListener(this));
			} else {
				listener.owner.groupSpinner.setEnabled(false);
			}
		} else {
			listener.owner.groupSpinner.setEnabled(false);
			listener.owner.logView.setTextColor(listener.owner.getResources().getColor(ColorResources.warn_text));
			listener.owner.logView.setText(listener.owner.getString(StringIds.group_notfound));
			if (listener.owner.originalUrl.startsWith("ms6://")) {
				listener.owner.privateRadio.setChecked(false);
				listener.owner.sharedRadio.setChecked(true);
			}
		}
	}
}
