/*
 * Robolectric tests that drive the reading and cloud speech engines end to end and check both the
 * text handed to speech output and what a local TtsServer records. Each test gets a freshly set-up
 * MainActivity. Tests that need the network start a server on the temporary folder, speak, then
 * poll until the engine has played wave audio before reading the server's last text, key, body and
 * request count. The quota tests read and write the static MainActivity.sharedPath directly,
 * because the engines parse their keys and monthly counts from that string.
 */
package my.download;

import static my.download.SpeechTestSupport.*;
import static my.download.StorageTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import speech.CachingTtsEngine;
import speech.CloudTtsEngine;
import ttsserver.TtsServer;

/**
 * The rules read aloud rests on: where sentences end, the monthly character counts of one's own
 * keys and the limits on them, and what the two cloud engines send to their services and make
 * of the answers (against the local replacement).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechRulesTest {
    /**
     * Gives each test its own folder for the reading file and the server's files, removed after
     * the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by tests that talk to a service; the others leave it null.
     */
    TtsServer server;
    Activity activity;
    /**
     * Computed once when the class loads, as four year digits then two month digits, so it matches
     * the month stamp the engines write beside a count.
     */
    static final String MONTH = new SimpleDateFormat("yyyyMM").format(new Date());

    @Before
    public void setUp() {
        // Runs before the activity is built, so the new activity starts from the state the support
        // code prepares.
        reset();
        // The activity is taken through setup and then serves as the context for engines and
        // dialogs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        cleanUp();
        // The null check covers tests that never start a server.
        if (server != null) server.stop();
    }

    @Test
    public void sentencesEndAtTheirMarksAndEachIsSpokenOnItsOwn() throws Exception {
        File f = new File(tmp.getRoot(), "marks.txt");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Covers a decimal point, an ellipsis, a "?!" run and a sentence broken by a newline
            // with no mark before it.
            out.write("One is here. Two is loud! Is three a question? Four trails off...\nIt costs 3.5 dollars. Really?! Five goes on\nover the line end.\n".getBytes(StandardCharsets.UTF_8));
        }
        TextViewActivity reader = openFromMain(f);
        openSpeechDialog(reader, true).actionView.performClick();
        // Steps until the reader leaves speech mode, so every sentence has been handed to speech
        // output before the list is read.
        stepUntil(() -> !reader.ttsMode);
        List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
        StringBuilder sentences = new StringBuilder();
        // Each whitespace run becomes one space, so "Five goes on\nover" compares as one line; "|"
        // marks where each utterance ended.
        for (String s : spoken) sentences.append(s.replaceAll("\\s+", " ")).append('|');
        // The end mark itself is not spoken; a decimal point and a run of marks end nothing early,
        // and a line end without a mark does not end the sentence.
        assertEquals("One is here|Two is loud|Is three a question|Four trails off|It costs 3.5 dollars|Really|Five goes on over the line end|", sentences.toString());
    }

    @Test
    public void ownKeysKeepTheirMonthlyCountsOnTheirOwnLines() {
        // The first line holds tab-separated region,key,count,month entries; the second holds
        // key,count entries. "190001" is an old month, unlike MONTH.
        MainActivity.sharedPath = "koreacentral,AZKEY,100,190001\tsouthindia,OTHER,7," + MONTH + "\nGKEY,5";
        assertEquals(2, CloudTtsEngine.parseVoices(MainActivity.sharedPath).size());
        // Saving moves the stale entry to the current month with the new count, as the prefix
        // check further down shows.
        CloudTtsEngine.saveQuota(activity, "koreacentral", "AZKEY", 2500);
        assertEquals(2500, CloudTtsEngine.findStoredQuota("koreacentral", "AZKEY"));
        // An entry already stamped with the current month keeps its count of 7.
        assertEquals(7, CloudTtsEngine.findStoredQuota("southindia", "OTHER"));
        assertTrue(MainActivity.sharedPath, MainActivity.sharedPath.startsWith("koreacentral,AZKEY,2500," + MONTH + "\t"));

        // The second-line entry gains a count and the current month: "GKEY,5" becomes
        // "GKEY,900,"+MONTH.
        CachingTtsEngine.recordVoiceUsage(activity, "GKEY", 900);
        assertEquals(900, CachingTtsEngine.findVoiceLevel("GKEY"));
        assertTrue(MainActivity.sharedPath.endsWith("\nGKEY,900," + MONTH));
        // Removing one's own key leaves "-", which is no key.
        MainActivity.sharedPath = "-\n-";
        assertEquals(0, CloudTtsEngine.parseVoices(MainActivity.sharedPath).size());
        assertEquals(0, CachingTtsEngine.parseVoiceList(MainActivity.sharedPath).size());
    }

    @Test
    public void anOwnKeyPastItsMonthlyLimitIsRefusedWithoutSendingAnything() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        // The limit option (bit 22) stops an own Google-style key after 900,000 characters a month.
        CachingTtsEngine engine = new CachingTtsEngine(0x100, 1 << 22, activity, "-\nGKEY,900001," + MONTH);
        engine.setLanguage(Locale.ENGLISH);
        engine.setStopCallback(null);
        // The refusal is returned at once as ERROR, not reported later through a callback.
        assertEquals(TextToSpeech.ERROR, engine.speak("Nothing is read.", TextToSpeech.QUEUE_FLUSH, null, "0"));
        // Runs pending main-thread work so the dialog with the limit message exists before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText(), dialogText().contains(activity.getString(StringIds.over90_2)));
        assertEquals(0, server.requests);

        // The service's own count: a key whose characters are used up gets 429, which is shown.
        server.stop();
        // The spoken sentence below is longer than 40 characters, the amount this run of the
        // server is given as the second argument.
        server = startServer(tmp.getRoot(), 40);
        CloudTtsEngine cloud = cloudEngine(activity, 0x1000 | 0x10000, "koreacentral," + "k".repeat(84) + ",0");
        cloud.setStopCallback(null);
        cloud.setLanguage(Locale.ENGLISH);
        cloud.setSpeechRate(1f);
        cloud.speak("A sentence that is longer than the forty characters this key may still use.", TextToSpeech.QUEUE_FLUSH, null, "0");
        waitFor(() -> dialogText().contains(activity.getString(StringIds.over90_2)));
        // The over-limit message appears while no request is counted by the server.
        assertEquals(0, server.requests);
    }

    @Test
    public void theAzureStyleEngineSendsMarkedUpTextAndPlaysTheAudioItGetsBack() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        String key = "k".repeat(84);
        CloudTtsEngine engine = cloudEngine(activity, 0x1000 | 0x10000, "koreacentral," + key + ",0");
        engine.setStopCallback(null);
        engine.setLanguage(Locale.ENGLISH);
        // A rate of 1.5 is sent as (1.5 − 1) × 100 = +50% in the prosody rate.
        engine.setSpeechRate(1.5f);
        String text = "Tom & Jerry <run> 'fast' \"now\".";
        engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "0");
        waitFor(() -> isWave(playedAudio(engine)));
        // The server recovers the original text from the escaped markup, so the round trip is
        // lossless.
        assertEquals(text, server.lastAzureText);
        assertEquals(key, server.lastKey);
        String body = server.lastBody;
        // Runs of spaces are collapsed before matching so layout inside the body does not matter;
        // all five XML special characters must be escaped.
        assertTrue(body, body.contains("xml:lang='en-US'") && body.contains("<voice name='en-US-GuyNeural'>")
                && body.replaceAll(" +", " ").contains("<prosody rate='+50%'>Tom &amp; Jerry &lt;run&gt; &apos;fast&apos; &quot;now&quot;.</prosody>"));
        // The characters counted are those of the marked-up text sent.
        assertEquals(body.substring(body.indexOf("<prosody"), body.indexOf("</prosody>") + 10).length(), engine.getLastCharCount());

        // Text with nothing to say is done at once, without a request.
        int before = server.requests;
        // Only punctuation, so there is nothing to say.
        engine.speak("... --- !!!", TextToSpeech.QUEUE_FLUSH, null, "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, server.requests);
    }

    @Test
    public void theGoogleStyleEngineSendsJsonAndPlaysTheDecodedAudio() throws Exception {
        server = startServer(tmp.getRoot(), 0);
        String key = "g".repeat(39);
        // Voice bits: woman's voice 6 (bit 9).
        CachingTtsEngine engine = new CachingTtsEngine(0x100 | (1 << 9), 0, activity, "-\n" + key + ",0");
        engine.setStopCallback(null);
        engine.setLanguage(Locale.ENGLISH);
        engine.setSpeechRate(1.25f);
        engine.speak("Say \"cheese\" please.", TextToSpeech.QUEUE_FLUSH, null, "0");
        waitFor(() -> isWave(playedAudio(engine)));
        // Each double quote is replaced by one space, which is why two spaces surround "cheese".
        assertEquals("Say  cheese  please.", server.lastGoogleText);
        assertEquals(key, server.lastKey);
        assertTrue(server.lastBody, server.lastBody.contains("\"languageCode\":\"en-US\"") && server.lastBody.contains("\"name\":\"en-US-Standard-B\"")
                && server.lastBody.contains("\"ssmlGender\":\"FEMALE\"") && server.lastBody.contains("\"speakingRate\":1.25"));
        // Unlike the Azure-style count, which covers only the prosody element, this count is the
        // length of the whole JSON body sent.
        assertEquals(server.lastBody.length(), engine.getCharCount());
    }

    @Test
    public void aCloudVoiceSwitchedToTurkishSaysItHasNoVoiceForIt() throws Exception {
        // as the voice settings do when the reading language is Turkish
        CloudTtsEngine engine = cloudEngine(activity, 0x1000 | 0x10000, "koreacentral," + "k".repeat(84) + ",0");
        // Speaking is not needed; the change alone makes the engine post its dialog.
        engine.changeEngineLanguage(AppUtils.turkishLocale);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected message fills the template's {0} with the language's own name and {1} with
        // the label for the same voice bits the engine was built with.
        String shown = activity.getString(StringIds.novoice).replace("{0}", "T\u00fcrk\u00e7e").replace("{1}", CloudTtsEngine.voiceLabelFor(activity, 0x10000));
        assertTrue(dialogText(), dialogText().contains(shown));
    }
}
