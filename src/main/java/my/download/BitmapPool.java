/*
 * Reuses bitmaps through a shared static list of soft references. recycle adds a bitmap, and the
 * constructor takes a bitmap of the same size from the list before it allocates a new RGB_565 one.
 * It then wraps the bitmap in a Canvas.
 */
package my.download;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BitmapPool
{
	int quality;
	Bitmap bitmap;
	Canvas canvas;
	boolean inUse;
	private static List pool = Collections.synchronizedList(new ArrayList());

	/**
	 * Scans while holding the list's lock and drops entries the garbage collector has cleared. It
	 * removes and returns the first bitmap whose width and height both match, or null if none
	 * does.
	 */
	private static Bitmap takeFromPool(int width, int height)
	{
		synchronized (pool)
		{
			Iterator it = pool.iterator();
			while (it.hasNext())
			{
				SoftReference ref = (SoftReference)it.next();
				Bitmap bmp = (Bitmap)ref.get();
				if (bmp != null)
				{
					if (bmp.getWidth() == width && bmp.getHeight() == height)
					{
						it.remove();
						return bmp;
					}
				}
				else
				{
					it.remove();
				}
			}
		}
		return null;
	}

	static void recycle(Bitmap bitmap)
	{
		if (bitmap != null)
			pool.add(new SoftReference(bitmap));
	}

	void markFree()
	{
		inUse = false;
	}

	BitmapPool(int w, int h, int quality)
	{
		this.quality = quality;
		bitmap = takeFromPool(w, h);
		if (bitmap == null)
		{
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		}
		canvas = new Canvas(bitmap);
	}
}
