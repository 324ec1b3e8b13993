package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Ads, consent and reading-position sync as the user meets them, through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        SettingsTest.freshStart(tmp.newFolder("home"));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    static AdView findAdView(View v) {
        if (v instanceof AdView) return (AdView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdView found = findAdView(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static Button findButton(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Button found = findButton(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void consentRunsAtTheFirstStartAndTheMainScreenShowsThePlaceholderBanner() throws Exception {
        ActivityController<MainActivity> c = SettingsTest.startMain();
        MainActivity main = c.get();
        ViewGroup adBox = main.findViewById(ViewIds.adbox);
        waitFor(() -> findAdView(adBox) != null);
        // The first runs ask for consent whenever the main screen comes back to the front.
        c.pause().resume();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
        waitFor(() -> consent.getConsentStatus() == ConsentInformation.NOT_REQUIRED);
        assertTrue(consent.canRequestAds());
        AdView banner = findAdView(adBox);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, adBox.getVisibility());
    }

    @Test
    public void noBannerWhenTheAdSettingIsOff() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE)
                .edit().putInt("ad", 0).commit();
        MainActivity main = SettingsTest.startMain().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ViewGroup adBox = main.findViewById(ViewIds.adbox);
        assertTrue(adBox == null || findAdView(adBox) == null);
    }
}
