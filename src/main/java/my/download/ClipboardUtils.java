/*
 * Builds themed pressed-state drawables for the plus and minus icons, and copies text to the
 * system clipboard. Each icon builder decodes its own resource bitmap, fetches the shared press
 * bitmap, and hands both to buildDrawable. buildDrawable reads MainActivity.themeFlags to choose
 * whether to tint. It then combines the results through AppUtils.createPressedStateDrawable. The
 * press bitmap is decoded once and kept in a static field for later calls.
 */
package my.download;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public abstract class ClipboardUtils {
	/**
	 * Replaces the primary clip with text as a plain-text clip, labelled with the app's package
	 * name.
	 */
	static void copyToClipboard(Context context,String text){
		 ClipboardManager clipboard = (ClipboardManager) 
	        context.getSystemService(Context.CLIPBOARD_SERVICE);
		 ClipData clip = ClipData.newPlainText(context.getPackageName(), text);
	    // Set the clipboard's primary clip.
	    clipboard.setPrimaryClip(clip);
	}
	/**
	 * When bits 8-15 of themeFlags equal 1 (for example 0x0102), the bitmaps are used untinted.
	 * Otherwise the low byte picks an ARGB pair: the background for normal and the foreground for pressed.
	 */
	static Drawable buildDrawable(Resources res, Bitmap normal, Bitmap pressed){
		BitmapDrawable normalDrawable,pressedDrawable ;
		// Masking with 0xff00 ignores the low byte, so 0x0100 and 0x01ff both stay untinted while
		// 0x0201 is tinted.
		if((MainActivity.themeFlags & 0xff00) == 256)
		{
			normalDrawable = new BitmapDrawable(res,normal);
			pressedDrawable = new BitmapDrawable(res,pressed);		
		}
		else{
			int color = 0,fore = 0;
			// Only the low byte is read here; 0 and any value above 6 fall to the default pair,
			// whose channels are all equal.
			switch((MainActivity.themeFlags & 0xff)){
			case 1: color = 0xff2e6b99;fore = 0xff73b4e5;break;
			case 2: color = 0xff993d43;fore = 0xffe5737a;break;
			case 3: color = 0xff998370;fore = 0xffe5c4a8;break;
			case 4: color = 0xff6e9899;fore = 0xffa5e4e5;break;
			case 5: color = 0xff99967a;fore = 0xffe5e1b8;break;
			case 6: color = 0xff996e86;fore = 0xffe5a5c9;break;
			default: color = 0xff828282;fore = 0xffe5e5e5;
			}
			normal = ResourceBitmaps.tintBitmap(color,normal);
			pressed = ResourceBitmaps.tintBitmap(fore,pressed);
			normalDrawable = new BitmapDrawable(res,normal);
			pressedDrawable = new BitmapDrawable(res,pressed);
		}
		// normal is the normal state and pressed the pressed state.
		return AppUtils.createPressedStateDrawable(normalDrawable, pressedDrawable);

	}
    /**
     * Filled on first use by getPressBitmap and shared as the pressed image by all four icon
     * builders.
     */
    static Bitmap cachedPress;

    /**
     * Each builder decodes a fresh copy of its own icon but passes the same cached press bitmap.
     */
    static Drawable minus2Drawable(Resources res){
    	return buildDrawable(res,ResourceBitmaps.decodeMutableResource(res, R.drawable.minus2), getPressBitmap(res));
    }
    static Drawable minus3Drawable(Resources res){
    	return buildDrawable(res,ResourceBitmaps.decodeMutableResource(res,  R.drawable.minus3), getPressBitmap(res));
    }
    static Drawable plus2Drawable(Resources res){
    	return buildDrawable(res,ResourceBitmaps.decodeMutableResource(res, R.drawable.plus2), getPressBitmap(res));
    }
    static Drawable plus3Drawable(Resources res){
    	return buildDrawable(res,ResourceBitmaps.decodeMutableResource(res, R.drawable.plus3), getPressBitmap(res));
    }
    /**
     * Decodes the press resource only while cachedPress is null; later calls return that same
     * Bitmap instance.
     */
    static Bitmap getPressBitmap(Resources res){
		if(cachedPress == null)
			cachedPress = ResourceBitmaps.decodeMutableResource(res, R.drawable.press);
    	return cachedPress;
    }
}
