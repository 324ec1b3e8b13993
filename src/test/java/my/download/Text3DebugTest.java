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
        File home = tmp.newFolder("home");
        MainScreenTest.write(new File(home, "a.txt"), "nothing here\nthe quick brown fox\n");
        MainScreenTest.write(new File(home, "b.txt"), "other words\n");
        MainScreenTest.prefs().edit().putString("homedir", home.getPath()).putString("searchfolder", home.getPath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(2);
        MainScreenTest.waitFor(() -> MainActivity.searchFragment != null && main.findViewById(ViewIds.searchtext) != null);
        MainScreenTest.idle();
        ((android.widget.Spinner) main.findViewById(ViewIds.condition)).setSelection(1);
        MainScreenTest.idle();
        ((android.widget.EditText) main.findViewById(ViewIds.searchtext)).setText("brown");
        main.findViewById(ViewIds.research).performClick();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(10); }
        System.out.println("TEXTS " + MainScreenTest.texts(MainActivity.searchFragment.getView()) + " flags=" + Integer.toHexString(MainActivity.searchFlags));
    }
}
