/*
 * Supplies icon bitmaps in two ways: tinted or filtered variants that are built on first request
 * and then kept in static fields, and plain drawable decodes that produce a new bitmap on every
 * call. Each cached getter checks its own field for null. Only when the field is null does it ask
 * ResourceBitmaps for the base icon and pass it, with an opaque ARGB colour, to
 * ResourceBitmaps.createTintedCopy. Later calls return the same Bitmap object. The greyscale and
 * mirrored variants instead draw the fast-skip icon through a zero-saturation colour filter into a
 * new bitmap of the same size and config. Nothing here clears a field, so each cached bitmap lives
 * as long as the class stays loaded.
 */
package my.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Lazily created tinted icon bitmaps and drawable decoders.
 */
public abstract class IconBitmapCache {
	/**
	 * One static slot per variant, where null means not built yet. Every caller receives the same
	 * shared instance, so a caller that draws on or recycles a returned bitmap changes what all
	 * later callers get.
	 */
	static Bitmap blueZipCache, blueImageCache, blueTextCache, bluePdfCache, blueEpubCache, blueUnknownCache;
	/**
	 * checkmarkCache holds a plain decode with no tint. greyscaleCache and mirroredCache hold
	 * filtered redraws of the fast-skip icon rather than tinted copies.
	 */
	static Bitmap greenUnknownCache, redUnknownCache, orangeNewFileCache, checkmarkCache, greyscaleCache, mirroredCache;
	static Bitmap greyWordCache, redWordCache, greenWordCache, greyLockCache;
	/**
	 * The folder-type slots here and on the next line are only ever filled with the grey tint.
	 */
	static Bitmap greyZipFolderCache, greyImageFolderCache, greyTextFolderCache, greyPdfFolderCache, greyEpubFolderCache;
	static Bitmap greyFoldersCache, greyOfficeFolderCache;
	static Bitmap greyFolderCache, greenFolderCache, redFolderCache, blueFolderCache;
	static Bitmap greyZipCache, greyImageCache, greyTextCache, greyPdfCache, greyEpubCache, greyUnknownCache;
	static Bitmap redZipCache, redImageCache, redTextCache, redPdfCache, redEpubCache;
	static Bitmap greenZipCache, greenTextCache, greenPdfCache, greenEpubCache;

	/**
	 * The first call does both the base lookup through ResourceBitmaps.getWordIcon and the tint.
	 * Every later call skips both and returns the stored bitmap. The same 0xFF004D00 value is used
	 * for every green variant in this class.
	 */
	public static Bitmap getGreenWordIcon(Context context) {
		if (greenWordCache == null)
			greenWordCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getWordIcon(context));
		return greenWordCache;
	}

	/**
	 * 0xFF4D0000 is the colour shared by every red variant. Its leading FF byte makes the tint
	 * fully opaque.
	 */
	public static Bitmap getRedWordIcon(Context context) {
		if (redWordCache == null)
			redWordCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getWordIcon(context));
		return redWordCache;
	}

	/**
	 * 0xFF4D4D4D is the colour shared by every grey variant, including the folder, lock and word
	 * icons.
	 */
	public static Bitmap getGreyPdfIcon(Context context) {
		if (greyPdfCache == null)
			greyPdfCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getPdfIcon(context));
		return greyPdfCache;
	}

	/**
	 * 0xFF002B4D is the colour shared by every blue variant.
	 */
	public static Bitmap getBluePdfIcon(Context context) {
		if (bluePdfCache == null)
			bluePdfCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getPdfIcon(context));
		return bluePdfCache;
	}

	public static Bitmap getGreenPdfIcon(Context context) {
		if (greenPdfCache == null)
			greenPdfCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getPdfIcon(context));
		return greenPdfCache;
	}

	public static Bitmap getRedPdfIcon(Context context) {
		if (redPdfCache == null)
			redPdfCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getPdfIcon(context));
		return redPdfCache;
	}

	/**
	 * Uncached: each call decodes the drawable again, so each caller owns a separate bitmap and
	 * pays the decode cost on every call. It takes Resources rather than Context, unlike the
	 * cached getters.
	 */
	static Bitmap getShareIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.shareicon_black);
	}

	static Bitmap getSlideshowPressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.slideshow_press);
	}

	public static Bitmap getGreyTextIcon(Context context) {
		if (greyTextCache == null)
			greyTextCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getTextIcon(context));
		return greyTextCache;
	}

	public static Bitmap getBlueTextIcon(Context context) {
		if (blueTextCache == null)
			blueTextCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getTextIcon(context));
		return blueTextCache;
	}

	public static Bitmap getGreenTextIcon(Context context) {
		if (greenTextCache == null)
			greenTextCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getTextIcon(context));
		return greenTextCache;
	}

	public static Bitmap getRedTextIcon(Context context) {
		if (redTextCache == null)
			redTextCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getTextIcon(context));
		return redTextCache;
	}

	/**
	 * Uncached, like the other Resources-taking decoders. A second call returns a different Bitmap
	 * object than the first.
	 */
	static Bitmap getTextSearchPressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.textsearch_press);
	}

	static Bitmap getTtsPressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.tts_press);
	}

	public static Bitmap getGreyUnknownIcon(Context context) {
		if (greyUnknownCache == null)
			greyUnknownCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getUnknownIcon(context));
		return greyUnknownCache;
	}

	public static Bitmap getBlueUnknownIcon(Context context) {
		if (blueUnknownCache == null)
			blueUnknownCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getUnknownIcon(context));
		return blueUnknownCache;
	}

	public static Bitmap getGreenUnknownIcon(Context context) {
		if (greenUnknownCache == null)
			greenUnknownCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getUnknownIcon(context));
		return greenUnknownCache;
	}

	public static Bitmap getRedUnknownIcon(Context context) {
		if (redUnknownCache == null)
			redUnknownCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getUnknownIcon(context));
		return redUnknownCache;
	}

	public static Bitmap getGreyZipIcon(Context context) {
		if (greyZipCache == null)
			greyZipCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getZipIcon(context));
		return greyZipCache;
	}

	public static Bitmap getBlueZipIcon(Context context) {
		if (blueZipCache == null)
			blueZipCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getZipIcon(context));
		return blueZipCache;
	}

	public static Bitmap getGreenZipIcon(Context context) {
		if (greenZipCache == null)
			greenZipCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getZipIcon(context));
		return greenZipCache;
	}

	public static Bitmap getRedZipIcon(Context context) {
		if (redZipCache == null)
			redZipCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getZipIcon(context));
		return redZipCache;
	}

	/**
	 * Grey-only folder variant. The base bitmap comes from ResourceBitmaps.getEpubFolderIcon and
	 * is tinted once, then reused.
	 */
	static Bitmap getGreyEpubFolderIcon(Context context) {
		if (greyEpubFolderCache == null)
			greyEpubFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getEpubFolderIcon(context));
		return greyEpubFolderCache;
	}

	static Bitmap getGreyImageFolderIcon(Context context) {
		if (greyImageFolderCache == null)
			greyImageFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getImageFolderIcon(context));
		return greyImageFolderCache;
	}

	static Bitmap getGreyPdfFolderIcon(Context context) {
		if (greyPdfFolderCache == null)
			greyPdfFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getPdfFolderIcon(context));
		return greyPdfFolderCache;
	}

	static Bitmap getGreyTextFolderIcon(Context context) {
		if (greyTextFolderCache == null)
			greyTextFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getTextFolderIcon(context));
		return greyTextFolderCache;
	}

	static Bitmap getArrowsPressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.arrows_press);
	}

	static Bitmap getGreyZipFolderIcon(Context context) {
		if (greyZipFolderCache == null)
			greyZipFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getZipFolderIcon(context));
		return greyZipFolderCache;
	}

	static Bitmap getBookmarkMenuIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.bookmark_menu_black);
	}

	static Bitmap getGreyFoldersIcon(Context context) {
		if (greyFoldersCache == null)
			greyFoldersCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getFoldersIcon(context));
		return greyFoldersCache;
	}

	static Bitmap getEncodingIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.encoding_black);
	}

	static Bitmap getGreyOfficeFolderIcon(Context context) {
		if (greyOfficeFolderCache == null)
			greyOfficeFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getOfficeFolderIcon(context));
		return greyOfficeFolderCache;
	}

	/**
	 * Cached like the tinted icons but drawn untinted. If decodeResource returns null, the field
	 * stays null and the next call tries the decode again.
	 */
	static Bitmap getCheckmarkIcon(Context context) {
		if (checkmarkCache == null) {
			checkmarkCache = BitmapFactory.decodeResource(context.getResources(), DrawableIds.checkmark_40_black);
		}
		return checkmarkCache;
	}

	static Bitmap getColorIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.color_black);
	}

	static Bitmap getEditPressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.edit_press);
	}

	public static Bitmap getGreyEpubIcon(Context context) {
		if (greyEpubCache == null)
			greyEpubCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getEpubIcon(context));
		return greyEpubCache;
	}

	public static Bitmap getBlueEpubIcon(Context context) {
		if (blueEpubCache == null)
			blueEpubCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getEpubIcon(context));
		return blueEpubCache;
	}

	public static Bitmap getGreenEpubIcon(Context context) {
		if (greenEpubCache == null)
			greenEpubCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getEpubIcon(context));
		return greenEpubCache;
	}

	public static Bitmap getRedEpubIcon(Context context) {
		if (redEpubCache == null)
			redEpubCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getEpubIcon(context));
		return redEpubCache;
	}

	/**
	 * Differs from ResourceBitmaps.getEpubIcon(context), which the tinted epub getters use. This
	 * overload decodes epub_black directly and stores nothing.
	 */
	static Bitmap getEpubIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.epub_black);
	}

	/**
	 * Builds a desaturated copy of the fast-skip icon once and keeps it for later calls.
	 */
	static Bitmap getGreyscaleIcon(Context context) {
		if (greyscaleCache == null) {
			Bitmap orig = ResourceBitmaps.getFastSkipIcon(context);
			// The new bitmap starts blank with the source's width, height and config, so the draw
			// below fills it pixel for pixel.
			greyscaleCache = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), orig.getConfig());
			Canvas c = new Canvas(greyscaleCache);
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns each pixel into its grey level while leaving alpha alone, so
			// transparent areas stay transparent.
			cm.setSaturation(0);
			Paint p = new Paint();
			p.setColorFilter(new ColorMatrixColorFilter(cm));
			// An identity Matrix draws the source at the origin with no scaling, matching the
			// same-sized target.
			c.drawBitmap(orig, new Matrix(), p);
		}
		return greyscaleCache;
	}

	/**
	 * Produces a left-right flipped and desaturated copy of the same fast-skip icon, built once
	 * and then reused.
	 */
	static Bitmap getMirroredIcon(Context context) {
		if (mirroredCache == null) {
			Matrix matrix = new Matrix();
			Bitmap orig = ResourceBitmaps.getFastSkipIcon(context);
			// Scaling x by -1 about the centre flips the image horizontally in place. For a
			// 48-pixel-wide icon the pivot is 24, so a point at x maps to 48 - x, and the left
			// edge lands on the right edge.
			matrix.preScale(-1, 1,
					orig.getWidth() / 2,
					orig.getHeight() / 2);
			mirroredCache = Bitmap.createBitmap(orig.getWidth(), orig.getHeight(), orig.getConfig());
			Canvas c = new Canvas(mirroredCache);
			ColorMatrix cm = new ColorMatrix();
			// The same zero-saturation filter as getGreyscaleIcon is applied, so this variant is
			// grey as well as mirrored.
			cm.setSaturation(0);
			Paint p = new Paint();
			p.setColorFilter(new ColorMatrixColorFilter(cm));
			c.drawBitmap(orig, matrix, p);
		}
		return mirroredCache;
	}

	public static Bitmap getGreyFolderIcon(Context context) {
		if (greyFolderCache == null)
			greyFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getFolderIcon(context));
		return greyFolderCache;
	}

	public static Bitmap getBlueFolderIcon(Context context) {
		if (blueFolderCache == null)
			blueFolderCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getFolderIcon(context));
		return blueFolderCache;
	}

	public static Bitmap getGreenFolderIcon(Context context) {
		if (greenFolderCache == null)
			greenFolderCache = ResourceBitmaps.createTintedCopy(0xFF004D00, ResourceBitmaps.getFolderIcon(context));
		return greenFolderCache;
	}

	public static Bitmap getRedFolderIcon(Context context) {
		if (redFolderCache == null)
			redFolderCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getFolderIcon(context));
		return redFolderCache;
	}

	static Bitmap getSetupIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.setup_black);
	}

	static Bitmap getHelpIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.help_black);
	}

	public static Bitmap getGreyImageIcon(Context context) {
		if (greyImageCache == null)
			greyImageCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getImageIcon(context));
		return greyImageCache;
	}

	public static Bitmap getBlueImageIcon(Context context) {
		if (blueImageCache == null)
			blueImageCache = ResourceBitmaps.createTintedCopy(0xFF002B4D, ResourceBitmaps.getImageIcon(context));
		return blueImageCache;
	}

	public static Bitmap getRedImageIcon(Context context) {
		if (redImageCache == null)
			redImageCache = ResourceBitmaps.createTintedCopy(0xFF4D0000, ResourceBitmaps.getImageIcon(context));
		return redImageCache;
	}

	/**
	 * The lock icon only has a grey variant. It is built from ResourceBitmaps.getLockIcon on the
	 * first call.
	 */
	static Bitmap getGreyLockIcon(Context context) {
		if (greyLockCache == null)
			greyLockCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getLockIcon(context));
		return greyLockCache;
	}

	static Bitmap getMenu2PressIcon(Resources resources) {
		return BitmapFactory.decodeResource(resources, DrawableIds.menu2_press);
	}

	/**
	 * 0xFF664100 is used only here. It is the one orange tint in the class.
	 */
	static Bitmap getOrangeNewFileIcon(Context context) {
		if (orangeNewFileCache == null)
			orangeNewFileCache = ResourceBitmaps.createTintedCopy(0xFF664100, ResourceBitmaps.getNewFileIcon(context));
		return orangeNewFileCache;
	}

	public static Bitmap getGreyWordIcon(Context context) {
		if (greyWordCache == null)
			greyWordCache = ResourceBitmaps.createTintedCopy(0xFF4D4D4D, ResourceBitmaps.getWordIcon(context));
		return greyWordCache;
	}
}
