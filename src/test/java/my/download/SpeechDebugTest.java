package my.download;

import static my.download.SpeechTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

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
        TextViewActivity reader = Robolectric.buildActivity(TextViewActivity.class, started).setup().get();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        ReaderView v = reader.textView;
        System.out.println("DBG hasImage=" + ReflectionHelpers.getField(v, "hasImage") + " columnWidth=" + ReflectionHelpers.getField(v, "columnWidth") + " err=" + v.errorState
          + " isBook=" + reader.isBook + " bookMode=" + reader.bookMode + " lines=" + v.textSource.getLineCount() + " vw=" + ReflectionHelpers.getField(v, "viewWidth") + " loadState=" + v.loadState + " idx=" + v.pageLayout.getIndexCount() + " lpp=" + v.linesPerPage);
    }
}
