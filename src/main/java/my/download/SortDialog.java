package my.download;

import android.app.Activity;

/**
 * The order of the search results (changeSort2): name, path or time, each up or down, kept in the
 * low four bits of MainActivity.sortMode2.
 */
class SortDialog extends ListDialog {
    final MainActivity mainActivity;

    SortDialog(Activity activity, MainActivity mainActivity, String title, String[] items, int selected) {
        super(activity, title, items, selected);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onChosen() {
        MainActivity.sortMode2 = MainActivity.sortMode2 & ~0xf | selectedPosition;
        MainActivity.saveSettings(mainActivity);
        FileSearchFragment search = MainActivity.searchFragment;
        if (search != null) {
            search.createComparator();
            search.sortResults();
            search.buildDisplayList(false);
            search.updateList();
        }
    }
}
