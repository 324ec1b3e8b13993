/*
 * Shows a help screen chosen by the "help" intent extra and the app's language. Korean builds show
 * a single image per screen. Other languages build the welcome text, the menu list and the
 * long-tap list from string resources. When an OutOfMemoryError occurs, the screen closes instead
 * of showing.
 */
package my.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

@SuppressLint("NewApi")
public class HelpActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
        try
        {
            Intent intent=getIntent();
            // A missing extra gives 0, which selects the main help. 1 selects the text viewer and
            // 2 selects the image viewer.
            int view=intent.getIntExtra("help",0);

    		String lang=AppUtils.getAppLocale().getLanguage();
    		if (lang.equals("ko")) {
    			setContentView(LayoutIds.helpview2);
    			((ImageView)findViewById(ViewIds.helpimg)).setImageResource(view==1?DrawableIds.help_text_ko:view==2?DrawableIds.help_image_ko:DrawableIds.help_main_ko);
    			// This return skips the text setup and also skips applyOrientation at the end.
    			return;
    		} else {

    		// Any positive value uses helpview2, while 0 or a negative value uses helpview.
    		if(view>0)
    		{
    	        setContentView(LayoutIds.helpview2);
        		((ImageView)findViewById(ViewIds.helpimg)).setImageResource(DrawableIds.help_blank2);
    		}
    		else
    		{
    	        setContentView(LayoutIds.helpview);
        		ImageView helpimg=(ImageView)findViewById(ViewIds.helpimg);
        		helpimg.setImageResource(DrawableIds.help_blank);
    		}
    		String welcome=view==1?getString(StringIds.textviewer)+"\n\n"+getString(StringIds.welcome2):view==2?getString(StringIds.imageviewer)+"\n\n"+getString(StringIds.welcome2):getString(StringIds.welcome);
    		TextView welcomeView=(TextView)findViewById(ViewIds.welcome);
			// The styled range starts just past the first blank line. With an 11-character title,
			// "\n\n" is at index 11, so the range starts at 13. With no blank line, the start is
			// -1+2 = 1.
			welcomeView.setText(AppUtils.styleDescriptionRange(welcome, welcome.indexOf("\n\n")+2, 0xFFC0C0C0));

    		TextView star2View=(TextView)findViewById(ViewIds.star2);
			String txt;
			if (view==1)
			{

        		// txt keeps the long-tap list; it is reused below with the long-tap label put in
        		// front.
        		txt="\n▼\n"+getString(StringIds.addbookmark2)+"\n"+getString(StringIds.arrowsetting)+"\n"+getString(StringIds.searchtxt)+"\n"+getString(StringIds.tts)+"\n"+getString(StringIds.slide)+"\n"+getString(StringIds.edittext)+"\n···";
        		String menuText="("+getString(StringIds.menubutton)+")\n▼\n"+getString(StringIds.font_line)+"\n"+getString(StringIds.fastseek2)+"\n"+getString(StringIds.colorsettings)+"\n"+getString(StringIds.charset)+"\n"+getString(StringIds.menu_settings)+"\n"+getString(StringIds.more)+txt;
        		// n is the index of the first newline, which separates the "(menu)" header line
        		// from the items under it.
        		int n=menuText.indexOf('\n');
        		star2View.setText(AppUtils.colorizeSuffix(menuText, n, 0xFFC0C0C0));
    		}
    		else if(view==2)
    		{

        		txt="\n▼\n"+getString(StringIds.addbookmark2)+"\n"+getString(StringIds.arrowsetting)+"\n"+getString(StringIds.slide)+"\n"+getString(StringIds.shareimage)+"\n···";
        		String menuText="("+getString(StringIds.menubutton)+")\n▼\n"+getString(StringIds.fastseek2)+"\n"+getString(StringIds.pageorder)+"\n"+getString(StringIds.autocrop_rotate)+"\n"+getString(StringIds.colorsettings)+"\n"+getString(StringIds.menu_settings)+"\n"+getString(StringIds.more)+txt;
        		int n=menuText.indexOf('\n');
        		star2View.setText(AppUtils.colorizeSuffix(menuText, n, 0xFFC0C0C0));
    		}
    		else
    		{

        		txt="\n▼\n"+getString(StringIds.deletefile)+"\n"+getString(StringIds.renamefile)+"\n"+getString(StringIds.movefile6)+"\n"+getString(StringIds.edittext)+"\n···";
        		((TextView)findViewById(ViewIds.star1)).setText("("+getString(StringIds.storagebutton)+")");
        		// The main help has no colored menu list, only the button labels.
        		star2View.setText("("+getString(StringIds.menubutton)+")");
    		}

    		// Each branch leaves its own list in txt, so the long-tap view shows the list that
    		// matches the screen.
    		txt=getString(StringIds.longtap)+txt;
    		int n=txt.indexOf('\n');
    		((TextView)findViewById(ViewIds.longtap)).setText(AppUtils.colorizeSuffix(txt, n, 0xFFC0C0C0));

    		 }
    		BrowserUtils.applyOrientation(this, this);
        }
      
        catch(OutOfMemoryError e)
        {
        	// This catches an OutOfMemoryError thrown while loading the layout or images, and ends
        	// the activity.
        	System.gc();
        	finish();
        }
 
    }
	
    public void closeHelp(View view)
    {
        finish();
    }

    public void goBlog(View view)
    {
        final String blogUrlFallback="https://blog.example/help";
        String blogUrl=getIntent().getStringExtra("url");
        // The "url" extra is used when present; otherwise the fixed help address is opened.
        if (blogUrl == null) {
            blogUrl = blogUrlFallback;
        }
        BrowserUtils.openUrl(this, blogUrl);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The brightness is applied again on each resume, using MainActivity.lastTab.
        AppUtils.applyWindowBrightness(getWindow(),MainActivity.lastTab);
    }
}
