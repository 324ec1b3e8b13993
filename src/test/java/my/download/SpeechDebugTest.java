package my.download;

import static my.download.SpeechTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SpeechDebugTest {
    @Test
    public void debug() throws Exception {
        reset();
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TtsService.class);
        i.putExtra("class", TextViewActivity.class);
        ServiceController<TtsService> c = Robolectric.buildService(TtsService.class, i).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        System.out.println("NOTI " + n + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " actions=" + n.actions.length + " inst=" + TtsService.instance);
        TtsService.pauseTts();
        System.out.println("STOPPED " + shadowOf(c.get()).isStoppedBySelf() + " inst=" + TtsService.instance);
    }
}
