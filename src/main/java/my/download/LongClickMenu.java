/*
 * Long-click handler for a storage shortcut at position among itemCount items. It vibrates, builds
 * the list of actions that fit the item, and then either goes straight to confirming removal or
 * shows an ActionSelectDialog with those labels.
 */
package my.download;

import android.view.View;

import app.storage.Location;
import app.storage.StorageUris;

import java.util.ArrayList;

class LongClickMenu implements View.OnLongClickListener {
  final MainActivity activity;
  final Location location;
  final int itemCount;
  final int position;
  final String path;

  // Shows the actions available for the selected item.
  @Override
  public boolean onLongClick(View view) {
    // A location whose type equals StorageUris.ZERO gets no edit option and uses the other-app
    // delete label.
    boolean otherApp = location.type() == StorageUris.ZERO;
    AppUtils.vibrate(activity);
    ArrayList options = new ArrayList();
    if (!otherApp) options.add(activity.getString(R.string.modstorage3));
    String deleteLabel = activity.getString(otherApp ? R.string.delotherapp : R.string.delstorage3);
    options.add(deleteLabel);
    // With more than one item, the first gets only move right, the last only move left, and middle
    // items get both. For example, itemCount 3 and position 2 yields move left only.
    if (itemCount > 1) {
      if (position == 0) {
        options.add(activity.getString(R.string.moveright));
      } else {
        if (position != itemCount - 1) {
          options.add(activity.getString(R.string.moveright));
        }
        options.add(activity.getString(R.string.moveleft));
      }
    }

    // Only the delete label is left when the location has the ZERO type and itemCount is 1, so the
    // menu is skipped.
    if (options.size() == 1) {
      activity.confirmRemoveStorage(path, otherApp);
    } else {
      String[] labels = (String[]) options.toArray(new String[options.size()]);
      new ActionSelectDialog(this, activity, activity.getString(R.string.selectact), labels, -1, labels, deleteLabel, otherApp).show();
    }
    return true;
  }

  LongClickMenu(MainActivity activity, Location location, int itemCount, int position, String path) {
    this.activity = activity;
    this.location = location;
    this.itemCount = itemCount;
    this.position = position;
    this.path = path;
  }
}
