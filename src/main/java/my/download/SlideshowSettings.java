/*
 * Runs the slideshow settings dialog for the three image viewers. The delay seek bar and the
 * option checkboxes write straight into the bit fields of MainActivity.slideMode, and of
 * moveInImage in duplicate mode. The low byte of slideMode is the delay in seconds, bit 15 is
 * smooth sliding and bit 16 is speed adjustment. Choosing one of the two start rows sets the
 * viewer's start flag and closes the dialog; the dismiss listener then has the viewer wait in the
 * background and begin. An ad banner is shown in the dialog when MainActivity.adMode is 1.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public class SlideshowSettings{
	/**
	 * Either flag sends the options row to showDuplicateOptionsDialog instead of
	 * showOptionsDialog; duplicateMode also turns that dialog's second item into the moveInImage
	 * setting.
	 */
	private boolean singleMode,duplicateMode;	
	private Dialog dialog;
	private Activity activity;
	private SeekBar seekBar;
	/**
	 * recycleSource is set for the two recycle-view activities and skips the smooth-slide warning.
	 * fullscreen is filled in onCreate and shortens the start wait. landscape and inMultiWindow
	 * compact the rows and choose the dialog width.
	 */
	private boolean recycleSource,fullscreen,landscape,inMultiWindow;
	private TextView valueLabel;
	private TextView detailLabel;
	private View slideRow;
	private ViewGroup adContainer;
    /**
     * Created lazily by startAd and dropped whenever the dialog closes or regains focus.
     */
    private AdBannerController ad;
	void showOptionsDialog(){
        String title=activity.getString(StringIds.slide)+" "+activity.getString(StringIds.settings);
        String[] items=new String[]{
            activity.getString(StringIds.showslidemsg2),activity.getString(StringIds.smoothslide),activity.getString(StringIds.adjustspeed)
        };
        // The three checkboxes read a non-zero delay, bit 15 and bit 16.
        boolean[] selected=new boolean[]{(MainActivity.slideMode&0x000000ff)>0,(MainActivity.slideMode&0x00008000)!=0,(MainActivity.slideMode&0x00010000)!=0};
        new MultiChoiceDialog(activity,title,items,selected){          
            @Override
            public void onCancelled(){                                
                // Cancelling changes nothing but brings back the main dialog, which the options
                // row hid.
                resizeDialog();
            }
        	@Override
            public void onConfirm(boolean[] selected){
            	// Checking sets bit 0 only when the low byte is zero; unchecking clears the whole low byte.
            	MainActivity.slideMode=selected[0]?((MainActivity.slideMode&0x000000ff)==0?(MainActivity.slideMode|0x00000001):MainActivity.slideMode):(MainActivity.slideMode&0xffffff00);
                // For example, unchecking the first item with a delay of 5 makes the low byte 0;
                // checking it again later gives 1 second, not 5.
                MainActivity.slideMode=selected[2]?(MainActivity.slideMode|0x00010000):(MainActivity.slideMode&0xfffeffff);
            	// When confirmSmoothSlide shows its warning it returns false and the rest is
            	// skipped; the settings were already saved inside it, and the warning's buttons
            	// handle the follow-up.
            	if(!confirmSmoothSlide(selected[1]))return;
            	MainActivity.saveSettings(activity);
            	// The delay is read again because checking or unchecking the first item can change
            	// it.
            	refreshDelayLabel();
            	resizeDialog();
            }
        }.show();
    }
    /**
     * Works like showOptionsDialog with one extra item at index 1, so smooth slide and speed move
     * to indexes 2 and 3.
     */
    void showDuplicateOptionsDialog(){
    	String title=activity.getString(StringIds.slide)+" "+activity.getString(StringIds.settings);
        String[] items=new String[]{
        	activity.getString(StringIds.showslidemsg2),duplicateMode?activity.getString(StringIds.duplicate):activity.getString(StringIds.ani),activity.getString(StringIds.smoothslide),activity.getString(StringIds.adjustspeed)
        };
        // The second item reads byte 2 of moveInImage (duplicate) in duplicate mode and otherwise bit 24
        // (set when the text readers' page animation is off); confirm writes bit 16 or bit 24 to match.
        boolean[] selected=new boolean[]{
        	(MainActivity.slideMode&255)>0,
        	duplicateMode?((MainActivity.moveInImage&0xff0000)>0):((MainActivity.slideMode&0x1000000)==0),
        	(MainActivity.slideMode&0x00008000)!=0,(MainActivity.slideMode&0x00010000)!=0
        };        
        new MultiChoiceDialog(activity,title,items,selected){          
            @Override
            public void onCancelled(){                                
                resizeDialog();
            }
        	@Override
            public void onConfirm(boolean[] selected){
        		MainActivity.slideMode=selected[0]?((MainActivity.slideMode&0x000000ff)==0?(MainActivity.slideMode|0x00000001):MainActivity.slideMode):(MainActivity.slideMode&0xffffff00);
        		if(duplicateMode){
        			// Checking sets only bit 16, but unchecking clears all of byte 2, which is the
        			// byte the checkbox reads.
        			MainActivity.moveInImage=selected[1]?(MainActivity.moveInImage|0x00010000):(MainActivity.moveInImage&0xff00ffff);
                }
                else{
                	// Here checked clears bit 24 and unchecked sets it, the reverse of the other
                	// bits.
                	MainActivity.slideMode=selected[1]?(MainActivity.slideMode&0xfeffffff):(MainActivity.slideMode|0x01000000);
                }
                MainActivity.slideMode=selected[3]?(MainActivity.slideMode|0x00010000):(MainActivity.slideMode&0xfffeffff);
            	if(!confirmSmoothSlide(selected[2]))return;
            	MainActivity.saveSettings(activity);
            	refreshDelayLabel();
            	resizeDialog();
            }
        }.show();
    }
    /**
     * Sets or clears bit 15 and returns whether the caller may save and go on. When recycleSource
     * is false, turning smooth sliding on saves at once, shows the smooth-slide message and
     * returns false.
     */
    private boolean confirmSmoothSlide(boolean selected){
        if(selected){
        	MainActivity.slideMode|=0x00008000;
            if(!recycleSource){
                        MainActivity.saveSettings(activity);
                        new MessageDialog(activity,activity.getString(StringIds.smoothslide),activity.getString(StringIds.smoothslide2),activity.getString(StringIds.showsetting),activity.getString(StringIds.noo)){
                            @Override
						   public void onPositive(){
                                // The settings dialog is dismissed before PrefActivity opens with
                                // the popup extra "dorvitra_ani2".
                                AppUtils.dismissQuietly(dialog);
                                Intent intent=new Intent(activity,PrefActivity.class);
                                intent.putExtra("popup","dorvitra_ani2");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                activity.startActivity(intent);
                            }
                            @Override
                            public void onNegative(){  
                            	// Repeats what onConfirm skipped after the false return, except
                            	// saving, which was already done.
                            	refreshDelayLabel();
                                resizeDialog();
                            }
                        }.showDialog();
                        return false;
            }
        }
        else{
        	MainActivity.slideMode&=0xffff7fff;
        }
        return true;
    }
	/**
	 * Shows the delay and positions the seek bar, then attaches the listener that writes the delay
	 * back into slideMode.
	 */
	private void refreshDelayLabel(){
		// the low byte holds the slide delay in seconds
    	int delay=MainActivity.slideMode&0x000000ff;   
        valueLabel.setText(delay+activity.getString(StringIds.sec));
        if(delay>99){
        	// Three-digit delays (100 to 180) are narrowed so they fit the label.
        	valueLabel.setTextScaleX(0.85f);
        }
        else{
        	valueLabel.setTextScaleX(1);
        }
        // Progress is the delay minus one, so progress 0 to 179 maps to 1 to 180 seconds. The
        // listener is attached after these calls, so setting the bar here does not go through it.
        seekBar.setProgress(delay-1);                    
        seekBar.setMax(179);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
             @Override
             public void	onProgressChanged(SeekBar s,int p,boolean b){
                 // Replaces only the low byte with p+1 and keeps the upper bits; for example,
                 // progress 119 gives 120 seconds and the narrowed label. The listener itself does
                 // not save.
                 int v=(MainActivity.slideMode=MainActivity.slideMode&0xffffff00|(p+1))&0x000000ff;
                 valueLabel.setText(v+activity.getString(StringIds.sec));                      
                 if(v>99){
                 	valueLabel.setTextScaleX(0.85f);
                 }
                 else{
                 	valueLabel.setTextScaleX(1);
                 }                                            
             }
             @Override
             public void onStartTrackingTouch(SeekBar s){}
             @Override
             public void onStopTrackingTouch(SeekBar s){}  
        });
    }  
	/**
	 * Clearing ad first leaves nothing for the dismiss listener to stop; the dismiss then starts
	 * the viewer if its flag is set.
	 */
	private void closeSettings(){
		if(ad!=null){ad.stopRefresh();ad=null;}
        AppUtils.dismissQuietly(dialog);
    }    
	/**
	 * Both start rows call this after setting ImageViewView.autoNextMode, 3 for slide and 4 for
	 * auto next. It sets the start flag of whichever of the three viewer types is shown and closes
	 * the dialog; any other activity returns with the dialog left open.
	 */
	public void onSlideActionSelected(){		
        if(activity instanceof ImageViewActivity){
        	// With smooth sliding on, the ImageViewActivity path first shows the message; the
        	// settings dialog stays hidden meanwhile and is closed by either button.
        	if((MainActivity.slideMode&0x00008000)!=0){
            	dialog.hide();
            	new MessageDialog(activity,activity.getString(StringIds.smoothslide),activity.getString(StringIds.smoothslide2),activity.getString(StringIds.showsetting),activity.getString(StringIds.noo)){
                    @Override
					public void onPositive(){                                
		                Intent intent=new Intent(activity,PrefActivity.class);
		                intent.putExtra("popup","dorvitra_ani2");
		                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NO_ANIMATION);
		                activity.startActivity(intent);
		                closeSettings();
                    }
                    @Override
                    public void onNegative(){  
                    	// On no, the start flag is set only when landscape is true; otherwise
                    	// closing leaves autoNext untouched.
                    	if(landscape)((ImageViewActivity)activity).autoNext=true;
                        closeSettings();
                    }
                }.showDialog();
            	return;
            }
        	((ImageViewActivity)activity).autoNext=true;
        }
        else if(activity instanceof ImageRecycleViewActivity){
        	((ImageRecycleViewActivity)activity).slideshow=true;
        	((ImageRecycleViewActivity)activity).updateFirstVisible();
        }
        else if(activity instanceof ImageRecycleViewHorizontal){        	
        	((ImageRecycleViewHorizontal)activity).autoNextMode=true;        		
        }
        else return;
        closeSettings();
    } 
	/**
	 * Runs only when adMode is 1 and the constructor set adContainer; an existing controller is
	 * reused and flushPending is called on it.
	 */
	public void startAd(){
        if(MainActivity.adMode==1&&adContainer!=null){
            if(ad==null)ad=AdBannerController.getInstance(activity,adContainer,true);
            ad.flushPending();
        }
    }
    public SlideshowSettings(Activity activity,boolean single,boolean duplicate,int resId,String s){
        // activity must be stored before SlideshowDialog is built, because the inner dialog reads
        // it and fills the seek bar and label fields. The string named by resId has "{0}" replaced
        // by s to form the description.
        this.activity=activity;
        this.singleMode=single;
        this.duplicateMode=duplicate;   
        dialog=new SlideshowDialog(resId,s);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
        	@Override
    		public void onDismiss(DialogInterface dialog){
        		if(ad!=null){ad.stopRefresh();ad=null;}
        		// Each viewer type checks its own start flag, so a dismiss with the flag unset
        		// returns at once. Otherwise the wait runs in the background, 200 in fullscreen
        		// and 2000 otherwise.
        		if(activity instanceof ImageViewActivity){
        			final ImageViewActivity viewer=(ImageViewActivity)activity;
        			if(!viewer.autoNext)return;
        			AppUtils.runInBackground(new Runnable(){
        				public void run(){
        					viewer.waitAndRefresh(fullscreen?200:2000);
        				}
        			},viewer);
        		}
        		else if(activity instanceof ImageRecycleViewActivity){
        			final ImageRecycleViewActivity recycle=(ImageRecycleViewActivity)activity;
        			if(!recycle.slideshow)return;
        			AppUtils.runInBackground(new Runnable(){
        				public void run(){
        					recycle.waitAndStartSlideshow(fullscreen?200:2000);
        				}
        			},recycle);
        		}
        		else if(activity instanceof ImageRecycleViewHorizontal){
        			final ImageRecycleViewHorizontal horizontal=(ImageRecycleViewHorizontal)activity;        			
        			if(!horizontal.autoNextMode)return;
        			AppUtils.runInBackground(new Runnable(){
        				public void run(){
        					horizontal.waitAndStartSlideshow(fullscreen?200:2000);
        				}
        			},horizontal);
        		}
        	}
        });
    }
    /**
     * Called when an options dialog ends, to show the hidden main dialog again; landscape or
     * multi-window passes 560 dp, otherwise WRAP_CONTENT.
     */
    public void resizeDialog(){
        if(landscape||inMultiWindow){
        	BrowserUtils.showSizedDialog(dialog,activity,AppUtils.dpToPx(activity,560));
            return;
        }     
        BrowserUtils.showSizedDialog(dialog,activity,WindowManager.LayoutParams.WRAP_CONTENT);         
    }
	/**
	 * Builds the view tree and wires the rows; onCreate and onWindowFocusChanged handle fullscreen
	 * and the ad.
	 */
	class SlideshowDialog extends AlertDialog{
		View contentView;
		public SlideshowDialog(int resId,String s){
			super(activity,AlertDialog.THEME_HOLO_DARK);
        	setCancelable(true);
        	// This is the common dialog frame; the slideshow layout goes into its custom panel.
        	contentView=View.inflate(activity,R.layout.mydialog_layout,null);
        	setView(contentView);            
        	contentView.findViewById(R.id.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
        	TextView titleView=(TextView)contentView.findViewById(R.id.alertTitle);
        	titleView.setTextColor(AppUtils.getOtherColor());            
            titleView.setText(StringIds.slide);  
            final ViewGroup customPanel=(ViewGroup)contentView.findViewById(R.id.customPanel);            
            View slideshowLayout=View.inflate(activity,R.layout.slideshow_dialog,null);            
            customPanel.addView(slideshowLayout);
            TextView descView=(TextView)slideshowLayout.findViewById(R.id.desc);
            descView.setText(AppUtils.toStyledText(activity.getString(resId).replace("{0}",s)));
            seekBar=(SeekBar)slideshowLayout.findViewById(R.id.sb1);
            valueLabel=(TextView)slideshowLayout.findViewById(R.id.lvl1);
            slideRow=slideshowLayout.findViewById(R.id.bg3);
            detailLabel=(TextView)slideshowLayout.findViewById(R.id.detail3);
            slideRow.setBackgroundResource(AppUtils.getMainButtonRes());
            AppUtils.setTextColorAlt(detailLabel);
            BrowserUtils.adjustTextScale16(detailLabel);
            // Reset to 0 each time a dialog is built; the rows set 3 or 4 just before
            // onSlideActionSelected.
            ImageViewView.autoNextMode=0;
            slideRow.setOnClickListener(new View.OnClickListener(){
            	public void onClick(View v){
            		ImageViewView.autoNextMode=3;
                	onSlideActionSelected();
            	}
            });
            View autoNextRow=slideshowLayout.findViewById(R.id.bg4);
            TextView autoNextLabel=(TextView)autoNextRow.findViewById(R.id.detail4);
            boolean nextEnabled;
            // nextEnabled comes from the viewer's fromMain, and only the recycle viewers set
            // recycleSource. The last branch casts any other activity to ImageViewActivity.
            if(activity instanceof ImageRecycleViewActivity){
            	recycleSource=true;
            	nextEnabled=((ImageRecycleViewActivity)activity).fromMain;
            }
            else if(activity instanceof ImageRecycleViewHorizontal){
            	recycleSource=true;
            	nextEnabled=((ImageRecycleViewHorizontal)activity).fromMain;
            }
            else nextEnabled=((ImageViewActivity)activity).fromMain;
            // The masked value is negative only when bit 31 of nextAlgorithm is set, so that bit
            // alone hides the row.
            if(nextEnabled&&((MainActivity.nextAlgorithm&0xff0000ff)>=0)){
                autoNextRow.setBackgroundResource(AppUtils.getMainButtonRes());
                AppUtils.setTextColorAlt(autoNextLabel);
                autoNextLabel.setText(StringIds.autonext);  
                BrowserUtils.adjustTextScale16(autoNextLabel);                                        
                autoNextRow.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v){ 
                        ImageViewView.autoNextMode=4;   
                        onSlideActionSelected();
                    }
                });
            }
            else autoNextRow.setVisibility(View.GONE);
            View optionsRow=slideshowLayout.findViewById(R.id.bg5);
            TextView optionsLabel=(TextView)optionsRow.findViewById(R.id.detail5);
            AppUtils.setTextColorAlt(optionsLabel);
            BrowserUtils.adjustTextScale16(optionsLabel);                                        
            optionsRow.setBackgroundResource(AppUtils.getMainButtonAltRes());                                         
            optionsRow.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // The dialog is hidden rather than dismissed, so the dismiss listener starts
                    // nothing and resizeDialog can show it again.
                    dialog.hide();
                    if(singleMode||duplicateMode)showDuplicateOptionsDialog();
                    else showOptionsDialog();                            
                }
            });
            // Fills the delay label and the bar once, at build time.
            refreshDelayLabel();            
            if(MainActivity.adMode==1){
                // adContainer is set only with adMode 1, and startAd requires it.
                adContainer=(ViewGroup)slideshowLayout.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);                    
            }
            inMultiWindow=activity.isInMultiWindowMode();
            // These two flags also choose the width in resizeDialog and the no-button path in
            // onSlideActionSelected.
            landscape=BrowserUtils.isOrientationLocked(activity);
            // compact rows when space is limited
        	if(landscape||inMultiWindow){
				// The title and all three rows get the same 40 dp height.
				int height=AppUtils.dpToPx(activity,40);
				ViewGroup.LayoutParams params=titleView.getLayoutParams();
        		params.height=height;
        		titleView.setLayoutParams(params);
        		params=slideRow.getLayoutParams();
        		params.height=height;
        		slideRow.setLayoutParams(params);
        		params=autoNextRow.getLayoutParams();
        		params.height=height;
        		autoNextRow.setLayoutParams(params);
        		params=optionsRow.getLayoutParams();
        		params.height=height;
        		optionsRow.setLayoutParams(params);
        	}
        }
    
		@Override
		public void onCreate(Bundle state){
			super.onCreate(state);
			// Decided when the dialog is first created; onDismiss reads it later to choose the
			// wait.
			fullscreen=MainActivity.fullscreenMode==2;
	        if(fullscreen){
	            // Makes the dialog window not focusable and copies the activity's system UI
	            // visibility flags onto the dialog's decor view, so both windows use the same
	            // flags.
	            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	            dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
	        }
		}
		@Override
    	public void onWindowFocusChanged(boolean hasFocus){  		
    		// On each focus gain, focus moves to the slide row, the running banner is dropped and
    		// startAd builds a new one.
    		if(hasFocus){
    			slideRow.requestFocus();    			
    			if(ad!=null){ad.stopRefresh();ad=null;}    			
    			startAd();
    		}
    	}		
	}
	
}
