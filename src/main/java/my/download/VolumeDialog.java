/*
 * Shows a dark-themed dialog with a title, a list of choices, a seek bar with a percentage label
 * and, in ad mode 1, a banner box. The inner dialog's constructor inflates the views and assigns
 * listView, volumeBar and rateView, and the outer constructor then applies the preset value and
 * the listener. Tapping a row records its position, dismisses the dialog and calls the subclass's
 * onChosen. A dismissal while checkedPosition is still negative calls onCancelled instead. Banner
 * ads are started when the dialog gains focus and stopped on dismissal.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import my.dorvitra.BrowserUtils;

public abstract class VolumeDialog  implements AdapterView.OnItemClickListener{
	private TextView titleView;
	private Activity activity;
	private CharSequence[] items;
	private VolumeAlertDialog dialog;
	protected ListView listView;
	protected SeekBar volumeBar;
	private TextView rateView;
	private ViewGroup adBox;
	boolean wideLayout;
	boolean inMultiWindow;
	AdBannerController ad;
	/**
	 * Stays -1 until a row is tapped; the dismiss listener treats a negative value as
	 * cancellation.
	 */
	protected int checkedPosition = -1;
	public void onCancelled(){
		
	}
	/**
	 * Returns raw progress, not the shown percentage: progress p is shown as 100 + 10p percent, so
	 * 5 shows 150%.
	 */
	public int getVolume(){
		return volumeBar.getProgress();
	}

	/**
	 * Starts as the constructor's preset index and is overwritten by the tapped row.
	 */
	protected int selectedPosition = -1;
	public void show(){
		// A finishing activity gets the dialog dismissed rather than shown.
		if(activity.isFinishing()){
			AppUtils.dismissQuietly(dialog);
			return;
		}
		// Width is 560 dp only for a wide layout outside multi-window mode; otherwise the dialog
		// wraps its content.
		BrowserUtils.showSizedDialog(dialog, activity, wideLayout && !inMultiWindow ? AppUtils.dpToPx(activity, 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	public VolumeDialog(Activity activity,String title,CharSequence[] items, int selectedPosition, int presetValue){
		this.activity = activity;
		this.items = items;
		// Must run first: this constructor inflates and assigns listView, volumeBar and rateView,
		// which the lines below use.
		dialog = new VolumeAlertDialog(title,selectedPosition);
		this.selectedPosition = selectedPosition;
		// Index 0 is already the first visible row, so only positive indices scroll the list.
		if(selectedPosition > 0)
			listView.setSelection(selectedPosition);
		volumeBar.setProgress(presetValue);
		volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Each progress step adds 10 percent to a base of 100; progress 3 shows 130%.
				rateView.setText(activity.getString(StringIds.volume) + ":" + ( 100+progress * 10) + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		
		});
		// setProgress ran before the listener was attached, so the label for the preset is written
		// here by hand.
		rateView.setText(activity.getString(StringIds.volume) + ":" + ( 100+presetValue * 10) + "%");
	}
	public abstract void onChosen();
	
	/**
	 * Highlights the preset row with the list selector and gives every other row the dialog
	 * selector.
	 */
	public class VolumeListAdapter extends ArrayAdapter{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;
		public VolumeListAdapter(Context context,CharSequence[] items, int selectedIndex){
			super(context,0,items);
			this.selectedIndex = selectedIndex;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// The inflated layout root is cast to TextView, so that layout's root must be a
			// TextView.
			if (convertView == null) {
				row = inflater.inflate(LayoutIds.myrow5, null);
				AppUtils.applyTextTheme((TextView) row);
			}
			else {
		        row = convertView;
			}
			TextView fileName = (TextView) row;
			// The background is set on every bind because a recycled row may be the previously
			// highlighted one.
			row.setBackgroundResource(position == selectedIndex?AppUtils.getListSelector() : 
			AppUtils.getDialogListSelector());
			fileName.setText((CharSequence)getItem(position)); 
			return row;
		}
	}
	/**
	 * checkedPosition is set before dismissing, so the dismiss listener sees a choice and skips
	 * onCancelled.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		selectedPosition = position;
		checkedPosition = position;
		AppUtils.dismissQuietly(dialog);
		onChosen();
	}
	
	/**
	 * Does nothing unless adMode is 1; that is also the only case in which adBox was looked up.
	 * The controller is created only when none exists.
	 */
	public void startAd(){
		if(MainActivity.adMode == 1)
		{
			if(ad == null){
				ad = AdBannerController.getInstance(activity,adBox,true);
				
			}
			ad.flushPending();
		}
	}
	class VolumeAlertDialog extends AlertDialog{
		View root;
		public VolumeAlertDialog(String title,final int selectedPosition){
			super(activity,AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);	
			
			// The content layout goes into the custom panel of the shared dialog frame.
			final View root = View.inflate(activity, LayoutIds.mydialog_layout, null);
			this.root = root;
			setView(root);
			root.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			final ViewGroup customPanel = (ViewGroup)root.findViewById(ViewIds.customPanel);
			final View contentView = View.inflate(activity, LayoutIds.questionactivity2, null);
			customPanel.addView(contentView);
			titleView = (TextView) root.findViewById(ViewIds.alertTitle);
			
			titleView.setTextColor(AppUtils.getOtherColor());
			titleView.setText(title);
			volumeBar = (SeekBar) contentView.findViewById(ViewIds.seekbar);
			rateView = (TextView) contentView.findViewById(ViewIds.rate);
			listView = (ListView) contentView.findViewById(ViewIds.mylist);
			listView.setOnItemClickListener(VolumeDialog.this);
			listView.setAdapter(new VolumeListAdapter(activity,items, selectedPosition));
			// Outside ad mode 1, adBox stays null.
			if(MainActivity.adMode == 1){
				adBox = (ViewGroup)contentView.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}
			setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Clearing the controller lets a later focus gain create a fresh one in
					// startAd.
					if(ad != null){
						ad.stopRefresh();
						ad = null;
					}
					if(checkedPosition < 0)
						onCancelled();
				}
			});
			// keep the dialog within 80% of the screen height
			root.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// Example: on a 2000 px display the capacity is 1600. A root of 1800 px with
					// 1500 px of content gives deduct 200, so the content is set to 1300 px.
					// Nothing changes while the root is within the cap.
					int newHeight = root.getHeight();
					int heightOfContents = contentView.getHeight();
					int capacity = activity.getWindowManager().getDefaultDisplay().getHeight() * 8/10;
					int deduct = newHeight - capacity;
					if(deduct > 0)
					{contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, heightOfContents - deduct));
					}
				}
				
			});
		}
		public void onCreate(Bundle b){
			
			super.onCreate(b);
			// In fullscreen mode 2 the window is made non-focusable and copies the activity's
			// system UI visibility, so showing it keeps the activity's bar state.
			if(MainActivity.fullscreenMode == 2)
			{
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.getWindow().getDecorView().setSystemUiVisibility(
						activity.getWindow().getDecorView().getSystemUiVisibility());
			}
		}
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent e) {
			// Back is consumed and only dismisses; with no row tapped, the dismiss listener then
			// calls onCancelled.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				AppUtils.dismissQuietly(dialog);
			return true;}
	        return super.onKeyDown(keyCode, e);
	    }
		@Override
		public void onWindowFocusChanged(boolean hasFocus){
			// Any running controller is stopped and cleared first, so each focus gain starts a new
			// one.
			if(hasFocus){
				if(ad != null){
					ad.stopRefresh();
					ad = null;
				}
				startAd();
			}
		}
	}
	
}
