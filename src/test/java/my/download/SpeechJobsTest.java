package my.download;

import static my.download.SpeechTestSupport.*;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import speech.CloudTtsEngine;
import ttsserver.TtsServer;

/**
 * Read aloud, each job started the way a user would: a text opened from the main screen, then the
 * reader's read-aloud button and the start dialog; the device voice is Robolectric's
 * text-to-speech, the cloud voices are the local replacement of their services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    TtsServer server;

    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() throws Exception {
        if (recycler != null) recycler.close();
        cleanUp();
        if (server != null) server.stop();
    }

    static String pageText(TextViewActivity reader) {
        StringBuilder b = new StringBuilder();
        ReaderView v = reader.textView;
        for (int i = v.charStart; i < Math.min(v.pageLayout.getIndexCount(), v.charStart + v.linesPerPage); i++)
            b.append(v.pageLayout.getLineText(i)).append(' ');
        return b.toString().replaceAll("\\s+", " ");
    }

    /** Starts reading with the device voice from the dialog's first choice, the current page. */
    static TextViewActivity readWithDeviceVoice(File text) throws Exception {
        TextViewActivity reader = openFromMain(text);
        openSpeechDialog(reader, true).actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);
        return reader;
    }

    /** The device engine bound again (each start binds a new one), and reading going on. */
    static void engineBoundAgain(TextToSpeech before) throws Exception {
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stepUntil(() -> deviceSpeechCount() > 0);
    }

    @Test
    public void theDeviceVoiceReadsFromThePageThePageFollowsAndItPausesResumesAndStops() throws Exception {
        TextViewActivity reader = readWithDeviceVoice(story(tmp.getRoot(), "story.txt", 200));
        assertTrue(lastDeviceSpeech(), lastDeviceSpeech().startsWith("Line 1 begins here"));
        assertTrue(reader.ttsMode);

        // The reading goes on to the next pages, and the page shown holds what is spoken.
        stepUntil(() -> reader.textView.getCurrentPage() >= 2);
        String spoken = lastDeviceSpeech().replaceAll("\\s+", " ");
        assertTrue(spoken + " / " + pageText(reader), pageText(reader).contains(spoken));

        reader.playButton.performClick();
        assertTrue(reader.ttsPaused);
        int count = deviceSpeechCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count, deviceSpeechCount());

        // Play again: reading resumes on the page where it paused.
        TextToSpeech paused = ShadowTextToSpeech.getLastTextToSpeechInstance();
        reader.playButton.performClick();
        engineBoundAgain(paused);
        assertTrue(reader.ttsMode && !reader.ttsPaused);
        String again = lastDeviceSpeech().replaceAll("\\s+", " ");
        assertTrue(again + " / " + pageText(reader), pageText(reader).contains(again));

        // Pause, then the read-aloud button stops.
        reader.playButton.performClick();
        reader.ttsButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.ttsMode);
        assertFalse(reader.ttsPaused);
    }

    @Test
    public void speedAndSkipSettingsAreKeptAndTheVoiceSpeaksAtThatSpeed() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "speed.txt", 40));
        MainActivity.speechInfo = "6:0:1:1";
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        View plus = (View) dialog.speedLabel.getRootView().findViewById(ViewIds.plus2);
        plus.performClick();
        assertEquals(reader.getString(StringIds.speed_suffix).replace("{0}", "2.0"), dialog.speedLabel.getText().toString());

        // Settings, "skip special characters", yes.
        dialog.settingsView.performClick();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
        menu.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", MainActivity.speechInfo.split(":")[2]);

        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);
        String[] saved = MainActivity.speechInfo.split(":");
        assertEquals("16", saved[0]);
        assertEquals("0", saved[2]);
        android.os.Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void theScreenLockChoiceThatSaysTheScreenStaysOnKeepsItOnWhileReading() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "lock.txt", 40));
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        // Settings, "Screen lock": the default lets the screen turn off; the second choice keeps it on.
        dialog.settingsView.performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist)).performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog lock = ShadowDialog.getLatestDialog();
        String current = ((TextView) lock.findViewById(ViewIds.desc)).getText().toString();
        assertTrue(current, current.endsWith("The screen turns off as usual."));
        assertEquals("The screen stays on while reading.", ((TextView) lock.findViewById(ViewIds.no)).getText().toString());
        lock.findViewById(ViewIds.bg4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theSpeedButtonsShowTheirSigns() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "signs.txt", 5));
        View root = openSpeechDialog(reader, true).speedLabel.getRootView();
        for (int id : new int[] {ViewIds.minus2, ViewIds.minus, ViewIds.plus, ViewIds.plus2}) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageButton) root.findViewById(id)).getDrawable();
            int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, w, h);
            d.draw(new android.graphics.Canvas(b));
            // The sign is cut out of the round placeholder: see-through across its middle.
            boolean sign = false;
            for (int x = w / 4; x < w * 3 / 4; x++) sign |= android.graphics.Color.alpha(b.getPixel(x, h / 2)) < 128;
            assertTrue(sign);
        }
    }

    @Test
    public void theLanguageChosenIsPreselectedTheNextTime() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "lang.txt", 2));
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        String korean = reader.getString(StringIds.korean);
        @SuppressWarnings("unchecked") ArrayAdapter<String> choices = (ArrayAdapter<String>) dialog.langSpinner.getAdapter();
        dialog.langSpinner.setSelection(choices.getPosition(korean));
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0 && !reader.ttsMode);

        TtsSettingsController again = openSpeechDialog(reader, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(korean, again.langSpinner.getSelectedItem());
    }

    @Test
    public void theBackgroundServiceShowsItsNotificationAndStopsWithTheReading() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "timer.txt", 60));
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        dialog.keepSpinner.setSelection(1); // stop after 30 minutes: reading goes on in the background
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);

        // The reading is paused while the service is brought up here, as Robolectric runs the
        // main thread's queue on each step of a service.
        reader.playButton.performClick();
        Intent started = shadowOf(reader.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(TtsService.class.getName(), started.getComponent().getClassName());
        ServiceController<TtsService> service = Robolectric.buildService(TtsService.class, started).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(shown);
        assertTrue(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(reader.getString(StringIds.tts)));
        assertEquals(2, shown.actions.length);
        // While reading: a button that stops and one that pauses, each saying so.
        assertEquals("Stop", String.valueOf(shown.actions[0].title));
        assertEquals("Pause", String.valueOf(shown.actions[1].title));

        reader.ttsButton.performClick(); // paused: the read-aloud button stops
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.ttsMode);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(null, TtsService.instance);
    }

    @Test
    public void theNotificationButtonsSettingPutsPauseFirst() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "order.txt", 20));
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        dialog.settingsView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
        menu.performItemClick(null, 4, 4); // the notification buttons
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick(); // OK
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = new Intent(reader, TtsService.class).putExtra("class", TextViewActivity.class);
        Notification shown = shadowOf(Robolectric.buildService(TtsService.class, start).create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Pause", String.valueOf(shown.actions[0].title));
        assertEquals("Stop", String.valueOf(shown.actions[1].title));
    }

    /**
     * The timer set to 30 minutes and reading started; the screen goes off and the reading goes on,
     * until 31 minutes later the reader closes.
     */
    static void timerClosesInTheBackground(TtsSettingsController dialog, ActivityController<?> screen) throws Exception {
        dialog.keepSpinner.setSelection(1); // stop after 30 minutes
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);

        screen.pause(); // the screen goes off: the reading goes on
        int count = deviceSpeechCount();
        stepUntil(() -> deviceSpeechCount() > count + 2);
        assertFalse(screen.get().isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        stepUntil(screen.get()::isFinishing);
    }

    @Test
    public void theReadingTimerStopsTheReadingInTheBackgroundAndClosesTheReader() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "sleep.txt", 200));
        timerClosesInTheBackground(openSpeechDialog(reader, true), readerController);
        assertFalse(reader.ttsMode);
    }

    @Test
    public void lateAudioInTheBackgroundShowsTheReadAloudNoticeOnReturn() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "late.txt", 30));
        android.speech.tts.UtteranceProgressListener voice = readInTheBackground(reader);
        // The voice's first audio comes 600 ms after each of four sentences begins.
        for (String id : new String[] {"1", "2", "3", "4"}) {
            voice.onBeginSynthesis(id, 22050, 2, 1);
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            voice.onAudioAvailable(id, new byte[2]);
        }
        stepUntil(() -> !reader.ttsMode);
        readerController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains(reader.getString(StringIds.ttsdelayed_desc)));
    }

    @Test
    public void aVoiceErrorInTheBackgroundIsShownOnReturn() throws Exception {
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "error.txt", 30));
        android.speech.tts.UtteranceProgressListener voice = readInTheBackground(reader);
        // The voice reports on its own thread.
        java.util.concurrent.FutureTask<Void> error = new java.util.concurrent.FutureTask<>(() -> voice.onError("1", TextToSpeech.ERROR_NETWORK), null);
        new Thread(error).start();
        error.get();
        stepUntil(() -> !reader.ttsMode);
        readerController.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains(reader.getString(StringIds.ttserror)));
    }

    /** Reading aloud with the screen off, the reader gone to the background; the voice's listener. */
    android.speech.tts.UtteranceProgressListener readInTheBackground(TextViewActivity reader) throws Exception {
        TtsSettingsController dialog = openSpeechDialog(reader, true);
        dialog.keepSpinner.setSelection(1); // reading goes on with the screen off
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0);
        readerController.pause();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
    }

    ActivityController<TextRecycleViewActivity> recycler;

    /** f opened in the recycler reader from the main screen, and its read-aloud dialog. */
    TtsSettingsController recyclerSpeechDialog(File f) throws Exception {
        BookJobsTest.readerChoice(0x100000); // text in the recycler reader
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        recycler = Robolectric.buildActivity(TextRecycleViewActivity.class, BookJobsTest.open(main, f, 0, 0, TextRecycleViewActivity.class)).setup();
        TextRecycleViewActivity reader = recycler.get();
        waitFor(() -> reader.loadState == 3 && reader.hasLayout && reader.pageCount > 1);
        reader.ttsButton.performClick();
        String[] voice = MainActivity.speechInfo.split(":");
        if (voice.length < 4 || (Integer.parseInt(voice[3]) & 0x1000) == 0) { // the device voice, bound (0x1000: the app's own voices)
            waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        TtsSettingsController dialog = reader.bookmarkListener;
        waitFor(() -> reader.getString(StringIds.execute).contentEquals(dialog.statusView.getText()));
        screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 2400, android.graphics.Bitmap.Config.ARGB_8888));
        return dialog;
    }

    /** The host draws no frames: the recycler list is drawn here as the screen would, the pages speaking as drawn. */
    android.graphics.Canvas screen;

    /**
     * A story of 200 lines read aloud in the recycler reader, once its first speech is sent. The
     * dialog takes the reader's focus and, closed by Run, gives it back, here once the voice has begun.
     */
    TextRecycleViewActivity recyclerReading(String name) throws Exception {
        return recyclerReading(name, 200);
    }

    TextRecycleViewActivity recyclerReading(String name, int lines) throws Exception {
        TtsSettingsController dialog = recyclerSpeechDialog(story(tmp.getRoot(), name, lines));
        TextRecycleViewActivity reader = recycler.get();
        reader.onWindowFocusChanged(false);
        dialog.actionView.performClick();
        stepUntil(() -> deviceSpeechCount() > 0, () -> reader.recyclerView.draw(screen));
        reader.onWindowFocusChanged(true);
        return reader;
    }

    @Test
    public void theRecyclerReaderReadsItsPageAloudAndTheListFollows() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("list.txt");
        assertTrue(lastDeviceSpeech(), lastDeviceSpeech().startsWith("Line 1 begins here"));
        // Reading on over three pages, each sentence is read with the page where it ends shown,
        // also one that starts where a paragraph ends on the last line of a page.
        StringBuilder off = new StringBuilder();
        int[] spoken = {deviceSpeechCount()};
        stepUntil(() -> {
            if (deviceSpeechCount() > spoken[0]) {
                spoken[0] = deviceSpeechCount();
                if (reader.selection.endLine / reader.pageLength != reader.firstVisiblePosition()) off.append(lastDeviceSpeech()).append('\n');
            }
            return reader.selection.startLine > 3 * reader.pageLength;
        }, () -> reader.recyclerView.draw(screen));
        assertEquals("", off.toString());
    }

    @Test
    public void aSentenceReadOverAPageEndLeavesNoMarkOnItsFirstPageOnceTheRecyclerReaderReadsOn() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("left.txt", 120);
        int[] span = {-1, -1}; // the page where the first sentence over a page end starts, and its last line
        stepUntil(() -> {
            if (span[0] < 0 && reader.selection.startLine / reader.pageLength != reader.selection.endLine / reader.pageLength) {
                span[0] = reader.selection.startLine / reader.pageLength;
                span[1] = reader.selection.endLine;
            }
            return span[0] >= 0 && reader.selection.startLine > span[1] + 4 && shadowOf(Looper.getMainLooper()).isIdle();
        }, () -> reader.recyclerView.draw(screen));
        android.view.KeyEvent back = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK);
        reader.onKeyDown(back.getKeyCode(), back);
        reader.recyclerView.scrollToPosition(span[0]); // back to that page
        shadowOf(Looper.getMainLooper()).idle();
        MyView2.Selection marked = ((TextRecycleViewActivity.TextPageAdapter.PageViewHolder) reader.recyclerView.findViewHolderForAdapterPosition(span[0])).pageView.selection;
        assertTrue(marked.endLine < span[0] * reader.pageLength || marked.startLine >= (span[0] + 1) * reader.pageLength);
    }

    @Test
    public void theGoogleStyleVoiceInTheRecyclerReaderReadsOnIntoASentenceWithABackslash() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        File text = story(tmp.getRoot(), "path.txt", 200);
        // The reader speaks a sentence with its marks made spaces, but the next is fetched ahead as written.
        java.nio.file.Files.writeString(text.toPath(), "It is read first. The file is in C:\\Users\\me.\n" + java.nio.file.Files.readString(text.toPath()));
        // The Google-style voices (0x100) as the cloud voice (0x1000), with one's own key for them.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("sort2", 0x100)
                .putString("speechinfo", "6:0:1:" + 0x1000).putString("userttskey", "-\n" + "g".repeat(39) + ",0").commit();
        TtsSettingsController dialog = recyclerSpeechDialog(text);
        TextRecycleViewActivity reader = recycler.get();
        reader.onWindowFocusChanged(false);
        dialog.actionView.performClick();
        stepUntil(() -> isWave(playedAudio(TextRecycleViewActivity.sSpeechEngine)), () -> reader.recyclerView.draw(screen));
        reader.onWindowFocusChanged(true);
        byte[] first = playedAudio(TextRecycleViewActivity.sSpeechEngine);
        // The first sentence plays to its end, and the next clip taken up is the second sentence's audio.
        stepUntil(() -> playedAudio(TextRecycleViewActivity.sSpeechEngine) != first && isWave(playedAudio(TextRecycleViewActivity.sSpeechEngine)),
                () -> reader.recyclerView.draw(screen));
        // It was fetched ahead as the reader gave it, its backslashes sent as spaces (raw, the JSON was refused).
        assertEquals("The file is in C: Users me.", server.texts.get(1).replaceAll("\\s+", " "));
        MainActivity.sortMode2 = 0; // as a fresh process has it
    }

    @Test
    public void theRecyclerReadersTimerStopsTheReadingInTheBackgroundAndClosesIt() throws Exception {
        timerClosesInTheBackground(recyclerSpeechDialog(story(tmp.getRoot(), "sleep.txt", 200)), recycler);
    }

    @Test
    public void aCallPausesTheRecyclerReadersReadingItGoesOnWhenTheCallEndsAndTheHeadsetKeyPausesIt() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("callr.txt");
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        new IncomingCallReceiver().onReceive(reader, ringing);
        assertTrue(reader.ttsPaused);
        TextToSpeech paused = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE); // the call ends
        new IncomingCallReceiver().onReceive(reader, ringing);
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != paused);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stepUntil(() -> deviceSpeechCount() > 0, () -> reader.recyclerView.draw(screen)); // the list drawn, reading goes on
        assertFalse(reader.ttsPaused);
        android.view.KeyEvent hook = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_HEADSETHOOK);
        reader.onKeyDown(hook.getKeyCode(), hook); // and the headset key pauses it
        assertTrue(reader.ttsPaused);
    }

    @Test
    public void theRecyclerReaderReadsOnWhenItsReadAloudDialogGivesTheFocusBackAtOnce() throws Exception {
        TtsSettingsController dialog = recyclerSpeechDialog(story(tmp.getRoot(), "focus.txt", 200));
        TextRecycleViewActivity reader = recycler.get();
        reader.onWindowFocusChanged(false);
        dialog.actionView.performClick();
        reader.onWindowFocusChanged(true); // before the voice has begun
        stepUntil(() -> deviceSpeechCount() > 4, () -> reader.recyclerView.draw(screen));
        assertEquals("Line 3 begins here", lastDeviceSpeech()); // in order from the first line
    }

    @Test
    public void theHeadsetKeyGoesOnFromWhereTheRecyclerReaderStopped() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("hook.txt");
        // Stopped between two sentences inside the third page; the page the text was opened at is off screen.
        stepUntil(() -> reader.currentPage >= 2 && reader.selection.startLine > reader.currentLine && shadowOf(Looper.getMainLooper()).isIdle(),
                () -> reader.recyclerView.draw(screen));
        String last = lastDeviceSpeech(); // the last sentence read: the second press goes on with the next
        int n = Integer.parseInt(last.replaceAll("\\D", ""));
        android.view.KeyEvent hook = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_HEADSETHOOK);
        reader.onKeyDown(hook.getKeyCode(), hook);
        TextToSpeech paused = ShadowTextToSpeech.getLastTextToSpeechInstance();
        reader.onKeyDown(hook.getKeyCode(), hook);
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != paused);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stepUntil(() -> deviceSpeechCount() > 0, () -> reader.recyclerView.draw(screen));
        assertEquals(last.startsWith("Line") ? "Then line " + n + " ends" : "Line " + (n + 1) + " begins here", lastDeviceSpeech());
    }

    @Test
    public void afterBackStopsTheRecyclerReaderTheHeadsetKeyReadsThePageShown() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("back.txt");
        stepUntil(() -> reader.currentPage >= 3 && shadowOf(Looper.getMainLooper()).isIdle(), () -> reader.recyclerView.draw(screen));
        android.view.KeyEvent back = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK);
        reader.onKeyDown(back.getKeyCode(), back); // stops the reading, the read-aloud session kept
        int shown = reader.firstVisiblePosition();
        TextToSpeech stopped = ShadowTextToSpeech.getLastTextToSpeechInstance();
        android.view.KeyEvent hook = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_HEADSETHOOK);
        reader.onKeyDown(hook.getKeyCode(), hook);
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != stopped);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        stepUntil(() -> deviceSpeechCount() > 0, () -> reader.recyclerView.draw(screen));
        assertEquals(shown, reader.selection.startLine / reader.pageLength);
    }

    @Test
    public void afterBackStopsTheRecyclerReaderATextSearchShowsTheHitMarkedAndNextGoesOn() throws Exception {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("statusbar", 0).commit(); // page number off: the search bar then leaves the list as it is
        TextRecycleViewActivity reader = recyclerReading("stopfind.txt");
        stepUntil(() -> reader.currentPage >= 3 && reader.selection.startLine > reader.currentLine + 1 && shadowOf(Looper.getMainLooper()).isIdle(),
                () -> reader.recyclerView.draw(screen)); // within the fourth page
        android.view.KeyEvent back = new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK);
        reader.onKeyDown(back.getKeyCode(), back);
        int line = 0;
        while (!reader.textModel.getLineText(line).startsWith("Line 60 ")) line++;
        SearchActivity search = BookJobsTest.showsTheHitMarked(reader, "Line 6", line);
        search.findViewById(ViewIds.nextsearch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reader.textModel.getLineText(reader.selection.startLine).startsWith("Line 61 "));
    }

    @Test
    public void rewindAllWithItsBoxUntickedShowsTheRecyclerReadersFirstPage() throws Exception {
        TextRecycleViewActivity reader = recyclerReading("end.txt", 26); // four pages
        MainActivity.endAction = 3; // At the end: "Rewind all and close"
        String rewind = reader.getString(StringIds.rewindall);
        stepUntil(() -> dialogText().contains(rewind), () -> reader.recyclerView.draw(screen)); // read to the end
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg4).performClick(); // its box left unticked
        for (int frame = 0; frame < 20; frame++) { // the frames a phone draws after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            reader.recyclerView.draw(screen);
        }
        MainActivity.endAction = 0; // as a fresh process has it
        assertEquals(0, reader.currentPage);
        assertEquals(0, reader.firstVisiblePosition());
    }

    @Test
    public void aCallPausesTheReadingAndItGoesOnWhenTheCallEnds() throws Exception {
        TextViewActivity reader = readWithDeviceVoice(story(tmp.getRoot(), "call.txt", 60));
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        new IncomingCallReceiver().onReceive(reader, ringing);
        assertTrue(reader.ttsPaused);
        int count = deviceSpeechCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(count, deviceSpeechCount());

        TextToSpeech paused = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        new IncomingCallReceiver().onReceive(reader, idle);
        engineBoundAgain(paused);
        assertTrue(reader.ttsMode && !reader.ttsPaused);
    }

    @Test
    public void aCloudVoiceAsksForTheAdOrAKeyThenSpeaksAPageThroughTheService() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "cloud.txt", 60));
        MainActivity.speechInfo = "6:0:1:" + (0x1000 | 0x10000); // male voice 2, a cloud voice
        MainActivity.sharedPath = null; // no key of one's own
        openSpeechDialog(reader, false).actionView.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Without a recent reward: the choice of the ad or a key, and nothing is sent.
        String asked = dialogText();
        assertTrue(asked, asked.contains(reader.getString(StringIds.adstts)));
        assertTrue(asked, asked.contains("KEY " + reader.getString(StringIds.setup)));
        assertEquals(0, server.requests);

        // The ad is shown and closed: the reward is kept and the page is read by the cloud voice.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.bg3).performClick();
        waitFor(() -> dialogText().contains("Rewarded ad"));
        Dialog ad = ShadowDialog.getLatestDialog();
        ad.dismiss();
        waitFor(() -> AdBannerController.getRewardTimestamp(reader) > 0);
        stepUntil(() -> server.requests > 0 && ReaderView.ttsEngine instanceof CloudTtsEngine && isWave(playedAudio(ReaderView.ttsEngine)));
        assertEquals("Line 1 begins here", server.texts.get(0));
        // The clips play one after another (the next ones fetched ahead), so the reading goes on.
        stepUntil(() -> server.texts.contains("Line 3 begins here."));
    }

    @Test
    public void withOnesOwnKeyTheCloudVoiceSaysSoAndSendsEachSentenceOnceInOrder() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        File text = new File(tmp.getRoot(), "three.txt");
        java.nio.file.Files.write(text.toPath(), "First comes one. Second comes two. Third comes three.\n".getBytes());
        TextViewActivity reader = openFromMain(text);
        MainActivity.speechInfo = "6:0:1:" + (0x1000 | 0x10000); // male voice 2, a cloud voice
        MainActivity.sharedPath = "koreacentral," + "k".repeat(84) + ",0"; // one's own key
        openSpeechDialog(reader, false).actionView.performClick();
        stepUntil(() -> !reader.ttsMode);
        assertTrue(ShadowToast.showedToast("Reading with your own voice key."));
        assertEquals(String.valueOf(server.texts), 3, server.requests);
        assertTrue(String.valueOf(server.texts), server.texts.get(0).startsWith("First") && server.texts.get(1).startsWith("Second") && server.texts.get(2).startsWith("Third"));
    }

    @Test
    public void anotherCloudVoiceChosenWhileReadingReadsTheNextSentences() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "voices.txt", 60));
        MainActivity.speechInfo = "6:0:1:" + (0x1000 | 0x10000); // male voice 2, a cloud voice
        MainActivity.sharedPath = "koreacentral," + "k".repeat(84) + ",0"; // one's own key
        openSpeechDialog(reader, false).actionView.performClick();
        stepUntil(() -> server.requests > 0);

        // While it reads, the read-aloud button: the reading goes on with the dialog open.
        TtsSettingsController dialog = openSpeechDialog(reader, false);
        int read = server.requests;
        stepUntil(() -> server.requests > read + 1);
        // Settings, Speech engines, App voices, Choose voice, female voice 2, Read aloud, then Run.
        dialog.settingsView.performClick();
        FileOpsJobsTest.choose(ShadowDialog.getLatestDialog(), 0);
        FileOpsJobsTest.tap(ShadowDialog.getLatestDialog(), ViewIds.bg5);
        FileOpsJobsTest.tap(ShadowDialog.getLatestDialog(), ViewIds.bg4);
        FileOpsJobsTest.choose(ShadowDialog.getLatestDialog(), 3);
        FileOpsJobsTest.tap(ShadowDialog.getLatestDialog(), ViewIds.bg3);
        TtsSettingsController chosen = reader.ttsState;
        waitFor(() -> reader.getString(StringIds.execute).contentEquals(chosen.statusView.getText()));
        int sent = server.requests;
        chosen.actionView.performClick();
        stepUntil(() -> server.requests > sent + 1);
        assertTrue(server.lastBody, server.lastBody.contains("en-US-JennyNeural"));
    }

    @Test
    public void theKeyScreenRefusesAKeyOfTheWrongLengthAndSavesAndTestsAGoodOne() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.sortMode2 = 0; // the Microsoft-style voices: a region and an 84-character key
        MainActivity.sharedPath = null;
        TTSKeyActivity keys = Robolectric.buildActivity(TTSKeyActivity.class).setup().get();
        EditText region = (EditText) keys.findViewById(ViewIds.key1_loc);
        EditText key = (EditText) keys.findViewById(ViewIds.key1_key);
        region.setText("koreacentral");
        key.setText("short-key");
        keys.test(null);
        assertTrue(dialogText().contains(keys.getString(StringIds.isempty4).replace("{0}", keys.getString(StringIds.keyvalue))));
        assertEquals(0, server.requests);
        ShadowDialog.getLatestDialog().dismiss();

        String good = "k".repeat(84);
        key.setText(good);
        keys.test(null);
        ListView voices = (ListView) ShadowDialog.getLatestDialog().findViewById(ViewIds.mylist);
        voices.performItemClick(null, 0, 0);
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitFor(() -> server.requests > 0);
        assertEquals(keys.getString(StringIds.testvoice), server.lastAzureText);
        // The sample plays to its end, and the waiting dialog closes.
        stepUntil(() -> !waiting.isShowing());

        keys.save(null);
        assertTrue(MainActivity.sharedPath, MainActivity.sharedPath.startsWith("koreacentral," + good + ","));
        assertTrue(keys.isFinishing());
    }
}
