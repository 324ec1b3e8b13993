package my.download;

import static my.download.SpeechTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechDebugTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test
    public void debug() throws Exception {
        reset();
        TextViewActivity reader = openFromMain(story(tmp.getRoot(), "s.txt", 50));
        TtsSettingsController d = openSpeechDialog(reader, true);
        System.out.println("DBG langs=" + reader.textView.pageList + " engine=" + ReaderView.ttsEngine + " start=" + d.startSpinner.getSelectedItem() + " info=" + MainActivity.speechInfo);
        d.actionView.performClick();
        waitFor(() -> deviceSpeechCount() > 0);
        System.out.println("DBG after start ttsMode=" + reader.ttsMode + " paused=" + reader.ttsPaused + " spoken=" + deviceSpeechCount() + " page=" + reader.textView.getCurrentPage() + " list=" + shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
        android.content.Intent ringing = new android.content.Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        ringing.putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_RINGING);
        new IncomingCallReceiver().onReceive(reader, ringing);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("DBG after ring ttsMode=" + reader.ttsMode + " paused=" + reader.ttsPaused + " inst=" + (TextViewActivity.instance == reader) + " cause=" + TtsSettingsController.pauseCause);
    }
}
