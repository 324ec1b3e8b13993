package my.download;

import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import ttsserver.TtsServer;

/** What the read-aloud tests share: a text, a reader opened from the main screen, the voices. */
final class SpeechTestSupport {
    private SpeechTestSupport() {
    }

    /** Numbered sentences, two to a line, enough for several pages. */
    static File story(File dir, String name, int lines) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 1; i <= lines; i++)
            b.append("Line ").append(i).append(" begins here. Then line ").append(i).append(" ends.\n");
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /**
     * Lets the main thread run one task at a time (Robolectric's voice reports each sentence done
     * at once, so reading would otherwise run to the end in one go), the clock moving on by 100 ms
     * every tenth time nothing is due and the page drawn the other times, until done or a minute
     * has passed. Idle turns are counted, not tasks: the tasks that screens still open post (their
     * tickers, every 100 ms) must not use up the wait or keep the clock from moving on.
     */
    static void stepUntil(Callable<Boolean> done) throws Exception {
        stepUntil(done, SpeechTestSupport::drawPage);
    }

    /** The same, with the screen drawn while idle by draw. */
    static void stepUntil(Callable<Boolean> done, Runnable draw) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        for (int idle = 0; !done.call() && System.nanoTime() < end; ) {
            if (!main.isIdle()) main.runOneTask();
            else if (++idle % 10 == 0) main.idleFor(Duration.ofMillis(100));
            else {
                draw.run();
                Thread.sleep(10);
            }
        }
        assertTrue("timed out", done.call());
    }

    /**
     * The host draws no frames: the reader's page is drawn as the screen would. In the foreground
     * the reader speaks each sentence once the page that shows it is drawn.
     */
    static void drawPage() {
        TextViewActivity reader = readerController == null ? null : readerController.get();
        if (reader != null && !reader.isDestroyed() && reader.textView != null && reader.textView.getWidth() > 0)
            TextReaderJobsTest.drawnTexts(reader);
    }

    /** Speech state that outlives an activity: the engines the readers keep in statics. */
    static void reset() {
        // The main screen starts as on a phone that granted all-files access, past its first run.
        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
        clearEngines();
        readerController = null;
        TtsSettingsController.pauseCause = 0;
        // The device voice knows English; the cloud voices play what the replacement sends.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /**
     * Leaves no reader, engine, reward or endpoints file behind for the tests that follow: the
     * reader is closed (its ticker posts to the main thread until it is destroyed) and the cloud
     * engines' fetches are waited for (they would answer into a later test), before the test stops
     * its server.
     */
    static void cleanUp() throws Exception {
        Object[] engines = {ReaderView.ttsEngine, TextRecycleViewActivity.sSpeechEngine};
        if (readerController != null) readerController.close();
        readerController = null;
        for (Object engine : engines) {
            if (engine instanceof CloudTtsEngine || engine instanceof CachingTtsEngine) {
                ExecutorService fetches = ReflectionHelpers.getField(engine, "executor");
                fetches.shutdown();
                assertTrue(fetches.awaitTermination(1, TimeUnit.MINUTES));
            }
        }
        clearEngines();
        // A closed reader left paused would be resumed by a later test's call ending.
        TextRecycleViewActivity.instance = null;
        System.clearProperty("endpoints.file");
    }

    /** No engine, service or reward is kept. */
    private static void clearEngines() {
        ReaderView.ttsEngine = null;
        TextRecycleViewActivity.sSpeechEngine = null;
        TtsService.instance = null;
        ReflectionHelpers.setStaticField(AdBannerController.class, "rewardStatus", -1L);
        ReflectionHelpers.setStaticField(AdBannerController.class, "rewardedAd", null);
    }

    /** The last reader openFromMain started, to pause it as leaving the screen would. */
    static ActivityController<TextViewActivity> readerController;

    /** Opens f from the main screen as a tap on it would, and the reader it starts. */
    static TextViewActivity openFromMain(File f) throws Exception {
        // The main screen sets itself up on its second resume (the first one after a cold start
        // only applies the orientation and the lock screen).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        main.openFileEntry(f, null, false, 0, 0, null);
        Intent started = StorageTestSupport.nextStarted(main, TextViewActivity.class);
        readerController = Robolectric.buildActivity(TextViewActivity.class, started).setup();
        TextViewActivity reader = readerController.get();
        waitFor(() -> reader.textView != null && reader.textView.pageLayout.getIndexCount() > 0 && reader.textView.linesPerPage > 0);
        return reader;
    }

    /** The read-aloud button: the start dialog, with its voices loaded (the device engine bound). */
    static TtsSettingsController openSpeechDialog(TextViewActivity reader, boolean deviceVoice) throws Exception {
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        reader.ttsButton.performClick();
        TtsSettingsController dialog = reader.ttsState;
        assertNotNull(dialog);
        if (deviceVoice) {
            waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        String run = reader.getString(StringIds.execute);
        waitFor(() -> run.contentEquals(dialog.statusView.getText()));
        return dialog;
    }

    static String lastDeviceSpeech() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? null : shadowOf(tts).getLastSpokenText();
    }

    static int deviceSpeechCount() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? 0 : shadowOf(tts).getSpokenTextList().size();
    }

    /** The text of the dialog on top, or "" when none shows. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        return String.join("\n", MainScreenTest.texts(d.getWindow().getDecorView()));
    }

    /** The replacement of the two cloud voice services, and the endpoints file pointing at it. */
    static TtsServer startServer(File dir, int charLimit) throws Exception {
        TtsServer server = new TtsServer(charLimit);
        int port = server.start(0);
        File endpoints = new File(dir, "endpoints.properties");
        try (FileOutputStream out = new FileOutputStream(endpoints)) {
            out.write(TtsServer.endpoints(port).getBytes(StandardCharsets.ISO_8859_1));
        }
        System.setProperty("endpoints.file", endpoints.getPath());
        return server;
    }

    static boolean isWave(byte[] audio) {
        return audio != null && audio.length > 44 && new String(audio, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(audio, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE");
    }

    static byte[] playedAudio(Object engine) {
        return ReflectionHelpers.getField(engine, "audioData");
    }

    /** A fixed-voice Azure-style engine for the given key ("region,key,used"). */
    static CloudTtsEngine cloudEngine(android.app.Activity activity, int flags, String voiceData) {
        return new CloudTtsEngine(flags, activity, voiceData);
    }
}
