/*
 * Spinner listener that reruns the activity's confirm-label and duplicate-URL checks on each group
 * choice, using the entry name captured in ShowListener.
 */
package my.onedrive;

import android.view.View;
import android.widget.AdapterView;

class SelectionListener implements AdapterView.OnItemSelectedListener {
	final GroupUpdater updater;

	SelectionListener(GroupUpdater parent) {
		updater = parent;
	}

	@Override
	public void onItemSelected(AdapterView adapterView, View view, int n, long l) {
		updater.listener.owner.refreshConfirmButton(updater.listener.storedName);
		updater.listener.owner.updateStatusLog();
	}

	@Override
	public void onNothingSelected(AdapterView adapterView) {
	}
}
