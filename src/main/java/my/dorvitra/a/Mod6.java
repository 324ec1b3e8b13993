/*
 * Decodes an image file through native code into a Bitmap and fills a PageSource.ImageItem with
 * the result. init must run first: it records the image type, encodes the path as UTF-8 bytes and
 * asks native code for the width and height. For type 30 it uses a separate native call that also
 * returns a handle, kept in gifInfo. readImg then builds an option mask from sample, imageType and
 * static MainActivity settings. It decodes through the native method that matches the type and
 * copies the returned status and parameters into the item.
 */
package my.dorvitra.a;

import android.graphics.Bitmap;

import java.nio.charset.Charset;

import my.download.MainActivity;
import my.download.BitmapUtils;
import my.download.PageSource;

public class Mod6 {
    /**
     * These bits are ORed together into the opt value passed to the native decoders.
     */
    public static final int OPT_AUTOCROP = 1;
    public static final int OPT_DISABLE_ROTATE = 2;
    public static final int OPT_SIZE_2 = 4;
    public static final int OPT_SIZE_4 = 8;
    public static final int OPT_SIZE_8 = 16;
    public static final int OPT_CONF_PNG = 32;

    public static final int OPT_PART_LEFT = 1024;
    public static final int OPT_PART_RIGHT = 2048;
    public static final int OPT_PART_OVERLAP = 4096;
    public static final int OPT_OVERLAP_MARK = 8192;
    public static final int OPT_SHARPEN = 262144;
    public static final int OPT_GAMMA = 524288;

    static {
        System.loadLibrary("dorvitra_mod6");
    }

    // Allocates the output bitmap for the given size and image type.
    public static Bitmap f(int width, int height, int imageType) {
        // Types 30 and 20 both use createBitmap, with a different boolean argument; every other
        // type falls through to createDefaultBitmap.
        if (imageType == 30)
            return BitmapUtils.createBitmap(width, height, false);
        else if (imageType == 20)
            return BitmapUtils.createBitmap(width, height, true);
        return BitmapUtils.createDefaultBitmap(width, height, 1);
    }
    public Bitmap.Config config;
    public int width;
    public int height;
    public int flags;
    public int imageType;
    public int orientation;
    public int sample;
    final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Holds the path as UTF-8 bytes, set by init; the byte-array native calls e and a take it
     * together with its length.
     */
    byte[] _file;

    public void init(String file, int imageType) {
        this.imageType = imageType;
        _file = file.getBytes(UTF8);

        // Native code writes the width into slot 0 and the height into slot 1; slot 2 is not read
        // here.
        int[] res = new int[3];

        if (this.imageType == 30) {
            long[] res2 = new long[1];
            d(file, res, res2);
            gifInfo = res2[0];
        } else
            e(_file, _file.length, res);

        width = res[0];
        height = res[1];

    }

    /**
     * Native handle filled by d in init for type 30; readImg passes it to b once and then zeroes
     * it.
     */
    private long gifInfo;
    private native void e(byte[] file, int length, int[] res);
    private native long c(String file);
    private native void d(String file, int[] res, long[] res2);
    private native Bitmap a(byte[] file, int length, int opt, int textLeft, int textTop, int[] res);
    private native Bitmap b(long gifInfo, int opt, int textLeft, int textTop, int[] res);

    public boolean readImg(int formatHint, PageSource.ImageItem item) {
        Bitmap bitmap;
        int opt = 0;

        if (imageType == 20 || imageType == 50)
            opt |= OPT_CONF_PNG;

        // Only one size bit is set, checking the largest threshold first: sample 5 gives
        // OPT_SIZE_4, and a sample below 2 sets none.
        if (sample >= 8)
            opt |= OPT_SIZE_8;
        else if (sample >= 4)
            opt |= OPT_SIZE_4;
        else if (sample >= 2)
            opt |= OPT_SIZE_2;

        // Rotation is disabled unless the PNG config bit was set or viewFlags bit 0x40 is on.
        if ((opt & OPT_CONF_PNG) == 0 && (MainActivity.viewFlags & 0x40) == 0)
            opt |= OPT_DISABLE_ROTATE;

        // The high byte of invertMode adds a filter too. For example, 0x0605 sets OPT_SHARPEN here
        // and OPT_GAMMA below.
        if ((MainActivity.extraFlags & 0x400000) != 0) {
            int rot = (MainActivity.invertMode >> 8) & 0xff;
            if (rot == 5)
                opt |= OPT_GAMMA;
            else if (rot == 6)
                opt |= OPT_SHARPEN;
        }

        // The low byte is applied whatever extraFlags holds, and this rot is read again below to
        // mark item.params[6].
        int rot = MainActivity.invertMode & 0xff;
        if (rot == 5)
            opt |= OPT_GAMMA;
        else if (rot == 6)
            opt |= OPT_SHARPEN;

        // Autocrop needs the cropMode low byte to be zero, recentFileFlags bit 0x2000000 set and
        // viewFlags bit 0x20 clear. Bit 1 of formatHint wins over bit 2, so hint 3 selects
        // OPT_PART_LEFT.
        if ((MainActivity.cropMode & 0xff) == 0 && (MainActivity.recentFileFlags & 0x2000000) != 0
                && (MainActivity.viewFlags & 0x20) == 0) {
            opt |= OPT_AUTOCROP;
            if ((formatHint & 1) != 0)
                opt |= OPT_PART_LEFT;
            else if ((formatHint & 2) != 0)
                opt |= OPT_PART_RIGHT;
        }

        // Slot 0 becomes flags, slot 1 becomes orientation, and slots 2 to 7 are copied into
        // item.params[0..5].
        int[] res = new int[8];
        if (imageType == 30) {
            bitmap = b(gifInfo, opt, 0, 0, res);
            // The handle is cleared after one use, so a second readImg on a type 30 image passes 0
            // to b.
            gifInfo = 0;
        } else
            bitmap = a(_file, _file.length, opt, 0, 0, res);

        flags = res[0];
        orientation = res[1];

        // item.params must hold at least seven entries, because index 6 is set below.
        System.arraycopy(res, 2, item.params, 0, 6);

        item.width = width;
        item.height = height;

        if (bitmap != null) {
            // The previous bitmap is recycled before the new one replaces it.
            if (item.bitmap != null)
                BitmapUtils.recycleBitmap(item.bitmap, 0x63);
            item.bitmap = bitmap;

            // Bit 0x10 marks a successful decode. Bit 0x40 follows only the low-byte filter, not
            // the high byte. Bit 0x20 repeats the autocrop test used above.
            item.params[6] |= 0x10;

            if (rot == 5)
                item.params[6] |= 0x40;
            else if (rot == 6)
                item.params[6] |= 0x40;

            if ((MainActivity.cropMode & 0xff) == 0 && (MainActivity.recentFileFlags & 0x2000000) != 0 &&
                    (MainActivity.viewFlags & 0x20) == 0)
                item.params[6] |= 0x20;
        } else if (imageType == 50)
            item.params[6] |= 0x80;

        return bitmap != null;
    }
}
