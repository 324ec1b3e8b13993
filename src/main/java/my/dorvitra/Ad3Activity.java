package my.dorvitra;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.Locale;

import my.download.AppUtils;
import my.download.R;

public class Ad3Activity extends Activity {
	LinearLayout container;
	
	/**
	 * Static, so a loaded banner outlives this activity and the next instance can reuse it;
	 * shownTime and loadedTime decide whether it is reused.
	 */
	static AdView adView;
	static long shownTime = 0;
	static long loadedTime = 0;
	
	//크기.
	int dim_w = 300;
	int dim_h = 250;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adlayout);
		container = (LinearLayout) findViewById(R.id.parent);
		
		//픽셀로 변환.
		dim_w = AppUtils.dpToPx(this, dim_w);
		dim_h = AppUtils.dpToPx(this, dim_h);
		
		//혹시 AdMob이 안돌아 갈 것을 대비해서 고정 이미지를 설정한다.
		addImageFallback();
		
		final long curtime = System.currentTimeMillis();
		
		//광고 배너가 이미 로드되어 있는 경우.
		if (adView != null) {
			//1분 이내에 광고가 보였던 적이 있으면 즉시 다시 보여준다.
			if (curtime - shownTime < 60 * 1000) {
				attachAdView(container, dim_w, dim_h);
				return;
			}
			else if (shownTime == 0 && curtime - loadedTime < 10 * 1000) {
				//최근 광고 로딩 요청이 있었고 사용자가 아직 한 번도 본 적이 없다면
				//리스너만 달아두고 다시 로드시키지는 않는다.
				adView.setAdListener(new AdReadyListener(this));
				return;
			}
		}
		
		//최근에 AdMob 로딩 요청이 없었고 10초 이상 경과시
		loadAd(this, container, dim_w, dim_h);
	}
	/**
	 * Any failure is swallowed, so ad loading still proceeds without the image.
	 */
	private void addImageFallback() {
		try {
			ImageView cc = new ImageView(this);
			// Only the country code of the default locale is compared.
			boolean kor = Locale.KOREA.getCountry().equals(Locale.getDefault().getCountry());
			cc.setOnClickListener(new AdImageClickListener(this,kor));
			
			InputStream is;
			if (kor) is = getResources().openRawResource(R.drawable.myad3);
			else is = getResources().openRawResource(R.drawable.myad4);
			
			try {
				cc.setLayoutParams(new LinearLayout.LayoutParams(dim_w,dim_h));
				cc.setBackgroundResource(R.drawable.selector_myad);
				cc.setImageBitmap(BitmapFactory.decodeStream(is));
			}
			finally {
				is.close();
			}
			container.addView(cc);
		}
		catch (Throwable e) {
		}
	}
	
	static boolean loadAd(final Context ctx, final ViewGroup container, final int dim_w, final int dim_h) {
		try {
			//광고를 추가한다.
			adView = new AdView(ctx);
			adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setAdListener(new AdAttachListener(container, dim_w, dim_h));
			
			AdRequest adRequest = new AdRequest.Builder()
				.build();
			adView.loadAd(adRequest);
			
			// Resetting shownTime marks the new banner as not yet shown and starts the 10 s
			// window.
			Ad3Activity.shownTime = 0;
			Ad3Activity.loadedTime = System.currentTimeMillis();
			return true;
		}
		catch (Throwable e) {
		}
		
		// Reached only when creating or loading the AdView throws.
		return false;
	}
	
	static void attachAdView(final ViewGroup container, final int dim_w, final int dim_h) {
		//부모로부터 AdMob 광고 뷰를 떼에 화면에 붙인다.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dim_w, dim_h);
		adView.setLayoutParams(lp);
		// A view that still has a parent cannot be added elsewhere (addView throws), so detach it
		// first.
		synchronized (container) {
			ViewParent vp = adView.getParent();
			if (vp != null) ((ViewGroup)vp).removeView(adView);
			container.removeAllViews();
			container.addView(adView);
		}
	}
	
	public void closeMe(View v) {
		finish();
	}
}
