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
        System.out.println("BEFORE cs=" + tv.charStart + " col=" + org.robolectric.util.ReflectionHelpers.getField(tv, "columnIndex") + " anim=" + org.robolectric.util.ReflectionHelpers.getField(tv, "animating") + "/" + org.robolectric.util.ReflectionHelpers.getField(tv, "animating2") + " busy=" + org.robolectric.util.ReflectionHelpers.getField(tv, "busy") + " ask=" + MainActivity.askFlags + " page=" + tv.getCurrentPage());
        r.nextButton.performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); System.out.println("STEP " + tv.charStart + " " + tv.scrollOffset + " " + org.robolectric.util.ReflectionHelpers.getField(tv, "dragPoint") + " " + org.robolectric.util.ReflectionHelpers.getField(tv, "cornerA")+ " " + org.robolectric.util.ReflectionHelpers.getField(tv, "animating")); }
        System.out.println("AFTER cs=" + tv.charStart + " col=" + org.robolectric.util.ReflectionHelpers.getField(tv, "columnIndex") + " anim=" + org.robolectric.util.ReflectionHelpers.getField(tv, "animating") + "/" + org.robolectric.util.ReflectionHelpers.getField(tv, "animating2") + " busy=" + org.robolectric.util.ReflectionHelpers.getField(tv, "busy") + " ask=" + MainActivity.askFlags + " page=" + tv.getCurrentPage());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        if (d != null) { android.view.View v = d.getWindow().getDecorView(); click(v); 
            Intent n = shadowOf(r).getNextStartedActivity(); if (n == null) n = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            System.out.println("MAIL " + (n == null ? null : n.getExtras())); }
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
