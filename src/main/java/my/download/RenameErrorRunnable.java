/*
 * Shows the rename-failure warning on the owner activity of the RenameDialog reached through
 * RenameRunnable and its OnShowHandler.
 */
package my.download;

class RenameErrorRunnable implements Runnable {

    final RenameRunnable owner;

    RenameErrorRunnable(RenameRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MessageDialog dialog = new MessageDialog(owner.handler.renameDialog.ownerActivity, owner.handler.renameDialog.ownerActivity.getString(StringIds.warning), owner.handler.renameDialog.ownerActivity.getString(StringIds.renameerror), false, false);
        dialog.showDialog();
    }
}
