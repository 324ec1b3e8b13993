package my.download;

import static my.download.SpeechTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeechDebugTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test
    public void debug() throws Exception {
        reset();
        File f = story(tmp.getRoot(), "s.txt", 50);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        main.openFileEntry(f, null, false, 0, 0, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("STARTED " + started);
        TextViewActivity reader = Robolectric.buildActivity(TextViewActivity.class, started).setup().get();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("TV " + reader.textView + " finishing=" + reader.isFinishing());
        if (reader.textView != null) System.out.println("IDX " + reader.textView.pageLayout + " lpp=" + reader.textView.linesPerPage + " w=" + reader.textView.getWidth()+ " h=" + reader.textView.getHeight() + " src=" + reader.textView.textSource + " err=" + reader.textView.errorState);
        if (reader.textView != null && reader.textView.pageLayout != null) System.out.println("COUNT " + reader.textView.pageLayout.getIndexCount());
        for (ShadowLog.LogItem li : ShadowLog.getLogs()) if (li.throwable != null || li.type >= 5) System.out.println("LOG " + li);
    }
}
