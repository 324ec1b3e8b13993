/*
 * Presents an EPUB archive to the reader as a ReaderView2 page source, one spine position
 * (chapterIndex) at a time. The constructor opens the zip, through a SAF channel for USB paths,
 * and reads every non-directory entry into an epublib Book. It then sizes the title and author
 * text and calls init to load the current chapter. loadItem turns one resource into one of three
 * forms, recording contentKind and readState: styled spans (rich mode), a line reader over plain
 * text, or a deferred image. next, previous, exists and hasEntry move chapterIndex and reload. The
 * text builder calls back into putTable, putImagePath, addAnchor and addBlock, which register
 * tables, images, anchors and line blocks keyed by chapter.
 */
package my.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import nl.siegmann.epublib.domain.Author;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Metadata;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Resources;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;
import nl.siegmann.epublib.util.IOUtil;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import net.nightwhistler.htmlspanner.spans.DrawableSpan;
import net.nightwhistler.htmlspanner.spans.HeaderSpan;

import app.storage.SafFile2;
import app.storage.SafFileChannel;
import app.storage.UsbStorage;

import app.textflow.FontEntry;
import app.textflow.FontRegistry;
import app.textflow.TextFlow;
import app.textflow.TextFlowBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import my.dorvitra.BrowserUtils;
import my.dorvitra.a.Mod10;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class BookPageSource implements ReaderView2 {


	public	static String	OBJ_MARK=	"\uFFFC";
	public	static String	IMAGE_TAG=	"\uFFFC\uFFFD";
	public	static String	TABLE_TAG=	"\uFFFC\uFFFF";
	/**
	 * IMAGE_TAG and TABLE_TAG both start with this character, so toPlainText tells a table
	 * reference from an image reference by the character that follows it.
	 */
	public	static char		MARK_CHAR= OBJ_MARK.charAt(0);
	static	char			IMAGE_CODE_CHAR=	IMAGE_TAG.charAt(1);
	public	static char		TABLE_CODE_CHAR=	TABLE_TAG.charAt(1);

	// 상수 정의 및 변수 선언
			private final int	KIND_IMAGE=	1,	KIND_TEXT=	2;
		private	EpubReader		epubReader=	new EpubReader();
		private	ZipFile			archive;
		Book			book;			// epub book
		private String	charset=		"UTF-8";
		private Context		context; //getContext()
		private	int			strokeWidth;
		private	Paint		paint=	new	Paint();
		private	boolean		richMode;
		private	int					layoutFlags;
		private	File		sourceFile,	bookFile; //Cache -> Original

		/**
		 * Holds 0 for unsupported media, KIND_IMAGE, or KIND_TEXT; getLineCount reports this value
		 * to the caller.
		 */
		private	int			contentKind=	KIND_IMAGE;
		/**
		 * Maps a chapter index to the image resource whose decoding is deferred in plain mode;
		 * renderCover and openStream (ids below 10000) read it.
		 */
		private	HashMap		imageItems=	new	HashMap();
		private	int			chapterIndex=	0;

		// 텍스트 내용 관련 변수
		private	Reader				textReader;
		private	LineNumberReader	lineReader;
		private	SpannableStringBuilder	styledText;

		// 뷰 크기 및 텍스트 설정
		private	int		viewWidth,	viewHeight,	textColor;
		private FontRegistry		renderer;
		/**
		 * readState is 0 after a chapter change, 1 once loadItem has prepared content, and 2 once
		 * readLine or getFontStyle has consumed it; init reloads unless it is 1.
		 */
		private	int		readState,	lineIndex;
		private	String	title,	author,	language;
	private	int	titleTextSize,	authorTextSize;

	// 플래그 및 상태 변수
	private boolean	skipDuplicates;
		Bitmap	placeholderBitmap;
		/**
		 * Filled only by plain-mode loadItem, mapping a font name to the href of its font file;
		 * loadFonts extracts these files.
		 */
		private	final HashMap	fontPaths=	new	HashMap();
		/**
		 * Maps an image id to an href through putImagePath. loadItem looks it up by the chapter
		 * base from getScrollOffset, which is at least 10000, and openStream only consults this
		 * map for ids of 10000 or more.
		 */
		private	final HashMap	imagePaths=	new	HashMap();
	/**
	 * Maps a table id to its TextFlow; putTable fills it, getImage reads it, and release empties
	 * it.
	 */
	private	final HashMap	tables=	new	HashMap();
		/**
		 * Both anchors and blocks store getTitle(), the chapter index as a string, so
		 * findAnchor matches positions only within one chapter.
		 */
		private HashMap		anchors=	new	HashMap();
	/**
	 * BlockRecords in addBlock order; findAnchor walks them in that order to turn an anchor offset
	 * into a line.
	 */
	private	ArrayList	blocks=	new	ArrayList();
	/**
	 * pendingAnchor is consumed once by reload; suppressText is the text placed where an image is
	 * suppressed.
	 */
	private	String		pendingAnchor,	suppressText;

	// EPUB 파일을 열고 메타데이터로 제목/저자 글자 크기를 계산합니다.
	public BookPageSource(File file, Context co, boolean rich) throws IOException {
		this.sourceFile = file;
		this.bookFile = file;
		this.context = co;
		this.richMode = rich;
		// Example: a plain-mode source with bit 0x1000 set in paging1Mode gets layoutFlags 4, and
		// next and previous then refuse to change chapter; every other case gets 1.
		this.layoutFlags = !rich && (MainActivity.paging1Mode & 0x1000) != 0 ? 4 : 1;
		if (UsbStorage.isUsbPath(file.getAbsolutePath())) {
			SafFile2 documentFile = UsbStorage.findDocument(file, true);
			if (documentFile == null) {
				// Returning here leaves book and archive null and skips init, so later calls rely
				// on the null checks in init, moveChapter and release.
				return;
			}
			this.archive = new ZipFile(new SafFileChannel(documentFile), file.getAbsolutePath(), "UTF8", true);
		} else {
			this.archive = new ZipFile(file);
		}
		this.book = readEpub(this.epubReader, this.archive);
		this.strokeWidth = AppUtils.dpToPx(co, 1.0F);
		this.paint.setStrokeWidth(this.strokeWidth);
		this.suppressText = co.getString(StringIds.surpressimage);
		// loadPrefs must run before fitTextSize below, because fitTextSize divides by viewWidth,
		// which loadPrefs computes.
		loadPrefs();
		if ((this.title = this.book.getTitle()) == null) {
			this.title = file.getName();
		}
		Metadata metadata = this.book.getMetadata();
		List authors = metadata.getAuthors();
		if (authors != null && authors.size() > 0) {
			// Each name is prefixed with a comma and the first one is cut off; for authors A and B
			// the buffer ",A,B" becomes "A,B".
			StringBuilder names = new StringBuilder();
			for (Author person : (List<Author>) authors) {
				names.append(',');
				names.append(person.toString());
			}
			this.author = names.substring(1);
		}
		this.language = metadata.getLanguage();
		float size = AppUtils.dpToPx(co, 26.0F);
		this.paint.setTextSize(size);
		// The title gets 26dp scaled down to fit viewWidth, but never below 0.75 of that size.
		this.titleTextSize = (int) (size * fitTextSize(this.title, 0.75F));
		if (this.author == null || this.author.length() == 0) {
			this.author = "-";
		}
		// The ratio is measured with the paint still at the 26dp size set above, then applied to
		// an 18dp base.
		this.authorTextSize = (int) (AppUtils.dpToPx(co, 18.0F) * fitTextSize(this.author, 0.75F));
		init();
	}

	/**
	 * Draws a square of side min(viewWidth, viewHeight) on a transparent background, with the
	 * title starting a third of the way down. With a subtitle, a rule at the title's end y spans
	 * the middle half, and the subtitle follows two text sizes lower. Any exception yields an
	 * empty ImageItem.
	 */
	private PageSource.ImageItem renderTextCover(String titleText, String subtitleText, boolean useTitleSize) {
		int coverSize;
		float textHeight;
		int textSize;
		Canvas canvas;

		try {
			coverSize = Math.min(viewWidth, viewHeight);
			Bitmap bitmap = Bitmap.createBitmap(coverSize, coverSize, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			canvas.drawColor(0);
			paint.setColor(textColor);
			if (useTitleSize) {
				textSize = titleTextSize;
			} else {
				textSize = AppUtils.dpToPx(context, 14.0F);
			}

			paint.setTextSize(textSize);
			textHeight = drawWrappedLines(canvas, new LineNumberReader(new StringReader(titleText)), coverSize / 3, textSize, coverSize);
			if (subtitleText != null) {
				float lineY = textHeight;
				canvas.drawLine(coverSize / 4, lineY, coverSize * 3 / 4, lineY, paint);
				paint.setTextSize(authorTextSize);
				drawWrappedLines(canvas, new LineNumberReader(new StringReader(subtitleText)), textHeight + textSize * 2, authorTextSize, coverSize);
			}
			return new PageSource.ImageItem(bitmap, 60, bitmap.getWidth(), bitmap.getHeight(), null);
		} catch (Exception e) {
			return new PageSource.ImageItem();
		}
	}

	/**
	 * Appends one "depth\ttitle\thref" string per reference, with "#fragment" added when present;
	 * for example, a top-level "Intro" pointing at a.html#s1 gives "0\tIntro\ta.html#s1".
	 * References without a resource or href are skipped together with their children. Depths
	 * beyond 5 are not visited, and the outer loop always runs at most once.
	 */
	private void collectToc(ArrayList arrayList, List list, int depth) {
		while (true) {
			if (list == null || list.size() == 0) {
				return;
			}

			if (depth > 5) {
				break;
			}
			Iterator it = list.iterator();
			while (it.hasNext()) {
				TOCReference navPoint = (TOCReference) it.next();
				Resource epubItem = navPoint.getResource();
				String href;
				if (epubItem == null || (href = epubItem.getHref()) == null) {
					continue;
				}

				String fragment = navPoint.getFragmentId();
				if (fragment != null && fragment.length() > 0) {
					arrayList.add(depth + "\t" + navPoint.getTitle() + "\t" + href + "#" + fragment);
				} else {
					arrayList.add(depth + "\t" + navPoint.getTitle() + "\t" + href);
				}
				collectToc(arrayList, navPoint.getChildren(), depth + 1);
			}
			return;
		}
	}

	// EPUB 메타데이터(제목, 저자, 언어 등)를 SpannableStringBuilder에 추가하여 정보 박스 생성.
	private void appendInfo(SpannableStringBuilder spannableStringBuilder) {
		// 1. 빈 줄 추가
		spannableStringBuilder.append("\n\n\n");

		// 2. 책 제목 추가 및 스타일링
		int titleStartIndex = spannableStringBuilder.length();
		spannableStringBuilder.append(this.title);
		spannableStringBuilder.append("\n\n");
		// Both spans cover the title plus its two trailing newlines, so the blank line takes the
		// title size as well.
		spannableStringBuilder.setSpan(new AbsoluteSizeSpan(this.titleTextSize), titleStartIndex, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new HeaderSpan(), titleStartIndex, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// 3. 지은이 정보 추가 및 스타일링
		int authorStartIndex = spannableStringBuilder.length();
		spannableStringBuilder.append(this.context.getString(StringIds.author)).append(": ");

		if (author != null && author.trim().length() > 0) {
			spannableStringBuilder.append(this.author);
		} else {
			spannableStringBuilder.append("-");
		}
		spannableStringBuilder.append("\n\n");

		// 4. 언어 정보 추가
		spannableStringBuilder.append(this.context.getString(StringIds.lang2)).append(": ");

		if (this.language != null && this.language.trim().length() > 0) {
			// The language code from the metadata is shown as a language name in the device's
			// default locale.
			spannableStringBuilder.append(new Locale(this.language).getDisplayLanguage());
		} else {
			spannableStringBuilder.append("-");
		}
		spannableStringBuilder.append("\n\n");

		// 5. 저자/언어 텍스트 스타일링
		spannableStringBuilder.setSpan(new AbsoluteSizeSpan(this.authorTextSize), authorStartIndex, spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableStringBuilder.setSpan(new HeaderSpan(), authorStartIndex, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the smallest ratio of viewWidth to a line's width, starting from 1, or maxRatio once
	 * the ratio falls to maxRatio or below. Example with viewWidth 1000: a 1250px line gives 0.8,
	 * while a 2000px line gives 0.5, which returns 0.75. An empty line measures 0 and yields
	 * Infinity, leaving the minimum unchanged.
	 */
	private float fitTextSize(String text, float maxRatio) {
		float minRatio = 1;
		LineNumberReader reader = new LineNumberReader(new StringReader(text));
		try {
			for (;;) {
				String lineStr = reader.readLine();
				if (lineStr == null)
					break;
				minRatio = Math.min(minRatio, viewWidth / paint.measureText(lineStr));
				if (minRatio <= maxRatio) {
					return maxRatio;
				}
			}
		} catch (Exception e) {
		}
		return minRatio;
	}

	private void walkTree(Element el, CssUtils.CssRuleSet styleRules) {
		while (true) {
			// The sibling is taken first, because a removed element is detached and would no
			// longer report its next sibling.
			Element siblingElem = el.nextElementSibling();
			// A matching element is removed whole, so none of its descendants is visited.
			if (styleRules.matches(el)) {
				el.remove();
			} else {
				Element childElem = el.children().first();
				if (childElem != null) {
					walkTree(childElem, styleRules);
				}
			}
			if (siblingElem == null) {
				return;
			}
			el = siblingElem;
		}
	}

	// 현재 챕터의 이미지를 ImageItem으로 렌더링합니다. 이미지가 없거나 실패하면 텍스트 표지를 대신 생성합니다.
	private PageSource.ImageItem renderCover(String titleText, String subtitleText, boolean useTitleSize) {
		final Resource coverItem = (Resource) this.imageItems.get(this.chapterIndex);
		if (coverItem == null) {
			return renderTextCover(titleText, subtitleText, useTitleSize);
		}

		// The decoded bitmap is bounded by the same square side the text cover uses.
		int targetDimension = Math.min(this.viewWidth, this.viewHeight);
		PageSource.ImageItem imageItem = BitmapUtils.decode(new BitmapUtils.ImageSource() {
			@Override
			public Object get() {
				try {
					return coverItem.getData();
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public String getExtension() {
				return "";
			}

			@Override
			public String getName() {
				return coverItem.getId();
			}

			@Override
			public int getType() {
				return 0;
			}

			@Override
			public int size() {
				return (int) coverItem.getSize();
			}

			@Override
			public Object getOwner() {
				return null;
			}
		}, targetDimension, targetDimension, 0, 0);

		if (imageItem == null || imageItem.bitmap == null) {
			return renderTextCover(titleText, subtitleText, useTitleSize);
		}
		return imageItem;
	}

	// 텍스트를 캔버스에 줄 바꿈하여 그리고, 다음 줄의 Y 좌표를 반환합니다.
	private float drawWrappedLines(Canvas canvas, LineNumberReader lnr, float startY, int textSize, int maxWidth) {
		float nextY = startY;
		try {
			for (;;) {
				String line = lnr.readLine();
				if (line == null)
					break;
				// Only lines wider than viewWidth are split at spaces; each word is stored with a
				// leading space, which substring(1) strips when drawing.
				float lineWidth = paint.measureText(line);
				if (lineWidth > viewWidth) {
					String[] words = line.split(" ");
					StringBuilder currentLine = new StringBuilder();
					for (String word : words) {
						lineWidth = paint.measureText(currentLine.toString() + " " + word);
						if (lineWidth > viewWidth) {
							if (currentLine.length() <= 0) {
								canvas.drawText(word, 0.0f, nextY, paint);
							} else {
								lineWidth = paint.measureText(currentLine.substring(1));
								// Each finished line is centred across maxWidth by offsetting it
								// by half the unused width.
								canvas.drawText(currentLine.substring(1), (maxWidth - lineWidth) / 2.0f, nextY, paint);
								currentLine.setLength(0);
							}
							// Lines advance by 1.5 text sizes in integer arithmetic; for example,
							// a text size of 27 advances 40 pixels.
							nextY += (textSize * 3) / 2;
						}
						currentLine.append(' ');
						currentLine.append(word);
					}
					if (currentLine.length() <= 0)
						continue;
					canvas.drawText(currentLine.substring(1), (maxWidth - lineWidth) / 2.0f, nextY, paint);
					currentLine.setLength(0);
					nextY += (textSize * 3) / 2;
				} else {
					canvas.drawText(line, (maxWidth - lineWidth) / 2.0f, nextY, paint);
					nextY += (textSize * 3) / 2;
				}
			}
		} catch (Exception e) {
		}
		return nextY;
	}

	// 텍스트 리더를 초기화합니다.
	private boolean startText(String content) {
		// Chapter 0 returns false so that init, hasEntry and exists fall back to the book's cover
		// image.
		if (this.chapterIndex == 0) {
			return false;
		}
		this.contentKind = 2;
		if (this.richMode) {
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// Rich mode gets a single-space styled text, while plain mode reads the given content
			// line by line.
			sb.append(' ');
			this.styledText = sb;
		} else {
			this.textReader = new StringReader(content);
			this.lineReader = new LineNumberReader(this.textReader);
		}
		this.readState = 1;
		return true;
	}

	// Reads the book from the open archive: each file entry becomes a resource under its path.
	static Book readEpub(EpubReader reader, ZipFile zip) throws IOException {
		Resources resources = new Resources();
		// Every file entry is read fully into memory, and its stream is closed in finally even
		// when Resource creation fails.
		for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
			if (entry.isDirectory()) continue;
			InputStream in = zip.getInputStream(entry);
			try {
				resources.add(new Resource(in, entry.getName()));
			} finally {
				in.close();
			}
		}
		return reader.readEpub(resources);
	}

	// 원본 파일을 캐시의 epub 파일로 변환하여 엽니다.
	static BookPageSource openBook(File book_ref, Context co, boolean rich)	throws IOException
	{
		String fname=  ArchiveLoader.cacheDirName(book_ref.getAbsolutePath(),"mobi2epub-");
		File f=	AppUtils.getCacheSubFile( fname,book_ref.getName()+".epub",co);
		// The cached epub is reused while its modification time equals the source's; the time is
		// copied onto it only after a successful conversion.
		if(!f.canRead() || f.lastModified()!=book_ref.lastModified()) {
			int converted;
			try {
				converted=	Mod10.a(book_ref.getAbsolutePath(), f.getAbsolutePath());
			} catch (LinkageError e) {
				// The converter's native library is missing here: the book counts as not converted.
				converted=	-1;
			}
			// Any nonzero converter result, including the -1 set for a linkage failure, surfaces
			// as an IOException.
			if ( converted!=0 )
				throw	new	IOException();
			f.setLastModified(book_ref.lastModified());
		}
		BookPageSource	book=	new BookPageSource(f,co, rich);
		// bookFile points back to the original file, so getName and getUri report it while
		// sourceFile remains the cached epub.
		book.bookFile=	book_ref;
		return	book;
	}

	// EPUB 파일의 첫 번째 또는 표지 이미지를 ImageItem으로 생성하여 반환합니다. (목록 및 메타데이터 로딩에 사용)
	@SneakyThrows
	public static PageSource.ImageItem getCoverThumbnail(final File fn, int targetW, int targetH, Context co) {
		EpubReader reader = new EpubReader();
		ZipFile zip = null;
		try {
			try {
				if (!UsbStorage.isUsbPath(fn.getAbsolutePath())) {
					zip = new ZipFile(fn);
				} else {
					SafFile2 documentFile = UsbStorage.findDocument(fn, true);
					if (documentFile == null) {
						return new PageSource.ImageItem();
					}
					zip = new ZipFile(new SafFileChannel(documentFile), fn.getAbsolutePath(), "UTF8", true);
				}
				final Book book = readEpub(reader, zip);
				Resource cover = book.getCoverImage();
				if (cover == null || cover.getSize() == 0) {
					// With no usable cover item, the first img src on the book.getCoverPage() page is
					// resolved as a resource href.
					Resource coverPage = book.getCoverPage();
					if (coverPage != null) {
						// The cover page is parsed with "." as its base URI, and the img src is
						// then used exactly as written when looking up the resource.
						Document document = Jsoup.parse(coverPage.getInputStream(), coverPage.getInputEncoding(), ".");
						if (document != null) {
							Element doc = document.body();
							if (doc != null) {
								Elements images = doc.getElementsByTag("img");
								if (images != null && !images.isEmpty()) {
									String src = images.get(0).attr("src");
									if (src != null) {
										cover = book.getResources().getByHref(src);
									}
								}
							}
						}
					}
				}
				if (cover == null || cover.getSize() == 0) {
					return new PageSource.ImageItem();
				}
				final Resource coverItem = cover;
				PageSource.ImageItem image = BitmapUtils.decode(new BitmapUtils.ImageSource() {
					@Override
					public Object get() {
						try {
							return coverItem.getData();
						} catch (Exception e) {
							return null;
						}
					}

					@Override
					public String getExtension() {
						return "";
					}

					@Override
					public String getName() {
						return fn.getName() + "#cover";
					}

					@Override
					public int getType() {
						return 0;
					}

					@Override
					public int size() {
						return (int) coverItem.getSize();
					}

					@Override
					public Object getOwner() {
						return null;
					}
				}, targetW, targetH, 0, 0);
				// The label pairs the localized title caption with the book's metadata title,
				// which may be null.
				image.label = co.getString(StringIds.title) + ":" + book.getTitle();
				return image;
			} catch (Exception e) {
				// Any failure while reading or decoding gives an empty ImageItem; the finally
				// block still closes the zip.
				return new PageSource.ImageItem();
			}
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
	}

	// 이전 또는 다음 챕터로 이동합니다.
	private boolean moveChapter(boolean forward) {
		if (this.book == null) {
			return false;
		}
		int targetIndex;
		// Example with 5 spine items: moving forward from index 4 or backward from index 0 returns
		// false and leaves chapterIndex unchanged.
		if (!forward || this.chapterIndex + 1 >= this.book.getSpine().size()) {
			if (forward || this.chapterIndex <= 0) {
				return false;
			}
			targetIndex = this.chapterIndex - 1;
		} else {
			targetIndex = this.chapterIndex + 1;
		}
		this.chapterIndex = targetIndex;
		// Setting readState to 0 makes the next init load the new chapter instead of only
		// rewinding.
		this.readState = 0;
		return true;
	}

	// 텍스트 내의 참조 마크(\uFFFC)와 이미지 ID 번호를 처리하고, 플래그에 따라 텍스트에 추가하거나 건너뜁니다.
	private int parseRefLink(Spanned textToParse, StringBuilder stringBuilder, int markPosition, int textLength) {
		StringBuilder number = new StringBuilder();

		// 1. 참조 ID (숫자) 파싱 및 유효성 검사
		int currentIndex = markPosition + 1;
		// markPosition always ends on the last consumed digit, so the caller's pos++ lands just
		// past the reference.
		if (currentIndex < textLength) {
			char numChar = textToParse.charAt(currentIndex);
			if (numChar == '-' || AppUtils.isDigitChar(numChar)) {
				number.append(numChar);
				markPosition = currentIndex;
			} else {
				// 유효한 참조 형식이 아니면(MARK_CHAR + 숫자/-가 아님), 원래 마크 위치를 반환
				return markPosition;
			}
		}

		// 숫자가 아닌 문자(공백, 특수문자 등)를 만날 때까지 루프 진행
		while (true) {
			currentIndex = markPosition + 1;
			if (currentIndex >= textLength)
				break;

			char c = textToParse.charAt(currentIndex);
			if (!AppUtils.isDigitChar(c))
				break;

			number.append(c);
			markPosition = currentIndex;
		}

		// 2. 참조 ID가 유효하고 (숫자가 있고), 이미지 ID가 존재하는지 확인
		if (number.length() == 0)
			return markPosition;

		// 3. MARK_CHAR(참조 마크)와 참조 ID를 버퍼에 조립
		int referenceId = AppUtils.parseIntOr(number.toString(), 0);

		// A negative id skips both checks and is always copied through. For example, MARK_CHAR
		// followed by "12", with id 12 in imagePaths and flag 0x8000 set, appends MARK_CHAR and
		// then 12.
		if (referenceId >= 0) {
			// 3-1. 파싱된 ID를 미리 넣어둔 이미지 경로 맵(imagePaths)에서 조회하여 유효성 확인
			if (this.imagePaths.get(referenceId) == null)
				return markPosition;

			// 3-2. 이미지 표시 플래그 검사 (0x8000)
			if ((MainActivity.viewerFlags & 0x8000) == 0) {
				// 0x8000 플래그가 없을 때: 대체 텍스트 추가
				stringBuilder.append(this.suppressText);
				return markPosition;
			}
		}

		stringBuilder.append(MARK_CHAR);
		stringBuilder.append(referenceId);

		return markPosition;
	}

	/**
	 * pos enters on TABLE_CODE_CHAR and leaves on the last digit. The reference is dropped when
	 * there are no digits or when viewerFlags bit 0x8000 is clear. An id with no stored table
	 * becomes table_err, the id and ')'.
	 */
	private int parseTableRef(Spanned text,
							  StringBuilder out,
							  int pos, int len) {
		StringBuilder digits=new StringBuilder();

		/* 1. ID 숫자 파싱 */
		while (pos + 1 < len) {
			char c=text.charAt(pos + 1);
			if (!AppUtils.isDigitChar(c))	break;
			digits.append(c);
			pos++;
		}

		if (digits.length()==0) return pos;

		// The lookup uses -1 when the digits cannot be parsed, so such a reference never finds a
		// table.
		int id=AppUtils.parseIntOr(digits.toString(), -1);

		/* 2. 테이블 on/off 플랙*/
		if ((MainActivity.viewerFlags & 0x8000) == 0) {
			return	pos;
		}
		// 3. 테이블 ID 연결
		TextFlow table = getImage(id);
		if (table != null) {
			out.append(TABLE_TAG); out.append(id);
		} else {
			out.append(context.getString(StringIds.table_err));
			out.append(id); out.append(')');
		}
		return pos;
	}

	// 책의 스파인에 있는 아이템 이름 목록을 반환합니다.
	@Override
	public List getSpineHrefs() {
		Spine spine = this.book.getSpine();
		ArrayList<String> hrefPaths = new ArrayList<>();
		for (int i = 0; i < spine.size(); i++) {
			Resource item = spine.getResource(i);
			// 아이템이 null일 경우 빈 문자열을 추가합니다.
			hrefPaths.add(item != null ? item.getHref() : "");
		}
		return hrefPaths;
	}

	// 블록 기록을 비웁니다.
	void clearBlocks() {
		this.blocks.clear();
	}

	public Book getBook() {
		return this.book;
	}

	/**
	 * Copies each font file named in fontPaths out of the book and loads it as a Typeface keyed by
	 * font name. The file name is the source path plus "#" plus the href in Base64 with NO_WRAP
	 * and URL_SAFE (flag value 10). USB sources keep it beside the source path, while others place
	 * it under the cache directory. A file is copied again when it is missing or its length
	 * differs, and an IOException only skips that font.
	 */
	public HashMap loadFonts() {
		HashMap map = new HashMap();
		if (this.fontPaths.size() > 0) {
			for (String name : (Set<String>) this.fontPaths.keySet()) {
				String href = (String) this.fontPaths.get(name);
				Resource item = this.book.getResources().getByHref(href);
				if (item != null) {
					try {
						File file;
						if (UsbStorage.isUsbPath(this.sourceFile.getAbsolutePath())) {
							file = new File(this.sourceFile.getAbsolutePath() + "#"
									+ Base64.encodeToString(BrowserUtils.toUtf8Bytes(href), 10));
						} else {
							file = new File(this.context.getCacheDir() + "/" + this.sourceFile.getAbsolutePath() + "#"
									+ Base64.encodeToString(BrowserUtils.toUtf8Bytes(href), 10));
						}
						InputStream stream;
						stream = item.getInputStream();
						if (!file.canRead() || item.getSize() != file.length()) {
							file.getParentFile().mkdirs();
							//파일 복사
							OutputStream outputStream = new FileOutputStream(file);
							IOUtil.copy(stream, outputStream);
							outputStream.close();
							stream.close();
						}
						Typeface typeface = Typeface.createFromFile(file);
						if (typeface != null) {
							map.put(name, typeface);
						}
					} catch (IOException e) {
					}
				}
			}
		}
		return map;
	}

	// 캐시된 폰트 경로 맵을 반환합니다.
	HashMap getFontPaths() {
		return this.fontPaths;
	}

	// 이미지 첨부 설정 시, 이미지 대신 표시할 대체 텍스트를 반환합니다.
	String getSuppressText() {
		return this.suppressText;
	}

	/**
	 * Makes one resource the current content and returns true when it is ready to read. depth
	 * counts replacement-image hops and stops after 5. lineIndex and readState are cleared first,
	 * so a false return leaves nothing marked as loaded.
	 */
	boolean loadItem(Resource item, int depth) {
		lineIndex=	0;
		readState=	0;
		if(depth > 5) return false;
		if(item == null) return false;
		try{
			charset= "UTF-8";
			if (MediatypeService.XHTML.equals(item.getMediaType())) { // xhtml, html
				charset=	item.getInputEncoding();
				Document	document=	Jsoup.parse(item.getInputStream(),charset,item.getHref());
				Element		elem= document.body(); // body
				if (elem == null){
					//본문필요 "빈문서"로 읽기
					return startText(" ");
				}
				// base is (chapterIndex + 1) * 10000; it is handed to the builder and also used
				// below as the id of a chapter's replacement image.
				int base= getScrollOffset();
				// 스타일 시트 규칙 정의
				if(richMode){
					Element	styleSheet= document.head();
					ArrayList		css_list=	new ArrayList();
					if(styleSheet != null) {
						// Style rules from the head's stylesheets are collected into css_list;
						// elements matching them are then stripped from the body before building.
						CssUtils.CssRuleSet styleRules=CssUtils.collectStyleRules(styleSheet,this.book.getResources(),css_list);
						Element ce=	elem.children().first();
						if(ce != null) walkTree(ce,styleRules);
					}
					//xhtml 서식
					FontRegistry renderer= this.renderer= new FontRegistry(this);
					TextFlowBuilder flowBuilder=	new TextFlowBuilder(renderer,base,true);
					SpannableStringBuilder	body= flowBuilder.build(elem,css_list,this,0);
					// Chapter 0 is trimmed of leading and trailing characters at or below a space,
					// and then gets the title, author and language block appended.
					if (this.chapterIndex == 0) {//본문이 없는 이미지,표지->간단한 추가 정보
						int b2= 0, c2= body.length();//builder
						while (b2< c2 && body.charAt(b2)	<=	' ') b2++;
						while (b2< c2 && body.charAt(c2-1)	<=	' ') c2--;
						// An all-whitespace chapter 0 becomes a single drawable span showing the
						// book's cover image, or the placeholder box when that image cannot be
						// loaded.
						if (b2== c2) { // 본문이 공백뿐이면 표지 이미지로 대체
							String IMG_MARK="\uFFFC";
							body.clear(); body.append(IMG_MARK);

							Drawable cover=	null;
							Resource res = book.getCoverImage();
							if(res != null) {
								cover=	loadImageDrawable(res);
							}

							if (cover != null) {
								body.setSpan(new DrawableSpan(cover,null,null), 0, IMG_MARK.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}else {
								body.setSpan(new DrawableSpan(getPlaceholder(),null,null), 0, IMG_MARK.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						} else if (b2 >=	0 || c2 <= body.length()) {
							body= (SpannableStringBuilder)body.subSequence(b2, c2);
						}
						appendInfo(body);
					} else if (body.length()<10 && body.toString().trim().length()==0){
						return false;
					}
					styledText= body;
					contentKind= KIND_TEXT;
				} else {//text mode
					TreeSet		classes=new TreeSet(), ids=new TreeSet(), tags=new TreeSet();
					Element styleSheet= document.head();
					fontPaths.clear();
					// Plain mode refills fontPaths on every load, so loadFonts only sees fonts
					// referenced by the current chapter's head.
					if (styleSheet!=null) CssUtils.collectStylesAndFonts(styleSheet, this.book.getResources(), classes, ids, tags, fontPaths);
					CssUtils.CssRuleSet css=	new CssUtils.CssRuleSet(classes, ids, tags);
					Element	ce= elem.children().first();
					if (ce != null) walkTree(ce, css);
					FontRegistry		renderer= new FontRegistry(null);
					SpannableStringBuilder	fl=	new TextFlowBuilder(renderer,base,false).build(elem, null,
							this, 0);
					String text=toPlainText(fl);
					if (text.length()==0){
						//본문필요 "빈문서"로 읽기
						return	startText(" ");
					} else if (text.trim().equals(suppressText)	||	text.equals(OBJ_MARK+base)) {
						/* 대체 이미지 */
						Resource res= this.book.getResources().getByHref((String)imagePaths.get(base));
						if (res!=null) {
							return	loadItem( res,depth+1);
						} else	return	startText(context.getString(StringIds.image_err)+base+")");
					} else {
						contentKind= KIND_TEXT;
						textReader=new StringReader(	text);
						lineReader=	new	LineNumberReader(textReader);
					}
				}
				readState=	1;
				return	true;
			}
			if (MediatypeService.isBitmapImage( item.getMediaType())) {// IMAGE
				// Plain mode only records the resource under chapterIndex; it is decoded later
				// through renderCover or openStream.
				if (!richMode) { // 비트맵 지연 로드하기
					contentKind=	KIND_IMAGE;
					lineReader=	null;		imageItems.put(chapterIndex,	item);
				} else {
					contentKind= KIND_TEXT;
					String IMG_MARK="\uFFFC";
					SpannableStringBuilder	body=	new	SpannableStringBuilder();
					body.append(IMG_MARK);
					Drawable	image= loadImageDrawable(item);
					if (image == null) image = getPlaceholder();
					body.setSpan(new DrawableSpan(image,null,null), 0, IMG_MARK.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					styledText=	body;
				}
				readState=	1;
				return	true;
			}
			// Media that is neither XHTML nor a bitmap image leaves contentKind 0 and returns
			// false; any exception during loading also returns false.
			contentKind=	0;
			String IMG_MARK="\uFFFC";
			lineReader=	null;
			if (richMode) {
				SpannableStringBuilder	body=	new	SpannableStringBuilder();
				body.append(IMG_MARK);	styledText=	body;
			}
		} catch(Exception e) {}
		return false;
	}

	void setPendingAnchor(String anchor) {
		this.pendingAnchor = anchor;
	}

	void setSkipDuplicates(boolean skip) {
		this.skipDuplicates = skip;
	}

	public void setChapterIndex(int index) {
		this.chapterIndex = index;
	}

	void setLayoutFlags(int flags) {
		if (!this.richMode) {
			this.layoutFlags = flags;
		}
	}

	// 환경설정에서 글자색과 여백을 읽어 보기 영역 크기를 계산합니다.
	void loadPrefs() {
		SharedPreferences prefs = this.context.getSharedPreferences("guelga-pref", 0);
		// Stores the colour in the shared MainActivity field too, so other views draw with the
		// same text colour.
		this.textColor = prefs.getInt("tcolor", -2236963);
		int padding = prefs.getInt("padding", ReaderView.displayFlags);
		// padding packs the horizontal margin in the low 16 bits and the vertical margin in the
		// high 16. Example: 0x00300020 gives 32 and 48. With a vertical value of 0, a horizontal
		// value of 30 gives a top margin of 20.
		int horizontal = padding & 0xffff;
		int vertical = padding >> 16 & 0xffff;
		int top = vertical == 0 ? horizontal * 2 / 3 : vertical;
		Display display = ((WindowManager) this.context.getSystemService("window")).getDefaultDisplay();
		// Each dimension loses its margin on both sides.
		this.viewWidth = display.getWidth() - horizontal * 2;
		this.viewHeight = display.getHeight() - top * 2;
		MainActivity.textColor = this.textColor;
	}

	@Override
	public void init() {
		// An already loaded chapter is only rewound to its first line, not parsed again.
		if (this.readState == 1) {
			this.lineIndex = 0;
			return;
		}
		if (this.book == null) {
			return;
		}
		// If chapter 0 yields nothing, the book.getCoverImage() item is loaded instead and the index stays 0.
		if (!loadItem(this.book.getSpine().getResource(this.chapterIndex), 0)
				&& this.chapterIndex == 0) {
			this.contentKind = KIND_IMAGE;
			Resource item = this.book.getCoverImage();
			if (item != null) {
				loadItem(item, 0);
			}
		}
	}

	@Override
	public void reset() {
		this.readState = 0;
	}

	@Override
	public void close() {
	}

	@Override
	public long size2() {
		return this.sourceFile.length();
	}

	@Override
	public int getChapterIndex() {
		return this.chapterIndex;
	}

	@Override
	public int getPosition() {
		return 16;
	}

	@Override
	public boolean previous() {
		if (this.layoutFlags >= 4) {
			return false;
		}
		return moveChapter(false);
	}


	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getCharset() {
		return this.charset;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(this.bookFile);
	}

	@Override
	public byte[] readBytes() {
		return null;
	}

	@Override
	public Drawable getPlaceholder() {
		// The bitmap is built once, with a side of a third of the shorter view side, and shared by
		// every drawable this method returns.
		if (this.placeholderBitmap == null) {
			int shorterSide = Math.min(this.viewWidth, this.viewHeight);
			int bitmapSize = shorterSide / 3;
			this.placeholderBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(this.placeholderBitmap);
			canvas.drawColor(0);

			Paint borderPaint = new Paint();
			borderPaint.setColor(this.textColor);
			borderPaint.setStyle(Paint.Style.STROKE);

			// 테두리만 있는 사각형을 그립니다.
			canvas.drawRect(1, 1, bitmapSize - 1, bitmapSize - 1, borderPaint);
		}

		return new BitmapDrawable(this.placeholderBitmap) {
			public int getIntrinsicHeight() {
				return placeholderBitmap.getHeight();
			}

			public int getIntrinsicWidth() {
				return placeholderBitmap.getWidth();
			}
		};
	}

	@Override
	public void setDefaultTypeface(Typeface typeface) {
		// The font goes to the FontRegistry created by the most recent rich-mode loadItem.
		FontEntry entry = new FontEntry("default", typeface);
		this.renderer.addFont(entry);
	}

	@Override
	public Resource findResource(String href) {
		return this.book.getResources().getByHref(href);
	}

	@Override
	public void select(String s) {}

	@Override
	public void setTextColor(int color) {
		this.textColor = color;
	}

	@Override
	public int getLineCount() {
		// Reports contentKind (0, KIND_IMAGE or KIND_TEXT) instead of a count of lines.
		return contentKind;
	}

	@Override
	public SpannableStringBuilder getStyledText() {
		return this.styledText;
	}

	@Override
	public int getProgress() {
		// readLine increments lineIndex per line returned, so this is 0 after the first line.
		return this.lineIndex - 1;
	}

	@Override
	public float scale(float pct) {
		int flags = this.layoutFlags;

		//페이지 단위
		if ((flags & 4) != 0 || (flags & 8) != 0)
			return pct;

		int totPage = this.book.getSpine().size();
		if (totPage == 0)
			return 0.0f;

		//전체 페이지로 재조정
		return (int) (((pct * 10.0f) + ((this.chapterIndex)* 1000)) / totPage) / 10.0f;
	}

	@Override
	public List getFiles() {
		// Each key is a chapter index as a string, the form that exists parses back into
		// chapterIndex.
		ArrayList keys = new ArrayList();
		for (int i = 0; i < this.book.getSpine().size(); i++) {
			keys.add(String.valueOf(i));
		}
		return keys;
	}

	@Override
	public String getTitle() {
		// This chapter-index string is the key stored in both anchors and blocks.
		return String.valueOf(this.chapterIndex);
	}

	@Override
	public String toPlainText(Spanned text) {
		int len = text.length();
		boolean textStarted = false;
		StringBuilder strBuf = new StringBuilder();
		int pos = 0;

		while (pos < len) {
			char ch = text.charAt(pos);
			if ((ch >= 0x2000 && ch < 0x200B) || ch == 0x202F || ch == 0x205F) {
				if (textStarted) {
					strBuf.append(' ');
				}
			} else if ((ch <= 0x200A || ch >= 0x2010) && (ch <= 0x2029 || ch >= 0x202F)
					&& (ch <= 0x205F || ch >= 0x2070) && ch != 0xFEFF) {
				if (ch != 0x2028 && ch != 0x2029) {
					if (ch > 32) {
						if (ch == MARK_CHAR) {
							int next = pos + 1;
							if (next < len && text.charAt(next) == TABLE_CODE_CHAR) {
								// parseTableRef receives the code character's position and returns
								// the last digit consumed, which the loop's pos++ then steps past.
								pos = parseTableRef(text, strBuf, next, len);
							} else {
								pos = parseRefLink(text, strBuf, pos, len);
							}
						} else {
							strBuf.append(ch);
						}
						textStarted = true;
					} else if (textStarted) {
						strBuf.append(ch);
					}
				} else if (textStarted) {
					strBuf.append('\n');
				}
			}
			pos++;
		}
		if (textStarted == false) {
			return "";
		}
		int end = strBuf.length();
		if (end == 0) {
			return "";
		}
		// Trailing characters at or below a space are cut, so the result never ends in whitespace.
		while (end > 0 && strBuf.charAt(end - 1) <= 32) {
			end--;
		}
		return strBuf.substring(0, end);
	}

	@Override
	public void findAnchor(String href, int[] o) {
		AnchorRef ref = (AnchorRef) this.anchors.get(href);
		if (ref == null) {
			return;
		}
		int lineNo = 0;
		BlockRecord prevBlock = null;
		Iterator it = this.blocks.iterator();

		while (true) {
			if (it.hasNext()) {
				BlockRecord block = (BlockRecord) it.next();
				if (ref.anchorId.equals(block.chapterId) && ref.offset >= block.start && ref.offset < block.start + block.length) {
					o[0] = lineNo + block.lineCount;
					o[1] = ref.offset - block.start;
					break;
				}

				if (prevBlock != null) {
					if (block.chapterId.equals(prevBlock.chapterId)) {
						continue;
					}
					lineNo += block.lineCount;
				}

				prevBlock = block;
			} else {
				break;
			}
		}
	}

	// 현재 챕터의 블록 위치를 기록합니다.
	void addBlock(int start, int length, int lineCount) {
		this.blocks.add(new BlockRecord(this.getTitle(), start, length, lineCount));
	}

	// 테이블 ID에 플로우 객체를 연결합니다. Skip Dup 플래그가 설정된 경우 중복 추가를 방지합니다.
	@Override
	public void putTable(int id, TextFlow tf) {
		// With skipDuplicates set, the first table stored for an id is kept; otherwise a later
		// table replaces it.
		if (!this.skipDuplicates || !this.tables.containsKey(id)) {
			this.tables.put(id, tf);
		}
	}

	public void clearTableSearch() {
		for (TextFlow tf : (Collection<TextFlow>) this.tables.values()) {
			tf.clearSearch();
		}
	}

	@Override
	public PageSource.ImageItem getFontStyle() {
		// Marks the chapter as consumed, so the next init reloads it.
		this.readState = 2;

		String titleText;
		String subtitleText;
		boolean isTitle;

		if (this.chapterIndex == 0) {
			titleText = this.title; // 책 제목
			subtitleText = this.author; // 지은이
			isTitle = true;
		} else {
			// Chapters other than 0 use image_err, the chapter number and ")" as the fallback
			// text, drawn at 14dp with no subtitle.
			titleText = this.context.getString(StringIds.image_err) + this.chapterIndex + ")";
			subtitleText = null;
			isTitle = false;
		}

		return renderCover(titleText, subtitleText, isTitle);
	}

	@SneakyThrows
	@Override
	public void release() {
		// No archive is open when the constructor found no USB document.
		if (this.archive != null) this.archive.close();
		// Each table is cleared of search state and reset before the map is emptied.
		for (TextFlow tf : (Collection<TextFlow>) this.tables.values()) {
			tf.clearSearch();
			tf.reset();
		}
		this.tables.clear();
	}

	@Override
	public int getLayoutFlags() {
		return this.layoutFlags;
	}

	@Override
	public boolean hasEntry(String name) {
		int current = this.chapterIndex;
		Spine spine = this.book.getSpine();
		int index = 0;
		while (index < spine.size()) {
			Resource spineItem = spine.getResource(index);
			if (!spineItem.getHref().equals(name)) {
				index++;
			} else if (this.layoutFlags >= 4) {
				this.chapterIndex = index;
				return true;
			} else {
				if (index != current) {
					this.chapterIndex = index;
					// As in init, a failing chapter 0 falls back to the book.getCoverImage() item.
					if (!loadItem(spineItem, 0) && this.chapterIndex == 0) {
						loadItem(this.book.getCoverImage(), 0);
						return true;
					}
					return true;
				}
				if (!richMode && this.lineReader != null) {
					try {
						this.textReader.reset();
						this.lineReader = new LineNumberReader(this.textReader);
					} catch (Exception e) {
					}
				}
				this.readState = 1;
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean exists(String key) {
		int previous = this.chapterIndex;
		try {
			// A key that is not a number selects chapter 0; chapterIndex changes even when this
			// method later returns false.
			this.chapterIndex = Integer.parseInt(key);
		} catch (Exception e) {
			this.chapterIndex = 0;
		}
		if (this.layoutFlags >= 4) {
			return true;
		}
		// A negative index clears the loaded content and returns false; the same index as before
		// is only rewound.
		if (this.chapterIndex >= 0) {
			if (previous != this.chapterIndex) {
				if (!loadItem(this.book.getSpine().getResource(this.chapterIndex), 0)) {
					if (this.chapterIndex == 0) {
						return loadItem(this.book.getCoverImage(), 0);
					}
					return false;
				}
			} else {
				if (!richMode && this.lineReader != null) {
					try {
						this.textReader.reset();
						this.lineReader = new LineNumberReader(this.textReader);
					} catch (Exception e) {
					}
				}
				this.readState = 1;
			}
			return true;
		}
		this.readState = 0;
		this.contentKind = 0;
		this.lineReader = null;
		return false;
	}

	@Override
	public void reload() {
		String anchor = this.pendingAnchor;
		if (anchor != null) {
			// The pending value is fed to exists as a chapter key, then cleared, so it is applied
			// once.
			exists(anchor);
			this.pendingAnchor = null;
		}
	}

	@Override
	public String getName() {
		return this.bookFile.getName();
	}

	@Override
	public boolean next() {
		if (this.layoutFlags >= 4) {
			return false;
		}
		return moveChapter(true);
	}

	@Override
	public int getIndex() {
		return 0;
	}

	@Override
	public int getScrollOffset() {
		// Example: chapter 0 gives 10000 and chapter 3 gives 40000; openStream relies on these
		// values being at least 10000.
		return (this.chapterIndex + 1) * 10000;
	}

	@SneakyThrows
	@Override
	public String readLine() {
		this.readState = 2;//read
		// Rich mode returns no lines, because its content is read through getStyledText.
		if (this.richMode) {
			return null;
		}
		LineNumberReader lineNumberReader = this.lineReader;
		if (lineNumberReader == null) {
			return null;
		}
		String nextLine = lineNumberReader.readLine();
		if (nextLine != null) {
			this.lineIndex++;
		}
		return nextLine;
	}

	@Override
	public List getChapterList() {
		Spine spine = this.book.getSpine();
		ArrayList chapterList = new ArrayList();
		String chapterLabel = this.context.getString(StringIds.chapter);
		for (int i = 0; i < spine.size(); i++) {
			Resource item = spine.getResource(i);
			if (item != null) {
				String href = item.getHref();
				if (href != null) {
					if (item.getTitle() != null) {
						// Example: with the label "Chapter {0}", spine item 0 at a.html without a
						// title gives "-\tChapter 1(#0)\ta.html".
						chapterList.add("-\t" + chapterLabel.replace("{0}", String.valueOf(i + 1)) + "(#" + i + "):" + item.getTitle() + "\t" + href);
					} else {
						chapterList.add("-\t" + chapterLabel.replace("{0}", String.valueOf(i + 1)) + "(#" + i + ")\t" + href);
					}
				}
			}
		}
		return chapterList;
	}

	public static Drawable loadImageDrawable(Resource	im) throws IOException {
		// Above API 30, only the image bounds are read here, and the bitmap is decoded on the
		// first draw. Older versions decode at once. Either way, zero or unreadable dimensions
		// return null.
		if (Build.VERSION.SDK_INT >30) {
			BitmapFactory.Options o=	new	BitmapFactory.Options();
			o.inJustDecodeBounds=	true; BitmapFactory.decodeStream(im.getInputStream(),null,o);
			final int width=	o.outWidth, height=	o.outHeight;
			if( width<=0 || height<=0 ) return null;
			return new	BitmapDrawable() {
				@Override public void draw(android.graphics.Canvas canvas) {
					if(Build.VERSION.SDK_INT >30) {
						if (getBitmap()==null)
							try {
								setBitmap(BitmapFactory.decodeStream(im.getInputStream()));
							} catch(IOException ioe) {}
					}super.draw(canvas);
				}
				public int getIntrinsicHeight() { return height; }
				public int getIntrinsicWidth() { return width; }
			};
		} try {
			Bitmap bmp=BitmapFactory.decodeStream(im.getInputStream());
			if (bmp == null || bmp.getWidth() <= 0 || bmp.getHeight() <= 0) return null;
			return new BitmapDrawable(bmp) {
				public int getIntrinsicHeight() { return bmp.getHeight(); }
				public int getIntrinsicWidth() { return bmp.getWidth(); }
			};
		} catch(Exception e) { return null; }
	}

	@Override
	public void putImagePath(int n, String path) {
		imagePaths.put(n,path);
	}

	@Override
	public TextFlow	getImage(int n) {
		return (TextFlow)tables.get(n);
	}

	// 이미지 리소스를 InputStream으로 반환합니다.
	@Override
	public InputStream openStream(int rid) {
		String fp;
		// Ids below 10000 name a chapter whose image was deferred in imageItems; larger ids are
		// image hrefs from imagePaths. The href is tried as stored, then URL-decoded.
		if (rid<10000) {
			Resource im= (Resource)imageItems.get(rid);
			if(im != null) try {
				// 지연 로딩된 이미지의 스트림을 반환
				return	im.getInputStream();
			} catch(Exception e) {			return	null;		}
			return	null;
		} else if ((fp=(String)imagePaths.get(rid))!=null) {
			try {
				Resource im= book.getResources().getByHref(fp);
				if (im==null) {	im= book.getResources().getByHref(URLDecoder.decode(fp, "UTF-8")); if (im == null) return null; }
				return im.getInputStream();
			} catch (Exception e) { return null; }
		} return null;
	}

	@Override
	public HashMap getImagePaths() { return imagePaths; }

	// 목차(TOC)를 재귀적으로 수집합니다. (최대 깊이 5)
	@Override
	public List getEntries() {
		ArrayList filePath= new ArrayList();
		// TOC references are collected from depth 0, and nothing is collected when the book failed
		// to open.
		if(book != null) collectToc(filePath,book.getTableOfContents().getTocReferences(),0);
		return	filePath;
	}

	// 앵커 ID와 현재 챕터 내 위치를 기록합니다.
	@Override
	public void addAnchor(String id, int refPosition) {
		// The anchor records the current chapter's key, so findAnchor only matches blocks from the
		// same chapter.
		anchors.put(id,new	AnchorRef(getTitle(),refPosition));
	}

	private class AnchorRef {
		String	anchorId;
		int			offset;
		AnchorRef(String key, int pos) { anchorId=key;offset=pos; }
	}

	private class BlockRecord {
		String		chapterId;
		int			start, length, lineCount;
		BlockRecord(String key,int st,int le, int lc) { chapterId=key; start=st; length=le; lineCount=lc; }
	}
}
