/*
 * Shows a dialog that lists bitmaps, each with an optional caption, and lets the user pick one.
 * Subclasses learn the result through onItemChosen or onCancelled. The constructor builds the
 * dialog. showList finds the row whose entry in values equals selectedValue, highlights and
 * scrolls to it, then shows the dialog. A click records the row, dismisses the dialog and reports
 * the choice. The dismiss listener reports a cancel only when no row was clicked. When adMode is
 * 1, an ad banner runs inside the list layout: it is recreated each time the dialog gains focus
 * and stopped on dismiss.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import my.dorvitra.BrowserUtils;

public abstract class ListPickerDialog implements AdapterView.OnItemClickListener{
	private TextView titleView;
    private Activity activity;
    private TitledListDialog dialog;
    private ListView listView;
    private Bitmap[] bitmaps;
    /**
     * Captions are keyed by row position. A row with no entry hides its label.
     */
    private HashMap captions=new HashMap();
    private ViewGroup adContainer;
    AdBannerController ad;
    /**
     * This is compared against the entries of values to decide which row starts highlighted.
     */
    protected int selectedValue=-1;
    /**
     * This stays -1 until a row is clicked; the dismiss listener uses it to tell a choice from a
     * cancel.
     */
    protected int chosenIndex=-1;
    int[] values;
    /**
     * getView reads captions every time a row is drawn, so captions set before showList appear on
     * first display.
     */
    public void setCaption(int i,String s){
    	captions.put(i,s);
    }
    public void showList(){
        // For example, with values {5,10,20} and selectedValue 10, selected becomes 1. With no
        // match it stays -1, so no row is highlighted and no scroll happens.
        int selected=-1;
        for(int i=0;i<values.length;i++){
            if(values[i]==selectedValue){selected=i;break;}
        }
        listView.setAdapter(new BitmapAdapter(activity,bitmaps,selected));
        if(selected>=0)listView.setSelection(selected);
        // If the activity is finishing, the dialog is dismissed instead of shown.
        if(activity.isFinishing()){
        	AppUtils.dismissQuietly(dialog);
        	return;
		}
        BrowserUtils.showSizedDialog(dialog,activity,WindowManager.LayoutParams.WRAP_CONTENT);                        
    }
    public ListPickerDialog(Activity activity,String title,Bitmap[] bitmaps,int[] values,int selected){
        // activity must be assigned before the dialog is built, because the TitledListDialog
        // constructor passes it to its superclass and inflates views with it.
        this.activity=activity;
        this.bitmaps=bitmaps;
        // Building the dialog also assigns titleView, listView and, in ad mode, adContainer, so
        // showList depends on the constructor having completed.
        dialog=new TitledListDialog(title);
        this.values=values;
        selectedValue=selected;        
    }    
    public abstract void onCancelled();    
    public abstract void onItemChosen();
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
    	// The row position is stored in both fields. chosenIndex is set before the dismiss, so the
    	// dismiss listener sees it as non-negative and skips onCancelled.
    	selectedValue=position;
    	chosenIndex=position;
    	AppUtils.dismissQuietly(dialog);
    	onItemChosen();
    }
    public void startAd(){
		if(MainActivity.adMode==1){
			// An existing controller is reused. adContainer is assigned only under this same
			// adMode condition.
			if(ad==null)ad=AdBannerController.getInstance(activity,adContainer,true);
			ad.flushPending();
		}
	}
	class TitledListDialog extends AlertDialog{
		View contentView;
		public TitledListDialog(String s){
			super(activity,AlertDialog.THEME_HOLO_DARK);
        	setCancelable(true);
        	contentView=View.inflate(activity,R.layout.mydialog_layout,null);
        	setView(contentView);            
        	contentView.findViewById(R.id.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
        	titleView=(TextView)contentView.findViewById(R.id.alertTitle);
        	titleView.setTextColor(AppUtils.getOtherColor());            
            final ViewGroup customPanel=(ViewGroup)contentView.findViewById(R.id.customPanel);            
            View listLayout=View.inflate(activity,R.layout.questionactivity1,null);            
            customPanel.addView(listLayout);
            titleView.setText(s);         
            listView=(ListView)listLayout.findViewById(R.id.mylist);
            listView.setOnItemClickListener(ListPickerDialog.this);
            if(MainActivity.adMode==1){
                adContainer=(ViewGroup)listLayout.findViewById(R.id.adbox);
                adContainer.setVisibility(View.VISIBLE);                    
            }
            setOnDismissListener(new DialogInterface.OnDismissListener(){
            	@Override
            	public void onDismiss(DialogInterface dialog){
            		// Dismissing stops ad refreshing and drops the controller; a back press or
            		// outside tap then counts as a cancel.
            		if(ad!=null){ad.stopRefresh();ad=null;}
            		if(chosenIndex<0)onCancelled();
            	}
            });
            
            // keep the dialog within 80% of the screen height by shrinking the list
            contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // For example, on a 1000-pixel screen the limit is 800; with a content
                        // height of 950 and a list height of 700, excess is 150 and the list is
                        // resized to 550.
                        int height=v.getHeight();
                        int listHeight=listLayout.getHeight();
                        int maxHeight=activity.getWindowManager().getDefaultDisplay().getHeight()*8/10;
                        int excess=height-maxHeight;
                        if(excess>0){
                                FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,listHeight-excess);
                                listLayout.setLayoutParams(params);
                        }
                }
            });
        }

		@Override
		public void onCreate(Bundle state){
			super.onCreate(state);
	        // In fullscreen mode 2, the dialog window is made non-focusable and copies the
	        // activity's system UI visibility flags.
	        if(MainActivity.fullscreenMode==2){
	            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	            dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
	        }
		}
		@Override
		public boolean onKeyDown(int keyCode,KeyEvent event){
			// Back dismisses the dialog, and the dismiss listener then reports a cancel if nothing
			// was chosen.
			if(keyCode==KeyEvent.KEYCODE_BACK){
				AppUtils.dismissQuietly(dialog);
				return true;
			}
			return super.onKeyDown(keyCode,event);
		}
		@Override
    	public void onWindowFocusChanged(boolean hasFocus){
    		// On regaining focus, any running banner is stopped and discarded before startAd
    		// creates a fresh one.
    		if(hasFocus){
    			if(ad!=null){ad.stopRefresh();ad=null;}
    			startAd();
    		}
    	}		
	}
	/**
	 * Caches a row's label and icon in the view tag so recycled rows skip the view lookups.
	 */
	static class ItemViewHolder{
        TextView label;
        ImageView icon;
        public ItemViewHolder(TextView label0,ImageView icon0){
            label=label0;
            icon=icon0;
        }
    }
    public class BitmapAdapter extends ArrayAdapter{
        LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * This is fixed when the adapter is created; later clicks do not move the highlight.
         */
        private int selectedIndex;
        public BitmapAdapter(Context context,Bitmap[] objects,int selected){
            super(context,0,objects);
            selectedIndex=selected;            
        }        
        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            Bitmap bmp=(Bitmap)getItem(position);            
            ImageView icon;
            TextView label;            
            if(convertView==null){
                convertView=(LinearLayout)inflater.inflate(R.layout.myrow6,null);            
                icon=(ImageView)convertView.findViewById(R.id.icon);
                label=(TextView)convertView.findViewById(R.id.tp);
                convertView.setTag(new ItemViewHolder(label,icon));                
            }
            else{            
                ItemViewHolder holder=(ItemViewHolder)convertView.getTag();
                icon=holder.icon;
                label=holder.label;                
            }
            // The selected row's icon gets the list selector background, and every other row gets
            // the dialog selector.
            icon.setBackgroundResource(position==selectedIndex?AppUtils.getListSelector():AppUtils.getDialogListSelector());
            icon.setImageBitmap(bmp);                
            // The label is hidden explicitly when there is no caption, because a recycled row may
            // still show an earlier caption.
            String caption=(String)captions.get(position);
            if(caption!=null){
            	label.setText(caption);
            	label.setVisibility(View.VISIBLE);
            }
            else{
            	label.setVisibility(View.GONE);
            }
            return convertView;
        }        
    } 
}
