/*
 * Lists the pages of a document file, one row each with its name and pixel dimensions. onCreate
 * reads the file from the intent, opens it as a BitmapUtils, walks every page index to build
 * string pairs, and hands them to a ListView adapter. The opened document stays held until
 * onDestroy or release closes it, and the static instance points at the live activity meanwhile.
 */
package my.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the structure of a document: the entries of an archive (or the images of a folder) with
 * their sizes. Opened with the document's file in the "file" extra, under request code 45.
 */
public class StructureActivity extends Activity {
	/**
	 * Cleared in onDestroy only while it still refers to this activity, so a newer activity's
	 * pointer survives an older one's destroy.
	 */
	public static StructureActivity instance;

	private File rootFile;
	private BitmapUtils document;

	/** Opens the structure view of the document at path. */
	public static void open(Activity activity, String path) {
		Intent intent = new Intent(activity, StructureActivity.class);
		intent.putExtra("file", new File(path));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", activity.getWindow().getDecorView().getWidth());
		activity.startActivityForResult(intent, 45);
	}

	public File getRootFile() {
		return rootFile;
	}

	public void closeDocument() {
		if (document != null) document.close();
		// Nulling after close lets release and onDestroy both call this without closing the
		// document twice.
		document = null;
	}

	public void release() {
		closeDocument();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(LayoutIds.structure);
		rootFile = (File) getIntent().getSerializableExtra("file");
		// Without the extra the activity finishes at once, and the return keeps the null file from
		// reaching BitmapUtils.
		if (rootFile == null) {
			finish();
			return;
		}
		((TextView) findViewById(ViewIds.title)).setText(rootFile.getName());
		final List<String[]> rows = new ArrayList<String[]>();
		try {
			document = new BitmapUtils(rootFile, this, null, false, 0);
			for (int i = 0; i < document.size(); i++) {
				PageLocation location = document.getPage(i);
				PageSource.ImageItem info = document.getTileInfo(location);
				// A page 800 wide and 600 high shows "800x600"; a width of zero or less shows "-".
				rows.add(new String[]{document.getPageName(location), info.width > 0 ? info.width + "x" + info.height : "-"});
			}
		} catch (Exception e) {
			// Rows gathered before the failure stay, followed by one error row.
			rows.add(new String[]{getString(StringIds.ziperror), ""});
		}
		((ListView) findViewById(ViewIds.list)).setAdapter(new ArrayAdapter<String[]>(this, LayoutIds.structure_row, ViewIds.name, rows) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter inflates or reuses the row and fills the name view with the
				// array's toString; the lines below overwrite both views.
				View row = super.getView(position, convertView, parent);
				String[] item = getItem(position);
				((TextView) row.findViewById(ViewIds.name)).setText(item[0]);
				((TextView) row.findViewById(ViewIds.size)).setText(item[1]);
				return row;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDocument();
		if (instance == this) instance = null;
	}
}
