/*
 * A list dialog for picking a custom font file, tied to the font setup screen and the file list
 * that backs its items.
 */
package my.download;

import android.app.Activity;

import java.util.List;

class CustomFontDialog extends ListDialog 
{
	final FontSetupActivity fontSetup;
	final List files;
	
	@Override
    public void onCancelled()
    {
        // Cancelling drops the custom radio and re-checks whichever radio matches the current
        // font.
        fontSetup.customRadio.setChecked(false);
		fontSetup.checkCurrentFontRadio();
    }
	
	@Override
    public void onChosen()
    {
        // The font is not loaded here; the listener loads it once the waiting dialog is on screen.
        AppUtils.showWaitingDialog(fontSetup, new DialogShowListener(this));
    }

	CustomFontDialog(FontSetupActivity fontSetup_in,Activity activity_in,String title_in,String[] items_in,int defaultChoice_in,List files_in)
	{
		super(activity_in,title_in,items_in,defaultChoice_in);
		fontSetup=fontSetup_in;
		files=files_in;
	}
	
}
