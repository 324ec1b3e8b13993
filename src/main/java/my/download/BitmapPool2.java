/*
 * Keeps mutable bitmaps behind soft references so that their memory can be reused. recycle adds a
 * bitmap, and obtain scans for one whose allocation holds w*h*4 bytes, removes it from the set and
 * reconfigures it to ARGB_8888 at the requested size. Entries whose bitmap has been collected are
 * dropped during the scan.
 */
package my.download;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BitmapPool2 {

    static Set pool= Collections.synchronizedSet(new HashSet());

    public static Bitmap obtain(int w, int h) {
        synchronized (pool) {
            Iterator<SoftReference<Bitmap>> it = pool.iterator();
            while (it.hasNext()) {
                Bitmap candidate = it.next().get();
                if ((candidate != null)) {
                    // Example: a 100x50 request needs 20000 bytes, so any larger allocation is
                    // taken and reconfigured down; a failed reconfigure returns null and the
                    // bitmap stays out of the pool.
                    if(w * h * 4 <= candidate.getAllocationByteCount()) {
                        it.remove();
                        try {
                            if (candidate.getWidth() != w || candidate.getHeight() != h)
                                candidate.reconfigure(w, h, Bitmap.Config.ARGB_8888);
                            return candidate;
                        }catch(Exception e){
                            return null;
                        }
                    }
                }
                else it.remove();
            }
            return null;
        }
    }

    static void recycle(Bitmap b) {
        if (b==null || !b.isMutable()) return;
        synchronized (pool) {
            pool.add(new SoftReference<>(b));
        }
    }

}
