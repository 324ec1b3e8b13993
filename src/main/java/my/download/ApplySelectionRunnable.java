/*
 * Runs on the handler once the waiting dialog is shown: it loads the font chosen in a
 * CustomFontDialog into the text view, then updates the font setup screen.
 */
package my.download;

import android.content.DialogInterface;

import java.io.File;

class ApplySelectionRunnable implements Runnable
{
	final DialogShowListener listener;
	final DialogInterface dialog;
	ApplySelectionRunnable(DialogShowListener listener_in, DialogInterface dialog_in)
	{
		listener=listener_in;
		dialog=dialog_in;
	}
	
	public void run()
	{
		try
		{
			CustomFontDialog customDialog=listener.customDialog;
			int selectedPosition=customDialog.selectedPosition;
			// List position 0 sits ahead of the files, so it clears the custom font with an empty
			// path; position 3 loads files.get(2).
			if(selectedPosition>0)
			{
				TextViewActivity.instance.textView.loadCustomFont(((File)customDialog.files.get(selectedPosition-1)).getAbsolutePath());	
			}
			else
			{
				TextViewActivity.instance.textView.loadCustomFont("");	
			}
			customDialog.fontSetup.updateFontSelection("custom");
			customDialog.fontSetup.updateFontSizeLabel();
			customDialog.fontSetup.updateLineSpaceLabel();
		}	
		finally
		{
			// This sits in finally, so the waiting dialog closes even when the font load throws.
			AppUtils.dismissQuietly(dialog);
		}						
	}
}
