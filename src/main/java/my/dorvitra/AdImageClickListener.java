package my.dorvitra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import my.download.R;

/**
 * The fixed image shown when no banner loads: a click opens the advertised app's store page,
 * like the house banner of AdBannerController. kor tells which image (Korean or not) is shown.
 */
class AdImageClickListener implements View.OnClickListener {
	final Activity activity;
	final boolean kor;

	AdImageClickListener(Activity activity, boolean kor) {
		this.activity = activity;
		this.kor = kor;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=my.secwatch"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.est_error, Toast.LENGTH_SHORT).show();
		}
	}
}
