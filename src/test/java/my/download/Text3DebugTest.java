package my.download;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Text3DebugTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Test
    public void debug() throws Exception {
        StorageTestSupport.grantAllFilesAccess();
        StorageTestSupport.pastFirstRun();
        TextReaderJobsTest t = new TextReaderJobsTest();
        t.tmp = tmp;
        File f = t.book("utf8.txt", "UTF-8", 200);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openFileEntry(f, null, false, 0, 0, null);
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("STARTED " + started + " " + started.getExtras());
        TextViewActivity r = Robolectric.buildActivity(TextViewActivity.class, started).setup().get();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("TV " + r.textView);
        if (r.textView != null) {
            System.out.println("src " + r.textView.textSource + " layout " + r.textView.pageLayout + " lpp " + r.textView.linesPerPage + " w " + r.textView.getWidth() + " h " + r.textView.getHeight() + " loadState " + r.textView.loadState);
            if (r.textView.pageLayout != null) System.out.println("count " + r.textView.pageLayout.getIndexCount());
        }
        ReaderView tv = r.textView;
        tv.setView(3);
        System.out.println("SET page=" + tv.getCurrentPage() + " cs=" + tv.charStart + " pi=" + tv.pageIndex + " info=" + r.textView.getLastInfo());
        System.out.println("SAVED " + r.saveHistory());
        System.out.println("HIST " + MainActivity.findHistoryEntry(f.getPath(), null));
        r.finish();
        main.openFileEntry(f, null, false, 0, 0, null);
        Intent again = shadowOf(main).getNextStartedActivity();
        System.out.println("AGAIN " + again.getExtras());
        TextViewActivity r2 = Robolectric.buildActivity(TextViewActivity.class, again).setup().get();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); }
        System.out.println("R2 page=" + r2.textView.getCurrentPage() + " cs=" + r2.textView.charStart + " pi=" + r2.textView.pageIndex + " ls=" + r2.textView.loadState);
    }
    static void click(android.view.View v) {
        if (v instanceof android.widget.TextView && "Send".equals(((android.widget.TextView) v).getText().toString())) { ((android.view.View) v.getParent()).performClick(); v.performClick(); return; }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) click(((android.view.ViewGroup) v).getChildAt(i));
    }
    static void dump(android.view.View v, String ind) {
        String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + s);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
}
