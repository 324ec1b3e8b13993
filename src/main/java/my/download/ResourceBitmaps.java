/*
 * Caches and composes icon and background bitmaps decoded from drawable resources. Most getters
 * decode once into a static field on the first call and return that same instance afterwards.
 * Tinted and mirrored variants are derived from those cached sources without altering them.
 * Theme-aware getters delegate to IconBitmapCache when the second byte of MainActivity.themeFlags
 * equals 1; otherwise they decode a new bitmap on every call. buildBatteryIcon reads
 * MainActivity's static battery fields and stacks layers onto a freshly decoded base through
 * layerBitmaps or tintAndOverlay. The shared static decodeOptions asks for mutable results, which
 * those in-place drawing helpers need because a Canvas can only draw into a mutable bitmap.
 */
package my.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Holds only static members. Each lazily filled field starts null and, once set, keeps its bitmap
 * for as long as the class stays loaded, since nothing here resets it.
 */
public abstract class ResourceBitmaps {

	/**
	 * One options object shared by every decode that passes it. Its inMutable flag makes the
	 * decoder return bitmaps that later code may draw into.
	 */
	static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	static Bitmap fastSkipIcon;
	static Bitmap zipIcon;

	static {
		// Sets the flag once at class load. The decoding methods below still set it again right
		// before each use, so the flag is true at every decode that takes these options, whatever
		// was done to the shared object in between.
		decodeOptions.inMutable = true;
	}

	/**
	 * Decodes without options, so the cached bitmap is the decoder's default immutable one. In
	 * this class it is only read, as the source of the mirrored copy.
	 */
	static Bitmap getFastSkipIcon(Context ctx) {
		if (fastSkipIcon == null) fastSkipIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.fastskip);
		return fastSkipIcon;
	}

	public static Bitmap getZipIcon(Context ctx) {
		if (zipIcon == null) zipIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconzip);
		return zipIcon;
	}

	static Bitmap mirroredFastSkipIcon;
	static Bitmap getMirroredFastSkipIcon(Context ctx) {
		if (mirroredFastSkipIcon == null) {
			Matrix m = new Matrix();
			// A scale of -1 on x flips the image left to right. createBitmap applies the matrix
			// and shifts the result back into view, so the output keeps the source's width and
			// height.
			m.preScale(-1, 1);
			Bitmap src = getFastSkipIcon(ctx);
			// Filtering is off: a pure mirror maps each pixel onto exactly one pixel, so no
			// smoothing is involved. The source stays untouched and cached separately.
			mirroredFastSkipIcon = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, false);
		}
		return mirroredFastSkipIcon;
	}

	//--- zip ---
	static Bitmap tintedZipDark;
	/**
	 * createTintedCopy draws into a new bitmap, so zipIcon stays unchanged and the dark, light and
	 * pink variants are all derived from the one cached decode.
	 */
	public static Bitmap getTintedZipDark(Context ctx) {
		if (tintedZipDark == null) tintedZipDark = createTintedCopy(0xFFB2DEFF, getZipIcon(ctx));
		return tintedZipDark;
	}

	static Bitmap tintedZipLight;
	public static Bitmap getTintedZipLight(Context ctx) {
		if (tintedZipLight == null) tintedZipLight = createTintedCopy(0xFFB2FFB2, getZipIcon(ctx));
		return tintedZipLight;
	}

	static Bitmap tintedZipPink;
	public static Bitmap getTintedZipPink(Context ctx) {
		if (tintedZipPink == null) tintedZipPink = createTintedCopy(0xFFFFB2B2, getZipIcon(ctx));
		return tintedZipPink;
	}

	static Bitmap zipFolderIcon;
	static Bitmap getZipFolderIcon(Context ctx) {
		if (zipFolderIcon == null) zipFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_zip);
		return zipFolderIcon;
	}

	static Bitmap triangleBlueBg;
	/**
	 * Decoded with the shared mutable options and cached, so every caller receives this one
	 * bitmap, and anything drawn into it shows up for all later callers.
	 */
	static Bitmap getTriangleBlueBg(Resources r) {
		if (triangleBlueBg == null) {
			decodeOptions.inMutable = true;
			triangleBlueBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_blue, decodeOptions);
		}
		return triangleBlueBg;
	}

	static Bitmap triangleBluePressed;
	/**
	 * The white pressed shape is decoded anew for each colour rather than shared, because
	 * tintBitmap recolours it in place. Reusing one decode would leave every pressed variant in
	 * whichever colour was applied last.
	 */
	static Bitmap getTriangleBluePressed(Resources r) {
		if (triangleBluePressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			// tintBitmap keeps the decoded shape's alpha, replaces its colour with the resource
			// colour, and returns the same bitmap object it was given.
			triangleBluePressed = tintBitmap(r.getColor(ColorResources.mytransblue2), pressedBitmap);
		}
		return triangleBluePressed;
	}

	static Bitmap triangleEsprBg;
	static Bitmap getTriangleEsprBg(Resources r) {
		if (triangleEsprBg == null) {
			decodeOptions.inMutable = true;
			triangleEsprBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_espr, decodeOptions);
		}
		return triangleEsprBg;
	}

	static Bitmap triangleEsprPressed;
	static Bitmap getTriangleEsprPressed(Resources r) {
		if (triangleEsprPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			triangleEsprPressed = tintBitmap(r.getColor(ColorResources.mytransespr2), pressedBitmap);
		}
		return triangleEsprPressed;
	}

	static Bitmap trianglePinkBg;
	static Bitmap getTrianglePinkBg(Resources r) {
		if (trianglePinkBg == null) {
			decodeOptions.inMutable = true;
			trianglePinkBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_pink, decodeOptions);
		}
		return trianglePinkBg;
	}

	static Bitmap trianglePinkPressed;
	static Bitmap getTrianglePinkPressed(Resources r) {
		if (trianglePinkPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			trianglePinkPressed = tintBitmap(r.getColor(ColorResources.mytranspink2), pressedBitmap);
		}
		return trianglePinkPressed;
	}

	static Bitmap triangleMintBg;
	static Bitmap getTriangleMintBg(Resources r) {
		if (triangleMintBg == null) {
			decodeOptions.inMutable = true;
			triangleMintBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_mint, decodeOptions);
		}
		return triangleMintBg;
	}

	static Bitmap triangleMintPressed;
	static Bitmap getTriangleMintPressed(Resources r) {
		if (triangleMintPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			triangleMintPressed = tintBitmap(r.getColor(ColorResources.mytransmint2), pressedBitmap);
		}
		return triangleMintPressed;
	}

	static Bitmap triangleKarkiBg;
	static Bitmap getTriangleKarkiBg(Resources r) {
		if (triangleKarkiBg == null) {
			decodeOptions.inMutable = true;
			triangleKarkiBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_karki, decodeOptions);
		}
		return triangleKarkiBg;
	}

	static Bitmap triangleKarkiPressed;
	static Bitmap getTriangleKarkiPressed(Resources r) {
		if (triangleKarkiPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			triangleKarkiPressed = tintBitmap(r.getColor(ColorResources.mytranskarki2), pressedBitmap);
		}
		return triangleKarkiPressed;
	}

	static Bitmap triangleCandyBg;
	static Bitmap getTriangleCandyBg(Resources r) {
		if (triangleCandyBg == null) {
			decodeOptions.inMutable = true;
			triangleCandyBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_candy, decodeOptions);
		}
		return triangleCandyBg;
	}

	static Bitmap triangleCandyPressed;
	static Bitmap getTriangleCandyPressed(Resources r) {
		if (triangleCandyPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			triangleCandyPressed = tintBitmap(r.getColor(ColorResources.mytranscandy2), pressedBitmap);
		}
		return triangleCandyPressed;
	}

	static Bitmap triangleGreyBg;
	static Bitmap getTriangleGreyBg(Resources r) {
		if (triangleGreyBg == null) {
			decodeOptions.inMutable = true;
			triangleGreyBg = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_grey, decodeOptions);
		}
		return triangleGreyBg;
	}

	static Bitmap triangleGreyPressed;
	static Bitmap getTriangleGreyPressed(Resources r) {
		if (triangleGreyPressed == null) {
			decodeOptions.inMutable = true;
			Bitmap pressedBitmap = BitmapFactory.decodeResource(r, DrawableIds.trianglebg_white_press, decodeOptions);
			// Unlike the other pressed variants, this one takes its tint from
			// ColorResources.mylightgrey.
			triangleGreyPressed = tintBitmap(r.getColor(ColorResources.mylightgrey), pressedBitmap);
		}
		return triangleGreyPressed;
	}

	static Bitmap folderIcon;
	/**
	 * Shared source for the three tinted folder variants below. It is decoded without options, and
	 * those variants only read it.
	 */
	public static Bitmap getFolderIcon(Context ctx) {
		if (folderIcon == null) folderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder);
		return folderIcon;
	}

	static Bitmap tintedFolderIcon;
	public static Bitmap getTintedFolderIcon(Context ctx) {
		if (tintedFolderIcon == null) tintedFolderIcon = createTintedCopy(0xFF86A6BF, getFolderIcon(ctx));
		return tintedFolderIcon;
	}

	static Bitmap tintedFolderIcon2;
	public static Bitmap getTintedFolderIcon2(Context ctx) {
		if (tintedFolderIcon2 == null) tintedFolderIcon2 = createTintedCopy(0xFF86BF86, getFolderIcon(ctx));
		return tintedFolderIcon2;
	}

	static Bitmap tintedFolderIcon3;
	public static Bitmap getTintedFolderIcon3(Context ctx) {
		if (tintedFolderIcon3 == null) tintedFolderIcon3=createTintedCopy(0xFFBF8686, getFolderIcon(ctx));
		return tintedFolderIcon3;
	}

	static Bitmap epubFolderIcon;
	static Bitmap getEpubFolderIcon(Context ctx) {
		if (epubFolderIcon == null) epubFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_epub);
		return epubFolderIcon;
	}

	static Bitmap pdfFolderIcon;
	static Bitmap getPdfFolderIcon(Context ctx) {
		if (pdfFolderIcon == null) pdfFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_pdf);
		return pdfFolderIcon;
	}

	static Bitmap textFolderIcon;
	static Bitmap getTextFolderIcon(Context ctx) {
		if (textFolderIcon == null) textFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_txt);
		return textFolderIcon;
	}

	static Bitmap imageFolderIcon;
	static Bitmap getImageFolderIcon(Context ctx) {
		if (imageFolderIcon == null) imageFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_image);
		return imageFolderIcon;
	}

	static Bitmap officeFolderIcon;
	static Bitmap getOfficeFolderIcon(Context ctx) {
		if (officeFolderIcon == null) officeFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolder_office);
		return officeFolderIcon;
	}

	static Bitmap foldersIcon;
	static Bitmap getFoldersIcon(Context ctx) {
		if (foldersIcon == null) foldersIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconfolders);
		return foldersIcon;
	}

	static Bitmap wordIcon;
	/**
	 * Word icons get light and pink tints only; there is no dark variant like the ones the zip,
	 * text, pdf, epub and unknown icons have.
	 */
	public static Bitmap getWordIcon(Context ctx) {
		if (wordIcon == null) wordIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconword);
		return wordIcon;
	}

	static Bitmap tintedWordLight;
	public static Bitmap getTintedWordLight(Context ctx) {
		if (tintedWordLight == null) tintedWordLight = createTintedCopy(0xFFB2FFB2, getWordIcon(ctx));
		return tintedWordLight;
	}

	static Bitmap tintedWordPink;
	public static Bitmap getTintedWordPink(Context ctx) {
		if (tintedWordPink == null) tintedWordPink = createTintedCopy(0xFFFFB2B2, getWordIcon(ctx));
		return tintedWordPink;
	}

	static Bitmap newFileIcon;
	static Bitmap getNewFileIcon(Context ctx) {
		if (newFileIcon == null) newFileIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.newfile);
		return newFileIcon;
	}

	static Bitmap checkmarkIcon;
	static Bitmap getCheckmarkIcon(Context ctx) {
		if (checkmarkIcon == null) checkmarkIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.checkmark_40);
		return checkmarkIcon;
	}

	static Bitmap textIcon;
	public static Bitmap getTextIcon(Context ctx) {
		if (textIcon == null) textIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.icontext);
		return textIcon;
	}

	static Bitmap tintedTextDark;
	public static Bitmap getTintedTextDark(Context ctx) {
		if (tintedTextDark == null) tintedTextDark = createTintedCopy(0xFFB2DEFF, getTextIcon(ctx));
		return tintedTextDark;
	}

	static Bitmap tintedTextLight;
	public static Bitmap getTintedTextLight(Context ctx) {
		if (tintedTextLight == null) tintedTextLight = createTintedCopy(0xFFB2FFB2, getTextIcon(ctx));
		return tintedTextLight;
	}

	static Bitmap tintedTextPink;
	public static Bitmap getTintedTextPink(Context ctx) {
		if (tintedTextPink == null) tintedTextPink = createTintedCopy(0xFFFFB2B2, getTextIcon(ctx));
		return tintedTextPink;
	}

	static Bitmap smallFolderIcon;
	static Bitmap getSmallFolderIcon(Context ctx) {
		if (smallFolderIcon == null) smallFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.foldersmall);
		return smallFolderIcon;
	}

	static Bitmap pdfIcon;
	public static Bitmap getPdfIcon(Context ctx) {
		if (pdfIcon == null) pdfIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconpdf);
		return pdfIcon;
	}

	static Bitmap tintedPdfDark;
	public static Bitmap getTintedPdfDark(Context ctx) {
		if (tintedPdfDark == null) tintedPdfDark = createTintedCopy(0xFFB2DEFF, getPdfIcon(ctx));
		return tintedPdfDark;
	}

	static Bitmap tintedPdfLight;
	public static Bitmap getTintedPdfLight(Context ctx) {
		if (tintedPdfLight == null) tintedPdfLight = createTintedCopy(0xFFB2FFB2, getPdfIcon(ctx));
		return tintedPdfLight;
	}

	static Bitmap tintedPdfPink;
	public static Bitmap getTintedPdfPink(Context ctx) {
		if (tintedPdfPink == null) tintedPdfPink = createTintedCopy(0xFFFFB2B2, getPdfIcon(ctx));
		return tintedPdfPink;
	}

	static Bitmap epubIcon;
	public static Bitmap getEpubIcon(Context ctx) {
		if (epubIcon == null) epubIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconepub);
		return epubIcon;
	}

	static Bitmap tintedEpubDark;
	public static Bitmap getTintedEpubDark(Context ctx) {
		if (tintedEpubDark == null) tintedEpubDark = createTintedCopy(0xFFB2DEFF, getEpubIcon(ctx));
		return tintedEpubDark;
	}

	static Bitmap tintedEpubLight;
	public static Bitmap getTintedEpubLight(Context ctx) {
		if (tintedEpubLight == null) tintedEpubLight = createTintedCopy(0xFFB2FFB2, getEpubIcon(ctx));
		return tintedEpubLight;
	}

	static Bitmap tintedEpubPink;
	public static Bitmap getTintedEpubPink(Context ctx) {
		if (tintedEpubPink == null) tintedEpubPink = createTintedCopy(0xFFFFB2B2, getEpubIcon(ctx));
		return tintedEpubPink;
	}

	static Bitmap imageIcon;
	public static Bitmap getImageIcon(Context ctx) {
		if (imageIcon == null) imageIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage);
		return imageIcon;
	}

	static Bitmap imageIconC;
	public static Bitmap getImageIconC(Context ctx) {
		if (imageIconC == null) imageIconC = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage_c);
		return imageIconC;
	}

	static Bitmap imageIconR;
	public static Bitmap getImageIconR(Context ctx) {
		if (imageIconR == null) imageIconR = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconimage_r);
		return imageIconR;
	}

	static Bitmap tinyFolderIcon;
	static Bitmap getTinyFolderIcon(Context ctx) {
		if (tinyFolderIcon == null) tinyFolderIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.foldertiny);
		return tinyFolderIcon;
	}

	static Bitmap unknownIcon;
	public static Bitmap getUnknownIcon(Context ctx) {
		if (unknownIcon == null) unknownIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconukn);
		return unknownIcon;
	}

	static Bitmap tintedUnknownDark;
	public static Bitmap getTintedUnknownDark(Context ctx) {
		if (tintedUnknownDark == null) tintedUnknownDark = createTintedCopy(0xFFB2DEFF, getUnknownIcon(ctx));
		return tintedUnknownDark;
	}

	static Bitmap tintedUnknownLight;
	public static Bitmap getTintedUnknownLight(Context ctx) {
		if (tintedUnknownLight == null) tintedUnknownLight = createTintedCopy(0xFFB2FFB2, getUnknownIcon(ctx));
		return tintedUnknownLight;
	}

	static Bitmap tintedUnknownPink;
	public static Bitmap getTintedUnknownPink(Context ctx) {
		if (tintedUnknownPink == null) tintedUnknownPink = createTintedCopy(0xFFFFB2B2, getUnknownIcon(ctx));
		return tintedUnknownPink;
	}

	/**
	 * Layers reused across battery builds. They are only drawn as sources onto another bitmap or
	 * copied by createTintedCopy, never drawn into, so caching them does not let one build alter
	 * the next.
	 */
	static Bitmap batteryBorder;
	static Bitmap batteryBackground;
	static Bitmap batteryCharge;
	static Bitmap batteryCharge2;

	/**
	 * Indexed by the digit itself: unitDigitIcons[7] is the resource for a units digit of 7.
	 */
	static final int[] unitDigitIcons = {
			DrawableIds.battery_n0, DrawableIds.battery_n1, DrawableIds.battery_n2, DrawableIds.battery_n3, DrawableIds.battery_n4,
			DrawableIds.battery_n5, DrawableIds.battery_n6, DrawableIds.battery_n7, DrawableIds.battery_n8, DrawableIds.battery_n9
	};

	/**
	 * Indexed by the tens digit, so a level of 57 picks tensDigitIcons[5]. Index 0 maps to
	 * battery_n00, which the 100 percent layout also uses.
	 */
	static final int[] tensDigitIcons = {
			DrawableIds.battery_n00, DrawableIds.battery_n10, DrawableIds.battery_n20, DrawableIds.battery_n30, DrawableIds.battery_n40,
			DrawableIds.battery_n50, DrawableIds.battery_n60, DrawableIds.battery_n70, DrawableIds.battery_n80, DrawableIds.battery_n90
	};

	/////////////////////////////////////////////////////////////////////////// generated bitmaps

	static synchronized Bitmap buildBatteryIcon(Context context, int tintColor, int bgColor) {
		// Builds a new battery bitmap on each call from MainActivity.batteryStyle, batteryStatus,
		// batteryLevel and batteryScale. A non-zero tintColor recolours the layers drawn over the
		// base at most levels, and a non-zero bgColor recolours the base. The method shares the
		// class lock with decodeMutableResource, so those two never interleave their use of
		// decodeOptions or the battery caches. It returns null when the style nibble is 0, or when
		// a mode other than 1 or 2 reaches a mode check.
		decodeOptions.inMutable = true;
		// Only the low four bits choose the layout: 1 draws symbol layers, 2 draws percentage
		// digits, and 0 disables the icon. Higher bits of batteryStyle are ignored here.
		int mode = MainActivity.batteryStyle & 0x000f;
		if (mode == 0) return null;

		// The base is decoded fresh and mutable on every call because every path that returns an
		// icon draws into it. Caching it would pile up layers from earlier builds.
		Bitmap baseBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.battery_base, decodeOptions);
		// tintBitmap recolours the base in place and keeps its shape's alpha. With bgColor 0 the
		// resource's own colours stay.
		if (bgColor != 0) baseBitmap = tintBitmap(bgColor, baseBitmap);

		// Border and background are decoded once and then reused on every later build.
		if (batteryBorder == null)
			batteryBorder = BitmapFactory.decodeResource(context.getResources(), DrawableIds.battery_border, decodeOptions);
		if (batteryBackground == null)
			batteryBackground = BitmapFactory.decodeResource(context.getResources(), DrawableIds.battery_bg, decodeOptions);

		// Status 2 has its own layouts with charge overlays. Every other status falls through to
		// the layouts after this block.
		if (MainActivity.batteryStatus == 2) {
			if (mode == 1) { // charging icon
				if (batteryCharge == null)
					batteryCharge = BitmapFactory.decodeResource(context.getResources(), DrawableIds.battery_charge, decodeOptions);
				// With no tint, the layers are stacked in their resource colours: base, then
				// background, then charge.
				if (tintColor == 0) return layerBitmaps(baseBitmap, batteryBackground, batteryCharge);
				// For this one tint value the background is tinted, but the charge glyph is drawn
				// in its own colours instead of a darkened tint.
				if (tintColor == 0xFFFFD387) {
					return layerBitmaps(tintAndOverlay(baseBitmap, tintColor, batteryBackground), batteryCharge);
				}
				// Any other tint recolours the background with tintColor and draws a new copy of
				// the charge glyph in the darkened colour. batteryCharge itself stays as decoded.
				int chargeColor = AppUtils.darkenColor(tintColor);
				return layerBitmaps(
						tintAndOverlay(baseBitmap, tintColor, batteryBackground),
						createTintedCopy(chargeColor, batteryCharge)
				);
			}
			// Mode 1 has already returned above, so this drops every mode except 2. Because the
			// scale check comes after it, no division happens for mode 1.
			if (mode != 2) return null;

			Resources res = context.getResources();
			// A zero scale would make the percentage division throw, so the icon is just base and
			// border, with the border tinted when tintColor is set.
			if (MainActivity.batteryScale == 0) return tintColor != 0 ? tintAndOverlay(baseBitmap, tintColor, batteryBorder) : layerBitmaps(baseBitmap, batteryBorder);

			// Integer percentage, truncated: level 57 of scale 100 gives 57, level 3 of scale 4
			// gives 75, and level 199 of scale 200 gives 99.
			int pct = MainActivity.batteryLevel * 100 / MainActivity.batteryScale;
			if (batteryCharge2 == null) {
				batteryCharge2 = BitmapFactory.decodeResource(res, DrawableIds.battery_charge2, decodeOptions);
			}

			// Full charge uses three digit layers, battery_n100, battery_n00 and battery_n0, and
			// no batteryCharge2 overlay.
			if (pct == 100) {
				if (tintColor != 0) {
					// Digit layers are decoded on every call and not cached, unlike the border and
					// charge layers.
					return tintAndOverlay(baseBitmap, tintColor, batteryBorder,
							BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
							BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
							BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions)
					);
				}
				return layerBitmaps(baseBitmap, batteryBorder,
						BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
						BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
						BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions)
				);
			}

			// Above 25 the tint is used as given. For 57, pct / 10 = 5 and pct % 10 = 7 select the
			// tens and units digit layers, and batteryCharge2 goes on top.
			if (pct > 25) {
				if (tintColor != 0) {
					return tintAndOverlay(baseBitmap, tintColor, batteryBorder,
							BitmapFactory.decodeResource(res, tensDigitIcons[pct / 10], decodeOptions),
							BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions),
							batteryCharge2
					);
				}
				return layerBitmaps(baseBitmap, batteryBorder,
						BitmapFactory.decodeResource(res, tensDigitIcons[pct / 10], decodeOptions),
						BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions),
						batteryCharge2
				);
			}

			// opaque red shade as bright as the brightest channel of the tint
			int darkColor = tintColor & 0xFF;
			int mid = (tintColor >> 8) & 0xFF;
			int hi = (tintColor >> 16) & 0xFF;
			// Example: tint 0xFF4080C0 has channels 0x40, 0x80 and 0xC0, so alt is 0xFFC00000. A
			// tintColor of 0 gives alt 0xFF000000, so levels of 25 or below here are tinted even
			// when no tint was asked for.
			int alt = 0xFF000000 | (Math.max(Math.max(darkColor, mid), hi) << 16);

			// From 20 to 25 the tens layer is fixed at battery_n20 and only the units digit
			// varies: 23 draws battery_n20 then battery_n3.
			if (pct > 19) {
				return tintAndOverlay(baseBitmap, alt, batteryBorder,
						BitmapFactory.decodeResource(res, DrawableIds.battery_n20, decodeOptions),
						BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions),
						batteryCharge2
				);
			}
			// From 10 to 19 the tens layer is battery_n10; for example, 14 draws battery_n10 then
			// battery_n4.
			if (pct > 9) {
				return tintAndOverlay(baseBitmap, alt, batteryBorder,
						BitmapFactory.decodeResource(res, DrawableIds.battery_n10, decodeOptions),
						BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions),
						batteryCharge2
				);
			}
			// Below 10 only the units layer is drawn, with pct itself indexing unitDigitIcons: 7
			// draws battery_n7 with no tens layer.
			return tintAndOverlay(baseBitmap, alt, batteryBorder,
					BitmapFactory.decodeResource(res, unitDigitIcons[pct], decodeOptions),
					batteryCharge2
			);
		}

		// batteryStatus != 2
		int darkColor = tintColor & 0xFF;
		int mid = (tintColor >> 8) & 0xFF;
		int hi = (tintColor >> 16) & 0xFF;
		// Same derivation of alt as in the status 2 branch. It is computed before the scale check
		// because the mode 1 low-level paths below need it.
		int alt = 0xFF000000 | (Math.max(Math.max(darkColor, mid), hi) << 16);

		// Without a scale, any non-zero mode, including ones other than 1 and 2, returns the plain
		// base and border here, since the mode check comes later.
		if (MainActivity.batteryScale == 0) return tintColor != 0 ? tintAndOverlay(baseBitmap, tintColor, batteryBorder) : layerBitmaps(baseBitmap, batteryBorder);

		// Same truncating percentage as above; the scale is non-zero at this point.
		int pct = MainActivity.batteryLevel * 100 / MainActivity.batteryScale;

		// Mode 1 here shows a level symbol instead of digits.
		if (mode == 1) {
			if (pct > 25) {
				Resources res;
				int statusIcon;
				// The thresholds are strict: 76 and above picks battery_full, 51 to 75
				// battery_good, and 26 to 50 battery_warn. Each branch fetches the same Resources.
				if (pct > 75) {
					res = context.getResources();
					statusIcon = DrawableIds.battery_full;
				} else if (pct > 50) {
					res = context.getResources();
					statusIcon = DrawableIds.battery_good;
				} else {
					res = context.getResources();
					statusIcon = DrawableIds.battery_warn;
				}
				Bitmap icon = BitmapFactory.decodeResource(res, statusIcon, decodeOptions);
				if (tintColor != 0) {
					return tintAndOverlay(baseBitmap, tintColor, batteryBorder, icon);
				}
				return layerBitmaps(baseBitmap, batteryBorder, icon);
			}
			// From 6 to 25 the battery_bad glyph is drawn in alt, so the low state is coloured
			// regardless of tintColor.
			if (pct > 5) {
				Bitmap lowIcon = BitmapFactory.decodeResource(context.getResources(), DrawableIds.battery_bad, decodeOptions);
				return tintAndOverlay(baseBitmap, alt, batteryBorder, lowIcon);
			}
			// At 5 or below only the border is drawn, also in alt, with no glyph.
			return tintAndOverlay(baseBitmap, alt, batteryBorder);
		}

		// Any mode other than 1 and 2 ends here with no icon.
		if (mode != 2) return null;

		Resources res = context.getResources();
		// These digit layouts repeat the status 2 ones step by step, but none of them adds
		// batteryCharge2.
		if (pct == 100) {
			if (tintColor != 0) {
				return tintAndOverlay(baseBitmap, tintColor, batteryBorder,
						BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
						BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
						BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions)
				);
			}
			return layerBitmaps(baseBitmap, batteryBorder,
					BitmapFactory.decodeResource(res, DrawableIds.battery_n100, decodeOptions),
					BitmapFactory.decodeResource(res, DrawableIds.battery_n00, decodeOptions),
					BitmapFactory.decodeResource(res, DrawableIds.battery_n0, decodeOptions)
			);
		}

		// Above 25 the given tint applies: 42 picks tensDigitIcons[4] and unitDigitIcons[2].
		if (pct > 25) {
			if (tintColor != 0) {
				return tintAndOverlay(baseBitmap, tintColor, batteryBorder,
						BitmapFactory.decodeResource(res, tensDigitIcons[pct / 10], decodeOptions),
						BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions)
				);
			}
			return layerBitmaps(baseBitmap, batteryBorder,
					BitmapFactory.decodeResource(res, tensDigitIcons[pct / 10], decodeOptions),
					BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions)
			);
		}
		// The ranges 20 to 25 and 10 to 19 use the fixed tens layers battery_n20 and battery_n10,
		// drawn in alt, as in the status 2 branch.
		if (pct > 19) {
			return tintAndOverlay(baseBitmap, alt, batteryBorder,
					BitmapFactory.decodeResource(res, DrawableIds.battery_n20, decodeOptions),
					BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions)
			);
		}
		if (pct > 9) {
			return tintAndOverlay(baseBitmap, alt, batteryBorder,
					BitmapFactory.decodeResource(res, DrawableIds.battery_n10, decodeOptions),
					BitmapFactory.decodeResource(res, unitDigitIcons[pct % 10], decodeOptions)
			);
		}
		// Single-digit levels draw one units layer; for example, 0 draws battery_n0 alone over the
		// border.
		return tintAndOverlay(baseBitmap, alt, batteryBorder,
				BitmapFactory.decodeResource(res, unitDigitIcons[pct], decodeOptions)
		);
	}

	static Bitmap lockIcon;
	static Bitmap getLockIcon(Context ctx) {
		if (lockIcon == null) lockIcon = BitmapFactory.decodeResource(ctx.getResources(), DrawableIds.iconlock);
		return lockIcon;
	}

	static Bitmap getEpubResIcon(Resources res) {
		// A second byte of themeFlags equal to 1, as in 0x0103, routes to IconBitmapCache. Any
		// other value, such as 0x0203 or 0x0000, decodes the plain resource anew on each call,
		// uncached and without the mutable options.
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getEpubIcon(res);
		return BitmapFactory.decodeResource(res, DrawableIds.epub);
	}

	static Bitmap lastIcon;
	/**
	 * Like the triangle backgrounds, this is cached from a mutable decode and shared by every
	 * caller.
	 */
	static Bitmap getLastIcon(Resources resources) {
		if (null == lastIcon) {
			decodeOptions.inMutable = true;
			lastIcon = BitmapFactory.decodeResource(resources, DrawableIds.last2, decodeOptions);
		}
		return lastIcon;
	}

	static Bitmap frontIcon;
	static Bitmap getFrontIcon(Resources resources) {
		if (null == frontIcon) {
			decodeOptions.inMutable = true;
			frontIcon = BitmapFactory.decodeResource(resources, DrawableIds.front2, decodeOptions);
		}
		return frontIcon;
	}

	static Bitmap homeIcon;
	static Bitmap getHomeIcon(Resources resources) {
		if (null == homeIcon) {
			decodeOptions.inMutable = true;
			homeIcon = BitmapFactory.decodeResource(resources, DrawableIds.home, decodeOptions);
		}
		return homeIcon;
	}

	static Bitmap getSetupIcon(Resources resources) {
		// Same theme test as getEpubResIcon. Several getters below use it too, and some of them
		// ask IconBitmapCache for its Press-named variants.
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getSetupIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.setup);
	}

	static Bitmap getHelpIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getHelpIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.help);
	}

	static Bitmap getShareIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getShareIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.shareicon);
	}

	static Bitmap getTextSearchIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getTextSearchPressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.textsearch);
	}

	static Bitmap getTtsIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getTtsPressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.tts);
	}

	static Bitmap getArrowsIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getArrowsPressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.arrows);
	}

	static Bitmap getColorIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getColorIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.color);
	}

	static Bitmap getMenuIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getMenu2PressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.menu2);
	}

	static Bitmap getBookmarkMenuIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getBookmarkMenuIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.bookmark_menu);
	}

	static Bitmap getEditIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getEditPressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.edit);
	}

	static Bitmap getEncodingIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getEncodingIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.encoding);
	}

	static Bitmap getInfoIcon(Resources resources) {
		// Decodes the same help resource as getHelpIcon's fallback, but with no theme check, so it
		// never uses IconBitmapCache. The result is not cached.
		return BitmapFactory.decodeResource(resources, DrawableIds.help);
	}

	static Bitmap getFontEffectIcon(Resources resources) {
		// Fresh decode on each call, with no theme branch and no cache.
		return BitmapFactory.decodeResource(resources, DrawableIds.fontsetup);
	}

	static Bitmap getSlideshowIcon(Resources resources) {
		if ((MainActivity.themeFlags & 0xFF00) == 0x100) return IconBitmapCache.getSlideshowPressIcon(resources);
		return BitmapFactory.decodeResource(resources, DrawableIds.slideshow);
	}

	static Bitmap bigUnknownTrans;
	public static Bitmap getBigUnknownTrans(Context ctx) {
		// Decoded through AppUtils.decodeRawBitmap rather than BitmapFactory, then cached like the
		// other lazy icons. If that call returns null, the next call tries again.
		if (bigUnknownTrans == null)
		bigUnknownTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_ukn);
		return bigUnknownTrans;
	}

	static Bitmap bigPdfTrans;
	public static Bitmap getBigPdfTrans(Context ctx) {
		if (bigPdfTrans == null)
		bigPdfTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_pdf);
		return bigPdfTrans;
	}

	static Bitmap bigOfficeTrans;
	public static Bitmap getBigOfficeTrans(Context ctx) {
		if (bigOfficeTrans == null)
		bigOfficeTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_office);
		return bigOfficeTrans;
	}

	static Bitmap bigCompressedTrans;
	public static Bitmap getBigCompressedTrans(Context ctx) {
		if (bigCompressedTrans == null)
		bigCompressedTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_comp);
		return bigCompressedTrans;
	}

	static Bitmap bigImageTrans;
	public static Bitmap getBigImageTrans(Context ctx) {
		if (bigImageTrans == null)
		bigImageTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_img);
		return bigImageTrans;
	}

	static Bitmap bigTextTrans;
	public static Bitmap getBigTextTrans(Context ctx) {
		if (bigTextTrans == null)
		bigTextTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_txt);
		return bigTextTrans;
	}

	static Bitmap bigEpubTrans;
	public static Bitmap getBigEpubTrans(Context ctx) {
		if (bigEpubTrans == null)
		bigEpubTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_epub);
		return bigEpubTrans;
	}

	static Bitmap bigFolderTrans;
	public static Bitmap getBigFolderTrans(Context ctx) {
		if (bigFolderTrans == null)
		bigFolderTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_folder);
		return bigFolderTrans;
	}

	static Bitmap bigNewTrans;
	static Bitmap getBigNewTrans(Context ctx) {
		if (bigNewTrans == null)
		bigNewTrans = AppUtils.decodeRawBitmap(ctx.getResources(), DrawableIds.bigtrans_new);
		return bigNewTrans;
	}

	///////////////////////////////////////////////////////////////////////////////// utilities

	static synchronized Bitmap decodeMutableResource(Resources resources, int id) {
		// Decodes a new mutable bitmap on each call, with no caching. Because it is synchronized
		// on the class, it does not overlap buildBatteryIcon's use of decodeOptions.
		decodeOptions.inMutable = true;
		return BitmapFactory.decodeResource(resources, id, decodeOptions);
	}

	/**
	 * Same decode as decodeMutableResource, but without the lock, and it takes a Context instead
	 * of Resources.
	 */
	static Bitmap loadMutableBitmap(Context ctx, int id) {
		decodeOptions.inMutable = true;
		return BitmapFactory.decodeResource(ctx.getResources(), id, decodeOptions);
	}

	/**
	 * Draws each overlay onto base in place and returns base itself, not a copy, so base must be
	 * mutable. The colour filter applies only to the overlays: each overlay pixel takes
	 * colorOverlay's colour scaled by its own alpha. Base keeps its pixels except where overlays
	 * cover it.
	 */
	static Bitmap tintAndOverlay(Bitmap base, int colorOverlay, Bitmap... overlays) {
		Bitmap result = base;
		Canvas canvas = new Canvas(result);

		Paint paint = new Paint();
		ColorFilter tintFilter = new PorterDuffColorFilter(colorOverlay, PorterDuff.Mode.SRC_IN);
		paint.setColorFilter(tintFilter);

		for (int i = 0 ; i < overlays.length ; ++i) {
			// Null overlays are skipped, so a null passed in, such as from a decode that returned
			// null, leaves that layer out instead of throwing.
			if (overlays[i] == null) continue;
			canvas.drawBitmap(overlays[i], 0, 0, paint);
		}

		return result;
	}

	// draws every following layer onto the first one
	static Bitmap layerBitmaps(Bitmap... layers) {
		// layers[0] must be non-null and mutable, and it is returned modified. Later layers keep
		// their own colours.
		Bitmap result = layers[0];
		Canvas canvas = new Canvas(result);
		// A null paint draws with default settings: plain source-over compositing and no filter.
		Paint paint = null;
		for (int i=1; i<layers.length; ++i) {
			if (layers[i] == null) continue;
			canvas.drawBitmap(layers[i], 0,0, paint);
		}
		return result;
	}

	public static Bitmap flipBitmap(Bitmap original, boolean flipHorizontal, boolean flipVertical) {
		// Create a matrix and apply the scaling (flipping)
		Matrix matrix = new Matrix();
		// Scaling by -1 about the centre flips the image within its own bounds. With both flags
		// false the matrix is the identity and the pixels come back unflipped. Filtering is on
		// here, unlike the mirrored fast-skip icon.
		matrix.postScale(
				flipHorizontal ? -1 : 1,
				flipVertical ? -1 : 1,
				original.getWidth() / 2f,
				original.getHeight() / 2f
		);

		// Create and return the flipped bitmap
		return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	}

	/**
	 * Leaves originalIcon unchanged, so it works on immutable sources and lets one cached icon
	 * feed several tints. The new bitmap starts fully transparent and receives the source drawn
	 * through an SRC_IN colour filter. Every pixel takes color's RGB scaled by the source pixel's
	 * alpha, so the shape and its soft edges survive while its colours are replaced.
	 */
	static Bitmap createTintedCopy(int color, Bitmap originalIcon) {
		Bitmap mutableTintedBitmap = Bitmap.createBitmap(
				originalIcon.getWidth(),
				originalIcon.getHeight(),
				Bitmap.Config.ARGB_8888
		);
		Canvas canvas2 = new Canvas(mutableTintedBitmap);
		Paint paint2 = new Paint();
		ColorFilter tintFilter2 = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
		paint2.setColorFilter(tintFilter2);
		canvas2.drawBitmap(originalIcon, 0, 0, paint2);
		return mutableTintedBitmap;
	}

	/**
	 * Recolours bmp in place and returns the same object, so the input must be mutable, and its
	 * original colours are lost. drawColor with SRC_IN keeps each pixel's alpha and replaces its
	 * colour: fully transparent pixels stay transparent, and opaque ones become tintColor.
	 */
	static Bitmap tintBitmap(int tintColor, Bitmap bmp) {
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(tintColor, PorterDuff.Mode.SRC_IN);
		return bmp;
	}
}
