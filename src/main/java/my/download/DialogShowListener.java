/*
 * Hands a shown waiting dialog and its font selection to an ApplySelectionRunnable.
 */
package my.download;

import android.content.DialogInterface;

class DialogShowListener implements DialogInterface.OnShowListener 
{
	final CustomFontDialog customDialog;
	
	DialogShowListener(CustomFontDialog customDialog_in)
	{
		customDialog=customDialog_in;
	}
	
	public void onShow(DialogInterface dialog)
	{
		// The work is queued on the handler rather than run inside the show callback.
		customDialog.fontSetup.handler.post(new ApplySelectionRunnable(this,dialog));
    }
}
