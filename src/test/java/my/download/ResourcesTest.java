/*
 * Checks, under Robolectric, that each hand-kept id table (StringIds, ViewIds, StyleIds and the
 * others) holds the same value as the generated R class for one entry of each resource kind. It
 * also checks that a layout inflates and that a table id resolves to the same text as its R id.
 */
package my.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt makes carry the ids that the code's value tables give. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void tablesMatchGeneratedIds() {
        // Only one entry per table is compared, so other entries of the same table are not covered
        // here.
        assertEquals(StringIds.accessmode, R.string.accessmode);
        assertEquals(ViewIds.curlview, R.id.curlview);
        assertEquals(StyleIds.mygeulga_Theme_NoTitleBar, R.style.mygeulga_Theme_NoTitleBar);
        assertEquals(XmlRes.shareimage, R.xml.shareimage);
        assertEquals(LauncherIcons.ic_launcher, R.mipmap.ic_launcher);
        assertEquals(ColorResources.warn_text, R.color.warn_text);
        assertEquals(DimenResources.padding_max, R.dimen.padding_max);
        assertEquals(DrawableIds.ad_bg, R.drawable.ad_bg);
        assertEquals(AttrIds.fab_addButtonColorNormal, R.attr.fab_addButtonColorNormal);
        assertEquals(ResourceIds.adValues, R.array.adValues);
        assertEquals(TransitionRes.flip, R.raw.flip);
        assertEquals(LayoutSizes.sSize, R.integer.sSize);
    }

    @Test
    public void layoutInflatesAndStringsResolve() {
        Application app = RuntimeEnvironment.getApplication();
        // With a null parent, inflate returns the layout's root view itself.
        View v = LayoutInflater.from(app).inflate(R.layout.launcher, null);
        assertNotNull(v);
        // The table's id goes through getResources().getString and R's id goes through getString;
        // both must give the same text.
        assertEquals(app.getString(R.string.app_name), app.getResources().getString(StringIds.app_name));
    }
}
