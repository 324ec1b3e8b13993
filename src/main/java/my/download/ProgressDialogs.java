/*
 * Shows and tracks wait dialogs built from one shared layout, each held in a static slot:
 * mainDialog for the plain please-wait, statusDialog for reusable status messages, progressDialog
 * for a fresh exclusive dialog, and savedDialog, which is set from outside. While progressDialog
 * is set, the other show methods return null. showPleaseFresh clears the other slots through
 * dismissAll before filling it. Status text updates are posted to the main looper and cache the
 * text view in statusText until a caller asks to drop it.
 */
package my.download;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ProgressDialogs {

	private static Dialog mainDialog, statusDialog;
	private static Dialog progressDialog,savedDialog;
	private static TextView statusText;
	/**
	 * Monitor held around slot reads and writes; several methods also hold the class monitor
	 * outside it.
	 */
	private static final ProgressDialogs lock=new ProgressDialogs();

	// Builds and shows the "downloading" style wait dialog; returns null when it could not be shown.
	private static Dialog createDialog(final Activity context,int messageId,boolean showCanccel,final boolean ad) {
		Dialog dialog = new Dialog(context, 0) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// In fullscreen mode 2 the window starts non-focusable and copies the activity's
				// system UI visibility, and the flag is cleared right after show so the dialog can
				// take input.
				if (MainActivity.fullscreenMode == 2) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					getWindow().getDecorView().setSystemUiVisibility(context.getWindow().getDecorView().getSystemUiVisibility());
		        }
			}
			@Override
			public void onDetachedFromWindow() {
				super.onDetachedFromWindow();
				dismiss();
			}
		};
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // An ad-related dialog shown after waitDialogAllowed went false is dismissed at
                // once, together with the tracked dialogs.
                if (ad && !MainActivity.waitDialogAllowed ) {
                	AppUtils.dismissQuietly(dialogInterface);
                	dismissAll();
                }
            }
        });
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The landscape layout is chosen only when the sSize integer resource is below 10 and the
		// device is in landscape.
		dialog.setContentView(context.getResources().getInteger(R.integer.sSize) < 10&&context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
				?R.layout.downloading_land:R.layout.downloading);
		dialog.setCancelable(false);
		((TextView)dialog.findViewById(R.id.txt)).setText(messageId);
		if (showCanccel) {
			dialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.prog).setVisibility(View.GONE);
			dialog.findViewById(R.id.cnl).setVisibility(View.GONE);
			dialog.findViewById(R.id.desc).setVisibility(View.GONE);
		}
		// Returns null before showing when the activity is finishing or an ad-related wait is not
		// allowed, so every caller must handle null.
		if(context.isFinishing() ||(ad&&!MainActivity.waitDialogAllowed))return null;

		try {
			if (MainActivity.fullscreenMode==2) {
				dialog.show();
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				dialog.show();
			}
			return dialog;
    	}catch (Throwable t){
    		AppUtils.dismissQuietly(dialog);
    		return null;
    	}
	}
	
	/**
	 * Clears mainDialog, statusDialog with its cached text view, and savedDialog, but leaves
	 * progressDialog, which only dismissProgress releases.
	 */
	public static synchronized void dismissAll(){
		synchronized(lock) {
			if (mainDialog != null) {
				AppUtils.dismissQuietly(mainDialog);
				mainDialog = null;
			}
			if (statusDialog != null) {
				AppUtils.dismissQuietly(statusDialog);
				statusDialog = null;
				statusText = null;
			}
			if (savedDialog != null) {
				AppUtils.dismissQuietly(savedDialog);
				savedDialog = null;
			}
		}
	}
	
	/**
	 * Returns true only when a progress dialog was present and dismissed.
	 */
	static boolean dismissProgress(){
		synchronized (ProgressDialogs.class) {
			synchronized(lock) {
				if (progressDialog == null)return false;
				AppUtils.dismissQuietly(progressDialog);
				progressDialog = null;
				return true;
			}
		}
	}

	/**
	 * Runs on the main thread: looks up the status text view in statusDialog and caches it,
	 * dropping the cache at once when removeNext is set so the next call looks it up again;
	 * exceptions, including a missing view, are ignored.
	 */
	private static void setStatusTextOnUi(final String message,boolean removeNext) {
		try {
			statusText = BitmapUtils.findStatusText(statusDialog);
			statusText.setText(message);
			if(removeNext)statusText=null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reuses the cached view; if an earlier post already nulled statusText, the resulting
	 * exception is swallowed.
	 */
	private static void updateStatusText(final String message,boolean removeNext) {
		try {
			statusText.setText(message);
			if(removeNext)statusText=null;
		} catch (Exception e) {
		}
	}

	static void setSavedDialog(Dialog dialog){
		savedDialog=dialog;
	}
	
	/**
	 * With no cached view, the message is dropped unless statusDialog is showing; with a cached
	 * view the update is posted whether or not the dialog is still up.
	 */
	public static void showStatus(final String message,final boolean removeNext){
		if(statusText==null){
			if (statusDialog==null || !statusDialog.isShowing()) return;
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> setStatusTextOnUi(message,removeNext));
        }else{
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(() -> updateStatusText(message,removeNext));
        }
	}
	
	static Dialog showPlease(final Activity context){
		return showPleaseOrReuse(context, true);
	}

	/**
	 * Returns null while a progress dialog owns the screen and returns the existing mainDialog
	 * when there is one, so repeated calls share one dialog; ad makes the dialog obey
	 * waitDialogAllowed.
	 */
	static Dialog showPleaseOrReuse(final Activity context,boolean ad){
		synchronized (lock){
			if (progressDialog != null) return null;
			if (mainDialog != null) return mainDialog;
			return mainDialog = createDialog(context, R.string.please, false, ad);
		}
	}



	/**
	 * The dialog is not stored in any slot, so the caller owns it and dismissAll will not close
	 * it.
	 */
	static synchronized Dialog showGetReady(final Activity context) {

		synchronized (lock) {
				if (progressDialog != null) return null;

			Dialog dialog = createDialog(context, R.string.getready, true, false);

			if (dialog == null) return null;
			TextView textView = dialog.findViewById(R.id.txt);
			textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			dialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
			dialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
			return dialog;
		}
	}
	
	/**
	 * Creates statusDialog once and reuses it, reapplying the cancel-row layout on each call
	 * because showReadingNext or showPleaseCached may have hidden those rows.
	 */
	public static synchronized Dialog showGetReadyBottom(final Activity context) {

		synchronized (lock) {
				if (progressDialog != null) return null;

			if (statusDialog== null) {
				statusDialog = createDialog(context, R.string.getready, true, false);
				if (statusDialog == null) return null;
			}
			TextView textView = statusDialog.findViewById(R.id.txt);
			textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			statusDialog.findViewById(R.id.prog).setVisibility(View.VISIBLE);
			statusDialog.findViewById(R.id.cnl).setVisibility(View.VISIBLE);
			statusDialog.findViewById(R.id.desc).setVisibility(View.VISIBLE);
			return statusDialog;
		}
	}
	
	/**
	 * Switches the shared statusDialog to the centered reading-next message with the progress and
	 * cancel rows hidden.
	 */
	static synchronized Dialog showReadingNext(final Activity context) {

		synchronized (lock) {
				if (progressDialog != null) return null;

			if (statusDialog== null) {
				statusDialog = createDialog(context, R.string.readingnext, false, false);
				if (statusDialog == null) return null;
			}
			TextView textView = statusDialog.findViewById(R.id.txt);
			textView.setGravity(Gravity.CENTER);
			textView.setText(R.string.readingnext);
			(statusDialog.findViewById(R.id.prog)).setVisibility(View.GONE);
			statusDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
			statusDialog.findViewById(R.id.desc).setVisibility(View.GONE);
			return statusDialog;
		}
	}
	
	/**
	 * A savedDialog set through setSavedDialog takes priority over statusDialog, and a reused
	 * statusDialog has its text reset to the please message.
	 */
	static Dialog showPleaseCached(final Activity context){
		synchronized (lock) {
			if (progressDialog != null) return null;
			if(savedDialog!=null)return savedDialog;

			if (statusDialog== null) {
				statusDialog = createDialog(context, R.string.please, false, false);
				if (statusDialog == null) return null;
			}else{
				TextView textView = statusDialog.findViewById(R.id.txt);
				textView.setGravity(Gravity.CENTER);
				textView.setText(R.string.please);
			}
			(statusDialog.findViewById(R.id.prog)).setVisibility(View.GONE);
			statusDialog.findViewById(R.id.cnl).setVisibility(View.GONE);
			statusDialog.findViewById(R.id.desc).setVisibility(View.GONE);
			return statusDialog;
		}
	}

	/**
	 * Closes the other slots first; once progressDialog is filled, every other show method returns
	 * null until dismissProgress runs.
	 */
	static Dialog showPleaseFresh(final Activity context){
		dismissAll();
		progressDialog=createDialog(context,R.string.please,false,false);
		if(progressDialog==null)return null;
		(progressDialog.findViewById(R.id.prog)).setVisibility(View.GONE);
		(progressDialog.findViewById(R.id.cnl)).setVisibility(View.GONE);
		(progressDialog.findViewById(R.id.desc)).setVisibility(View.GONE);
		return progressDialog;
	}
	
}
