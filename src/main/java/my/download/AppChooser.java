/*
 * Shows a dialog listing apps, one row per entry of the given list, each row showing that entry's
 * icon and name. Tapping a row stops the ad and passes the chosen AppInfo to the activity's
 * addAppShortcut. When adMode is 1, an ad banner sits in the dialog's ad box. Each time the dialog
 * window gains focus, the list is limited in height and a fresh banner is started. Closing the
 * dialog by any route, including a tap on a row, runs closeAd, which stops the banner and
 * dismisses the dialog.
 */
package my.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import my.dorvitra.ext.AppInfo;
import my.dorvitra.BrowserUtils;

public class AppChooser
{
    private MainActivity activity;
    private Dialog dialog;
    private ListView appList;
    /**
     * AppInfo entries, read by both the adapter and the click listener, so a row's position is
     * also its index here.
     */
    List apps;
    private TextView titleView;
    /**
     * Null while no banner is running; closeAd and the focus handler set it back to null after
     * stopping it.
     */
    AdBannerController adView;
    ViewGroup adBox;
    /**
     * Set in the dialog's constructor and read by show() to choose the dialog width.
     */
    private boolean isTablet;
    private boolean isInMultiWindow;

    // Keeps the list within 80% of the screen height (minus title and ad box)
    private void resizeList(boolean resize)
    {
        if (resize) {
            // Worked example: with a display height of 2000 px and a 100 px title, the limit is
            // 1600 - 100 = 1500; a 150 px ad box lowers it to 1350. The list is only ever shrunk,
            // never enlarged, and keeps its current width.
            int maxHeight = (int)(this.activity.getWindowManager().getDefaultDisplay().getHeight() * 0.8f) - this.titleView.getHeight();
            if (MainActivity.adMode == 1) {
                maxHeight -= this.adBox.getHeight();
            }
            if (this.appList.getHeight() > maxHeight) {
                this.appList.setLayoutParams(new LinearLayout.LayoutParams(this.appList.getWidth(), maxHeight));
            }
        }
    }

    public void closeAd() {
        if (this.adView != null) {
            this.adView.stopRefresh();
            this.adView = null;
        }
        // If this dismissal fires the dialog's dismiss listener, closeAd runs a second time, but
        // adView is already null by then, so the banner is stopped only once.
        AppUtils.dismissQuietly(this.dialog);
    }

    public void show()
    {
        int width;
        // A fixed 560 dp width is used only on a tablet that is outside multi-window mode; every
        // other case wraps the content.
        if (this.isTablet && !this.isInMultiWindow) {
            width = AppUtils.dpToPx(this.activity, 560.0f);
        } else {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        BrowserUtils.showSizedDialog(this.dialog, this.activity, width);
    }

    public AppChooser(MainActivity activity, List apps) {
        this.activity = activity;
        this.apps = apps;
        // apps must already be set at this point, because building the dialog creates the adapter,
        // which reads the list.
        this.dialog = new ChooserDialog();
    }

    public void startAd() {
        if (MainActivity.adMode == 1) {
            if (this.adView == null) {
                // An existing controller is reused; flushPending runs on every call in ad mode.
                this.adView = AdBannerController.getInstance(this.activity, this.adBox, true);
            }
            this.adView.flushPending();
        }
    }

    class ChooserDialog extends AlertDialog {
        View adContent;

        public ChooserDialog(){
            super(AppChooser.this.activity, 2);
            setCancelable(true);
            // Back and outside taps close the chooser too: its ad stops with every close.
            setOnDismissListener(dialog -> closeAd());
            adContent = View.inflate(AppChooser.this.activity, LayoutIds.mydialog_layout, null);
            setView(adContent);
            adContent.findViewById(ViewIds.titleDivider).setBackgroundColor(AppUtils.getBackgroundColor());

            titleView = adContent.findViewById(ViewIds.alertTitle);
            titleView.setTextColor(AppUtils.getOtherColor());
            ViewGroup customPanel = adContent.findViewById(ViewIds.customPanel);
            View row = View.inflate(AppChooser.this.activity, LayoutIds.drives, null);
            customPanel.addView(row);

            titleView.setText(StringIds.addotherapp);

            // adBox is assigned only in ad mode and stays null otherwise, so resizeList and
            // startAd touch it only when adMode is 1.
            if (MainActivity.adMode == 1) {
                adBox = row.findViewById(ViewIds.adbox);
                adBox.setVisibility(View.VISIBLE);
            }

            appList = row.findViewById(ViewIds.dlist);
            appList.setAdapter(new AppAdapter(activity));

            appList.setOnItemClickListener(new ListView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id)
                    {
                        closeAd();
                        // The position indexes apps directly, because the adapter is backed by the
                        // same list.
                        activity.addAppShortcut((AppInfo)apps.get(position));
                    }

                });

            isTablet = BrowserUtils.isOrientationLocked(AppChooser.this.activity);
            isInMultiWindow = activity.isInMultiWindowMode();

            // Both tablets and multi-window mode get a fixed title height of 40 dp.
            if (isTablet || isInMultiWindow) {
                ViewGroup.LayoutParams titleLayoutParams = titleView.getLayoutParams();
                titleLayoutParams.height = AppUtils.dpToPx(activity, 40.0f);
                titleView.setLayoutParams(titleLayoutParams);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Losing focus does nothing. On gaining focus, any running banner is stopped and
            // dropped, so startAd fetches a new controller rather than reusing the old one.
            if (hasFocus) {
                AppChooser.this.resizeList(true);
                if(adView != null){
                    adView.stopRefresh();
                    AppChooser.this.adView = null;
                }
                AppChooser.this.startAd();
            }
        }
    }

    /**
     * Stored as each row's tag, so a recycled row can reuse its views without looking them up
     * again.
     */
    static class ChooserRowHolder {
        ImageView icon;
        TextView label;

        public ChooserRowHolder(TextView label,ImageView icon){
            this.label = label;
            this.icon = icon;
        }
    }

    private class AppAdapter extends ArrayAdapter {
        private final Context context;

        public AppAdapter(MainActivity cxt) {
            super(cxt, LayoutIds.drive_row, AppChooser.this.apps);
            this.context = cxt;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TextView label;
            ImageView icon;
            // convertView is null for a new row; otherwise its holder, set when the row was first
            // inflated, supplies the views.
            if (row == null) {
                // No such row, initialize
                final LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");

                row = inflater.inflate(LayoutIds.drive_row, parent, false);
                label = (TextView) row.findViewById(ViewIds.label);
                icon = (ImageView) row.findViewById(ViewIds.icon);
                row.setTag(new ChooserRowHolder(label, icon));
            } else {
                ChooserRowHolder holder = (ChooserRowHolder)row.getTag();
                label = holder.label;
                icon = holder.icon;
            }

            AppInfo info = (AppInfo)AppChooser.this.apps.get(position);
            icon.setImageDrawable(info.icon);
            label.setText(info.name);
            return row;
        }

    }

}
