/*
 * Tests ads, consent and reading-position sync by driving the real activities under Robolectric.
 * Each test starts from a fresh home folder. Helpers poll with waitFor until background work shows
 * up in views, preferences or static fields. Sync, the tracker's remote fields and Firebase live
 * in static state, so newProcess clears them both between the two runs of one test and after every
 * test. startWithSync sets the preferences that turn auto-sync on, starts the main screen, then
 * creates and starts by hand the TtsService that the screen asked for.
 */
package my.download;

import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.banner.AdView;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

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
    /**
     * Holds each test's home folders, books and sync files; JUnit deletes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Order 1 puts this rule inside the rules of default order, so it wraps the test more tightly
     * than tmp does.
     */
    @Rule(order = 1) public final StorageTestSupport.OwnWork ownWork = new StorageTestSupport.OwnWork();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own empty home folder and the settings of a first start.
        SettingsTest.freshStart(tmp.newFolder("home"));
    }

    /** Auto-sync and the sync session are process state: none is left for later tests. */
    @org.junit.After
    public void tearDown() {
        // Static state outlives a test under Robolectric, so sync and tracker fields are dropped
        // here.
        newProcess();
        // Clears bit 0x40000, the bit startWithSync writes under "fontidx" to turn auto-sync on.
        MainActivity.fontIndex &= ~0x40000;
        MainActivity.backupAccount = null;
    }

    @Test
    public void consentRunsAtTheFirstStartAndTheMainScreenShowsThePlaceholderBanner() throws Exception {
        ActivityController<MainActivity> c = SettingsTest.startMain();
        MainActivity main = c.get();
        ViewGroup adBox = main.findViewById(ViewIds.adbox);
        // The banner is added asynchronously, so the test polls for it before going on.
        waitFor(() -> SettingsTest.find(adBox, AdView.class) != null);
        // The first runs ask for consent whenever the main screen comes back to the front.
        c.pause().resume();
        ConsentInformation consent = UserMessagingPlatform.getConsentInformation(main);
        // Consent is resolved in the background; canRequestAds is checked only once the status has
        // settled.
        waitFor(() -> consent.getConsentStatus() == ConsentInformation.NOT_REQUIRED);
        assertTrue(consent.canRequestAds());
        AdView banner = SettingsTest.find(adBox, AdView.class);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        assertEquals(View.VISIBLE, adBox.getVisibility());
    }

    @Test
    public void noBannerWhenTheAdSettingIsOff() throws Exception {
        // Written before the screen starts, so the setting is in place when the main screen reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE)
                .edit().putInt("ad", 0).commit();
        MainActivity main = SettingsTest.startMain().get();
        // No event marks that the ad was skipped, so the looper is idled 20 times, 20 ms apart,
        // giving any banner about 400 ms to appear.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        ViewGroup adBox = main.findViewById(ViewIds.adbox);
        // Passes either when the ad box is missing from the layout or when it holds no AdView.
        assertTrue(adBox == null || SettingsTest.find(adBox, AdView.class) == null);
    }

    @Test
    public void thePremiumVoiceOpensTheRewardedPlaceholderAndIsAllowedForItsWindowOnceItWasClosed() throws Exception {
        SpeechTestSupport.reset();
        MainActivity main = SettingsTest.startMain().get();
        TextViewActivity reader = SettingsTest.openReader(main, SettingsTest.textFile(tmp.getRoot(), "voice.txt", 60));
        // With these flags the voice is locked until an ad is watched, which the first assertion
        // checks.
        int premium = 0x1000 | 0x10000; // a cloud voice, without a key of one's own
        MainActivity.speechInfo = "6:0:1:" + premium;
        MainActivity.sharedPath = null;
        assertTrue(TtsSettingsController.shouldShowAd(premium, reader));

        SpeechTestSupport.openSpeechDialog(reader, false).actionView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // watch the ad
        waitFor(() -> SpeechTestSupport.dialogText().contains("Rewarded ad"));
        // While it shows, the voice is still locked and no reward is kept.
        assertTrue(TtsSettingsController.shouldShowAd(premium, reader));
        SettingsTest.adCloseButton().performClick();
        // Closing the ad grants the reward, and the lock lifts asynchronously.
        waitFor(() -> !TtsSettingsController.shouldShowAd(premium, reader));

        long reward = RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).getLong("admob_reward", 0);
        // The stored reward time must be within 1200999 ms of now.
        assertTrue(System.currentTimeMillis() - reward <= 1200999L);
        // A later start reads the reward back: still allowed within the window, locked after it.
        org.robolectric.util.ReflectionHelpers.setStaticField(AdBannerController.class, "rewardStatus", -1L);
        assertFalse(TtsSettingsController.shouldShowAd(premium, reader));
        // Moves the reward back by 1201000 ms, one more than the 1200999 ms bound checked above,
        // so the voice is locked again.
        RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putLong("admob_reward", reward - 1201000L).commit();
        org.robolectric.util.ReflectionHelpers.setStaticField(AdBannerController.class, "rewardStatus", -1L);
        assertTrue(TtsSettingsController.shouldShowAd(premium, reader));
    }

    /** A fresh process: nothing of the last run is left in memory, only what is on disk. */
    static void newProcess() {
        ActivityTracker.remoteRef = null;
        ActivityTracker.remoteValue = null;
        ActivityTracker.pendingRecord = null;
        // Set through reflection to a new empty list, so no activity from an earlier run is still
        // counted as open.
        org.robolectric.util.ReflectionHelpers.setStaticField(ActivityTracker.class, "openActivities", new java.util.ArrayList());
        TtsService.instance = null;
        com.google.firebase.FirebaseApp.clearInstancesForTest();
    }

    /** Starts the main screen with auto-sync on, and the sync service that it asks for. */
    static ActivityController<MainActivity> startWithSync(String account) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
                .putString("backupacc", account).putInt("fontidx", 0x40000).commit(); // auto-sync on
        ActivityController<MainActivity> main = SettingsTest.startMain();
        // Taking the next started service also consumes it, so each start of this helper finds its
        // own request.
        android.content.Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(sync);
        assertEquals(TtsService.class.getName(), sync.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built and sent
        // one start command here.
        Robolectric.buildService(TtsService.class, sync).create().startCommand(0, 1);
        // Both the remote reference and the service instance must exist before sync can be
        // checked.
        waitFor(() -> ActivityTracker.remoteRef != null && TtsService.instance != null);
        return main;
    }

    @Test
    public void aReadingPositionSavedByOneRunIsReadBackByTheNext() throws Exception {
        // The sync database and the endpoints file are redirected into tmp through system
        // properties, and the finally block clears both properties so later tests do not see them.
        System.setProperty("firebase.database.dir", tmp.newFolder("sync").getPath());
        java.io.File ends = tmp.newFile("endpoints.properties");
        // The properties file holds a single loadStringArray entry listing three key and app
        // pairs.
        java.nio.file.Files.write(ends.toPath(), "loadStringArray=key0,app0,key1,app1,key2,app2\n".getBytes("UTF-8"));
        System.setProperty("endpoints.file", ends.getPath());
        String sep = app.storage.StorageUris.SEPARATOR;
        // The account is the drive path of the backup folder followed by three tab-separated
        // fields.
        String account = "gdrv:///" + sep + "Backup" + sep + "reader@example.com\t-\t-\tfolder1";
        java.io.File book = SettingsTest.textFile(tmp.getRoot(), "book.txt", 40);
        try {
            newProcess();
            ActivityController<MainActivity> first = startWithSync(account);
            // The viewer saves its place (page 7) as it is left, then the app is closed.
            String place = book.getPath() + "\t7\t0";
            ImageViewActivity.rememberRecentFile(place, first.get(), true);
            first.get().finish();
            first.pause().stop().destroy();
            // newProcess drops pendingRecord, so the test waits until the record has been sent and
            // cleared before starting the second run.
            waitFor(() -> ActivityTracker.pendingRecord == null);
            shadowOf(Looper.getMainLooper()).idle();

            newProcess();
            // The second run gets a new home folder, so the place can only come back through sync
            // and not from local files.
            SettingsTest.freshStart(tmp.newFolder("home2"));
            // freshStart sets up a first start, and this makes the second run an ordinary later
            // start.
            MainActivity.firstLaunch = false;
            startWithSync(account);
            // remoteValue is filled once the remote record has been read back.
            waitFor(() -> ActivityTracker.remoteValue != null);
            String[] lines = ActivityTracker.remoteValue.split("\n");
            // The fourth line of the remote value must be the encoded record of the place, and the
            // fifth the book's size in bytes.
            assertEquals(ActivityTracker.encodeRecordWithSize(RuntimeEnvironment.getApplication(), place, null), lines[3]);
            assertEquals(String.valueOf(book.length()), lines[4]);
        } finally {
            System.clearProperty("firebase.database.dir");
            System.clearProperty("endpoints.file");
        }
    }
}
