/*
 * Builds and shows a dark-themed list dialog whose rows come from a string array, and hands the
 * tapped row to a subclass through onChosen with selectedPosition set. The constructor stores
 * activity and items, then builds the inner ListAlertDialog. That dialog inflates the layout,
 * fills titleView, detailPanel, listView and the optional checkbox and ad box, and picks one of
 * three adapters; only after that does onInit run. show sizes the dialog from the wideLayout and
 * inMultiWindow flags that the dialog worked out. Every way out ends in dismissal, and the dismiss
 * listener stops the ad and calls onCancelled when no row was tapped.
 */
package my.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import my.dorvitra.BrowserUtils;

public abstract class ListDialog implements AdapterView.OnItemClickListener {
	private TextView titleView;
	private Activity activity;
	private String[] items;
	private ListAlertDialog dialog;
	protected ListView listView;
	private View detailPanel;
	private ViewGroup adBox;
	protected CheckBox againCheckBox;
	/**
	 * Set in the ListAlertDialog constructor from BrowserUtils.isOrientationLocked. Together with
	 * inMultiWindow it gives show its 560dp width and fixes the title and footer heights at 40dp.
	 */
	boolean wideLayout;
	boolean inMultiWindow;
	/**
	 * Created lazily by startAd, and only when MainActivity.adMode is 1. It is stopped and set to
	 * null on dismiss and on every gain of window focus, before startAd makes a new one.
	 */
	AdBannerController ad;
	/**
	 * Holds the Integer positions of rows that the adapters draw faded and struck through. getView
	 * checks it with contains(Integer.valueOf(position)), so positions must be stored as Integer.
	 */
	ArrayList checkedPositions = new ArrayList();
	/**
	 * Called from the dismiss listener when the dialog closes with selectedPosition still below
	 * zero, that is, with no row tapped.
	 */
	public void onCancelled(){
		
	}
	/**
	 * Closing through here runs the dismiss listener, so onCancelled follows unless a row was
	 * tapped first.
	 */
	public void dismiss() {
		AppUtils.dismissQuietly(dialog);
	}
	public DialogInterface getDialog(){
		return dialog;
	}
	/**
	 * Starts at -1 whatever selectedPosition the constructor got, because that argument only picks
	 * the highlighted row. onItemClick sets it, and a value still below zero on dismiss means the
	 * dialog was cancelled.
	 */
	protected int selectedPosition = -1;
	/**
	 * Runs as the last constructor step, when listView, the checkbox and the adapter already
	 * exist, so a subclass can adjust them here.
	 */
	protected void onInit(){
	}
	public void show(){
		// A finishing activity can no longer host the window, so the dialog is dismissed instead
		// of shown.
		if(activity.isFinishing()){
			AppUtils.dismissQuietly(dialog);
			return;
		}
		// The width is 560dp when the orientation is locked and the activity is not in
		// multi-window mode; otherwise the dialog wraps its content.
		BrowserUtils.showSizedDialog(dialog, activity, wideLayout && !inMultiWindow ? AppUtils.dpToPx(activity, 560) : ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	/**
	 * Returns true when there is no checkbox; otherwise it returns the opposite of the box's
	 * checked state.
	 */
	public boolean shouldShowAgain(){
		if(againCheckBox == null)
			return true;
		return !againCheckBox.isChecked();
	}
	public ListDialog(Activity activity,String title,String[] items, int selectedPosition){
		this(activity,title,items,selectedPosition,null,false,false,null);
	}
	public ListDialog(Activity activity,String title,String[] items, int selectedPosition, String againMessage,boolean showAgain,boolean useSelectedBackground){
		this(activity,title,items,selectedPosition,againMessage,showAgain,useSelectedBackground,null);
	}
	private ListDialog(final Activity activity, String title,String[] items, int selectedPosition, String againMessage,boolean showAgain,boolean useSelectedBackground,Bitmap[] icons){
		this.activity = activity;
		this.items = items;
		// activity and items must be assigned first, because the inner dialog inflates its views
		// with activity and hands items to the adapter. The useSelectedBackground value lands in
		// the dialog's showAgain slot, which chooses the tab-split TextListAdapter.
		dialog = new ListAlertDialog(title,selectedPosition,againMessage,useSelectedBackground,icons);
		if(againCheckBox != null)
			againCheckBox.setChecked(showAgain);
		// The dialog constructor looks up againCheckBox whenever againMessage is non-null, so the
		// box exists when this line runs.
		if(againMessage != null)
			againCheckBox.setVisibility(View.VISIBLE);
		onInit();
	}
	public ListDialog(Activity activity, String title,String[] items, Bitmap[] icons){
		this(activity,title,items,-1,null,false,false,icons);
	}
	/**
	 * Does nothing in landscape when MainActivity.dirCount is below 7. In multi-window the
	 * footer is fixed at 40dp. Tapping it closes the dialog and opens footer as a URL.
	 */
	public void setFooter(final String footer){
		
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && MainActivity.dirCount < 7)
			return;
		if(activity.isInMultiWindowMode()){
			int height = AppUtils.dpToPx(activity, 40);
			ViewGroup.LayoutParams p = detailPanel.getLayoutParams();
			p.height = height;
			detailPanel.setLayoutParams(p);
		}
		detailPanel.setVisibility(View.VISIBLE);
		detailPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.dismissQuietly(dialog);
				BrowserUtils.openUrl(activity, footer);
			}
		});
	}
	public abstract void onChosen();
	/**
	 * Caches a row's child views in its tag so that recycled rows skip findViewById.
	 * BitmapListAdapter leaves descriptionView null, and TextListAdapter leaves iconView null.
	 */
	class RowHolder{
		RowHolder(TextView labelView,TextView descriptionView, ImageView iconView){
			this.labelView = labelView;
			this.descriptionView = descriptionView;
			this.iconView = iconView;
		}
		TextView labelView;
		TextView descriptionView;
		ImageView iconView;
	}
	/**
	 * Builds rows that show an icon and a label. bitmaps is indexed by row position, so it needs
	 * at least as many entries as items.
	 */
	public class BitmapListAdapter extends ArrayAdapter{
		Bitmap[] bitmaps;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;
		public BitmapListAdapter(Context context,String[] items, int selectedIndex,Bitmap[] bitmaps){
			super(context,0,items);
			this.selectedIndex = selectedIndex;
			this.bitmaps = bitmaps;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			TextView fileName=null;
			ImageView icon=null;
			if (convertView == null) {
				convertView = inflater.inflate(LayoutIds.drive_row2, null);
				row = convertView;
				fileName = (TextView) row.findViewById(ViewIds.label);
				icon = (ImageView) row.findViewById(ViewIds.icon);
				AppUtils.applyTextTheme(fileName);
				row.setTag(new RowHolder(fileName,null,icon));
			}
			else {
		        row = convertView;
		        RowHolder holder = (RowHolder) row.getTag();
		        fileName = holder.labelView;
		        icon = holder.iconView;
			}
			// The background is set on every call because rows are recycled. The row at
			// selectedIndex gets the list selector and every other row gets the dialog selector;
			// with -1, no row is highlighted.
			row.setBackgroundResource(position == selectedIndex?AppUtils.getListSelector() : 
			AppUtils.getDialogListSelector());
			fileName.setText((String) getItem(position)); 
			icon.setImageBitmap(bitmaps[position]);	
			// A checked row gets icon alpha 115 of 255 and label alpha 0.45 plus strike-through.
			// The else branch restores full opacity because a recycled row may still be faded.
			if(checkedPositions.contains(Integer.valueOf(position))){
				icon.setImageAlpha(115);
				fileName.setAlpha(0.45f);
				fileName.setPaintFlags(fileName.getPaintFlags()|  Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else{
				icon.setImageAlpha(0xff);
				fileName.setAlpha(1.0f);
				// Rows are recycled and may still carry the strike-through, so that flag is
				// cleared while the other paint flags are kept.
				fileName.setPaintFlags(fileName.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			}
			return row;
		}
	}
	
	
	public class TextListAdapter extends ArrayAdapter{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;
		public TextListAdapter(Context context,String[] items, int selectedIndex){
			super(context,0,items);
			this.selectedIndex = selectedIndex;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			TextView fileName=null;
			TextView detail = null;
			if (convertView == null) {
				// The layout is chosen only when a row is first inflated, using the multi-window
				// state at that moment.
				convertView = activity.isInMultiWindowMode() ? 
						inflater.inflate(LayoutIds.myrow3_min, null) : inflater.inflate(LayoutIds.myrow3, null);
				row = convertView;
				fileName = (TextView) row.findViewById(ViewIds.lbl);
				detail = (TextView)row.findViewById(ViewIds.lbl2);
				AppUtils.applyTextTheme(fileName);
				AppUtils.applyTextTheme(detail);
				row.setTag(new RowHolder(fileName,detail,null));
			}
			else {
		        row = convertView;
		        RowHolder holder = (RowHolder) row.getTag();
		        fileName = holder.labelView;
		        detail = holder.descriptionView;
			}
			row.setBackgroundResource(position == selectedIndex?AppUtils.getListSelector() : 
			AppUtils.getDialogListSelector());
			String text = (String) getItem(position);
			// each item is "label<TAB>description"
			String[] result = text.split("\t");
			// Every item needs a tab. "Book\t12 MB" shows Book above 12 MB, while an item without
			// a tab splits into one element, and result[1] then throws
			// ArrayIndexOutOfBoundsException.
			fileName.setText(result[0]); 
			detail.setText(result[1]);
			if(checkedPositions.contains(Integer.valueOf(position))){
				fileName.setAlpha(0.45f);
				detail.setAlpha(0.45f);
				fileName.setPaintFlags(fileName.getPaintFlags()|  Paint.STRIKE_THRU_TEXT_FLAG);
				detail.setPaintFlags(detail.getPaintFlags()|  Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else{
				fileName.setAlpha(1.0f);
				detail.setAlpha(1.0f);
				// Zero clears every paint flag on both views, strike-through included.
				fileName.setPaintFlags(0);
				detail.setPaintFlags(0);
			}
			return row;
		}
	}
	/**
	 * The inflated row root is itself the TextView, so the row is cast for its text and paint
	 * flags, and alpha is set on the whole row.
	 */
	public class PlainListAdapter extends ArrayAdapter{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		private int selectedIndex;
		public PlainListAdapter(Context context,String[] items, int selectedIndex){
			super(context,0,items);
			this.selectedIndex = selectedIndex;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			if (convertView == null) {
				row = activity.isInMultiWindowMode() ? 
						inflater.inflate(LayoutIds.myrow_min, null) : inflater.inflate(LayoutIds.myrow, null);
				AppUtils.applyTextTheme((TextView)row);
			}
			else {
		        row = convertView;		       
			}
			row.setBackgroundResource(position == selectedIndex?AppUtils.getListSelector() : 
			AppUtils.getDialogListSelector());
			((TextView)row).setText((String) getItem(position)); 
			if(checkedPositions.contains(Integer.valueOf(position))){
				row.setAlpha(0.45f);
				((TextView)row).setPaintFlags(((TextView)row).getPaintFlags()|  Paint.STRIKE_THRU_TEXT_FLAG);
			}
			else{
				row.setAlpha(1.0f);
				((TextView)row).setPaintFlags(0);
			}
			return row;
		}
	}
	/**
	 * selectedPosition is set before dismissing, so the dismiss listener sees zero or more and
	 * skips onCancelled.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		selectedPosition = position;
		AppUtils.dismissQuietly(dialog);
		onChosen();
	}
	
	/**
	 * Acts only when adMode is 1, the same condition under which the dialog found adBox, so adBox
	 * is not null here. An existing controller is reused, and flushPending runs on each call.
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
	class ListAlertDialog extends AlertDialog{
		View root;
		public ListAlertDialog(String title,final int selectedPosition, String againMessage,boolean showAgain,Bitmap[] icons){
			super(activity,AlertDialog.THEME_HOLO_DARK);
			setCancelable(true);	
			
			final View root = View.inflate(activity, LayoutIds.mydialog_layout, null);
			this.root = root;
			setView(root);
			root.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());
			final ViewGroup customPanel = (ViewGroup) root.findViewById(ViewIds.customPanel);
			final View contentView = View.inflate(activity, LayoutIds.questionactivity5, null);
			customPanel.addView(contentView);
			titleView = (TextView) root.findViewById(ViewIds.alertTitle);
			
			titleView.setTextColor(AppUtils.getOtherColor());
			titleView.setText(title);
			detailPanel = contentView.findViewById(ViewIds.bg3);
			AppUtils.applyTextTheme((TextView) detailPanel.findViewById(ViewIds.detail3));
			if(againMessage != null){
				againCheckBox = (CheckBox) contentView.findViewById(ViewIds.showagain);
				againCheckBox.setText(againMessage);
			}
			listView = (ListView) contentView.findViewById(ViewIds.mylist);
			listView.setOnItemClickListener(ListDialog.this);
			// The showAgain argument picks two-line tab-split rows. Otherwise, icons outside
			// multi-window mode give icon rows, and every remaining case gives plain text rows.
			listView.setAdapter(showAgain? new TextListAdapter(activity,items, selectedPosition) : 
				icons != null && !activity.isInMultiWindowMode()? new BitmapListAdapter(activity,items, selectedPosition,icons) : new PlainListAdapter(activity,items, selectedPosition));
			if(MainActivity.adMode == 1){
				adBox = (ViewGroup)contentView.findViewById(ViewIds.adbox);
				adBox.setVisibility(View.VISIBLE);
			}
			setOnDismissListener(new OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Stops the ad refresh and drops the controller; a later startAd builds a new
					// one.
					if(ad != null){
						ad.stopRefresh();
						ad = null;
					}
					if(ListDialog.this.selectedPosition < 0)
						onCancelled();
				}
			});
			wideLayout = BrowserUtils.isOrientationLocked(activity);
			inMultiWindow = activity.isInMultiWindowMode();
			// A locked orientation or multi-window mode fixes both the title and the footer at
			// 40dp.
			boolean narrow = wideLayout  || inMultiWindow;
			if(narrow){
				int height = AppUtils.dpToPx(activity, 40);
				ViewGroup.LayoutParams p = titleView.getLayoutParams();
				p.height = height;
				titleView.setLayoutParams(p);
				p = detailPanel.getLayoutParams();
				p.height = height;
				detailPanel.setLayoutParams(p);
			}
			// keep the dialog within 80% of the screen height
			root.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					// Example: a display height of 2000 gives a capacity of 2000*8/10 = 1600. A
					// root height of 1800 then gives deduct 200, so a 1500 px content view is set
					// to 1300. When the root fits, deduct is zero or less and nothing changes.
					int newHeight = root.getHeight();
					int heightOfContents = contentView.getHeight();
					int capacity = activity.getWindowManager().getDefaultDisplay().getHeight() * 8/10;
					int deduct = newHeight - capacity;
					if(deduct > 0)
						contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, heightOfContents - deduct));
				}
				
			});
		}
		public void onCreate(Bundle b){
			
			super.onCreate(b);
			// With fullscreenMode 2, the dialog window is made not focusable and copies the
			// activity's system UI visibility flags.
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
			// Back is consumed and closes the dialog through dismissQuietly. The dismiss listener
			// then calls onCancelled unless a row was chosen.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				AppUtils.dismissQuietly(dialog);
			return true;}
	        return super.onKeyDown(keyCode, e);
	    }
		@Override
		public void onWindowFocusChanged(boolean hasFocus){
			// Each gain of focus stops and drops any running ad, and then startAd builds a fresh
			// one.
			if(hasFocus){
				if(ad != null){
					ad.stopRefresh();
					ad = null;
				}
				startAd();
				if(detailPanel.getVisibility() == View.VISIBLE){
					// shrink the list so that title, footer and ad fit into 80% of the screen height
					int deduct = titleView.getHeight() + detailPanel.getHeight();
					int capacity = (int)(activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8f);
					// Example: a display of 2000 gives a capacity of 1600. A 120 px title and a
					// 120 px footer leave 1360, and a 150 px ad leaves 1210, so a 1400 px list is
					// set to 1210 high at its current width.
					deduct = capacity-deduct;
					if(MainActivity.adMode == 1)
						deduct -= adBox.getHeight();
					if(listView.getHeight() > deduct){
						listView.setLayoutParams(new LinearLayout.LayoutParams(listView.getWidth(), deduct));
					}
				}
			}
		}	
	}
	}
