/*
 * Shortens a string to fit a pixel width by summing per-character widths kept as integers scaled
 * by 100, then cutting at the end, the middle or the start with a three-dot marker. forLocale
 * picks a ScriptMatcher that decides which non-ASCII chars are measured one by one; all other
 * non-ASCII chars count as one fixed sample width. setPaint must run before any measuring.
 * ellipsize is the entry point: it subtracts the prefix and side-text widths and then chooses a
 * mode from MainActivity.fabFlags bits. All measuring methods share scratch fields on the
 * instance.
 */
package my.download;

import android.content.Context;
import android.graphics.Paint;
import android.util.SparseArray;

import java.util.Locale;

/**
 * Custom text ellipsizer that measures text width using cached character widths,
 * supports CJK double-width characters, and handles different ellipsize modes
 * (end, start/rtl, middle).
 */
public class TextEllipsizer
{
    Paint paint;

    /**
     * Maps a char value to its measured width times 100; filled lazily for ASCII and
     * matcher-accepted chars only.
     */
    SparseArray widthCache = new SparseArray();
    char[] charBuffer = new char[1];

    /**
     * Width times 100 charged for every char that is neither ASCII nor accepted by the matcher, so
     * such chars are never measured one by one.
     */
    int ideographWidth;
    int ellipsisWidth;
    int gapWidth;

    // reused scratch fields
    int index;
    /**
     * Shared by measureWidth, truncateEnd and truncateMiddle, so calls on one instance must not
     * overlap or nest.
     */
    int runWidth;
    char currentChar;
    int length;
    Integer cachedWidth;
    ScriptMatcher matcher;

    /**
     * Reused by ellipsize to reverse the text for start ellipsizing.
     */
    StringBuilder reverseBuffer = new StringBuilder();

    private TextEllipsizer(ScriptMatcher m)
    {
        matcher = m;
    }

    static TextEllipsizer forLocale(Locale loc)
    {
        // Chinese and Japanese get CJK punctuation and full-width ranges, the listed Latin
        // languages get Latin-1 and Latin Extended ranges, and any other language gets NoMatcher,
        // so only ASCII is measured exactly.
        String lang = loc.getLanguage();

        if (lang.equals(Locale.CHINESE.getLanguage()))
        {
            return new TextEllipsizer(new CjkMatcher());
        }
        if (lang.equals(Locale.JAPANESE.getLanguage()))
        {
            return new TextEllipsizer(new JapaneseMatcher());
        }
        if (isLatinLanguage(lang))
        {
            return new TextEllipsizer(new LatinExtendedMatcher());
        }
        return new TextEllipsizer(new NoMatcher());
    }

    // Width (scaled by 100) of a sample wide character for the app's language.
    static int getSampleCharWidth(Context context, Paint paint)
    {
        String sample = "";

        String lang = AppUtils.getAppLocale().getLanguage();

        // Korean or English share one sample, Thai and Russian or Vietnamese get their own, and
        // every other language measures the string resource.
        if (lang.equals(Locale.KOREAN.getLanguage()) || lang.equals(Locale.ENGLISH.getLanguage()))
            sample = "가";
        else if ("TH".equalsIgnoreCase(lang))
            sample = "ก";
        else if ("RU".equalsIgnoreCase(lang) || "VI".equalsIgnoreCase(lang))
            sample = "É";
        else
            sample = context.getString(StringIds.firstStringId);


        return (int)(paint.measureText(sample) * 100);
    }

    /**
     * Must be called before measureWidth or ellipsize, since those read paint and the three
     * derived widths.
     */
    void setPaint(Context context, Paint paint)
    {
        this.paint = paint;
        ideographWidth = getSampleCharWidth(context, paint);
        ellipsisWidth = (int) (paint.measureText("...") * 100);
        // Three spaces, the same separator ellipsize inserts after q.
        gapWidth = (int) (paint.measureText("   ") * 100);
    }

    int measureWidth(String message)
    {
        runWidth = 0;
        length = message.length();

        for (index = 0; index < length; index++)
        {
            currentChar = message.charAt(index);
            // Chars below '\200' (128) and those accepted by the matcher use their cached or
            // freshly measured width.
            if ((currentChar >= '\000' && currentChar < '\200') || matcher.matches(currentChar))
            {
                cachedWidth = (Integer) widthCache.get(currentChar);
                if (cachedWidth == null)
                {
                    charBuffer[0] = currentChar;
                    cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
                    widthCache.put(currentChar, cachedWidth);
                }
            }
            else
            {
                cachedWidth = ideographWidth;
            }

            runWidth += cachedWidth;
        }
        return runWidth;
    }

    private String truncateEnd(String q, int d, boolean ellipsizeEnd)
    {
        // A zero budget yields an empty string. A negative budget also yields "" for strings
        // longer than one char, because the first char already passes the limit.
        if (d == 0)
        {
            return "";
        }

        runWidth = 0;
        length = q.length();

        for (index = 0; index < length; index++)
        {
            currentChar = q.charAt(index);
            if ((currentChar >= '\000' && currentChar < '\200') || matcher.matches(currentChar))
            {
                cachedWidth = (Integer) widthCache.get(currentChar);
                if (cachedWidth == null)
                {
                    charBuffer[0] = currentChar;
                    cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
                    widthCache.put(currentChar, cachedWidth);
                }
            }
            else
            {
                cachedWidth = ideographWidth;
            }

            runWidth += cachedWidth;

            if (ellipsizeEnd)
            {
                // Example with 1000 per char, ellipsis 1500, d 5000 and "abcdefgh": at index 3 the
                // sum is 4000+1500 ≥ 5000, so "abc..." is returned and the overflowing char is
                // dropped. The length - index > 1 test lets a string whose last char alone
                // overflows come back whole.
                if (runWidth + ellipsisWidth >= d && length - index > 1)
                {
                    if (index == 0)
                    {
                        return "";
                    }

                    if (length - index > 1)
                    {
                        return q.substring(0, index) + "...";
                    }
                }
            }
            else if (runWidth >= d && length - index > 1)
            {
                if (index == 0)
                {
                    return "";
                }

                return q.substring(0, index);
            }
        }

        return q;
    }

    private String truncateMiddle(String q, int d)
    {
        if (d == 0)
        {
            return "";
        }

        runWidth = 0;
        length = q.length();

        // start of the kept tail, measured from the end towards the middle
        int right = length - 1;

        for (index = 0; index < length; index++)
        {
            currentChar = q.charAt(index);
            if ((currentChar >= '\000' && currentChar < '\200') || matcher.matches(currentChar))
            {
                cachedWidth = (Integer) widthCache.get(currentChar);
                if (cachedWidth == null)
                {
                    charBuffer[0] = currentChar;
                    cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
                    widthCache.put(currentChar, cachedWidth);
                }
            }
            else
            {
                cachedWidth = ideographWidth;
            }
            runWidth += cachedWidth;

            // Checked before the mirror char is added, so the returned tail starts at the previous
            // right, which is already counted.
            if (runWidth + ellipsisWidth >= d)
            {
                if (index == 0)
                {
                    return "";
                }

                return q.substring(0, index) + "..." + q.substring(right, length);
            }

            right = length - index - 1;
            if (right > index)
            {
                currentChar = q.charAt(right);
                if ((currentChar >= '\000' && currentChar < '\200')
                    || matcher.matches(currentChar))
                {
                    cachedWidth = (Integer) widthCache.get(currentChar);
                    if (cachedWidth == null)
                    {
                        charBuffer[0] = currentChar;
                        cachedWidth = (int) (paint.measureText(charBuffer, 0, 1) * 100);
                        widthCache.put(currentChar, cachedWidth);
                    }
                }
                else
                {
                    cachedWidth = ideographWidth;
                }
                runWidth += cachedWidth;
            }

            // When the two ends meet, the whole string is returned if its total width fits in d.
            if (index == right ||
                index == length - index - 2)
            {
                if (runWidth <= d)
                {
                    return q;
                }
            }

            // Example with 1000 per char, ellipsis 1500, d 6000 and "abcdefgh": after a, h, b, g
            // the sum is 4000; adding c gives 5000+1500 ≥ 6000 at the first check, which returns
            // "ab...gh".
            if (runWidth + ellipsisWidth >= d)
            {
                if (index == 0)
                {
                    return "";
                }

                return q.substring(0, index) + "..." + q.substring(right, length);
            }
        }

        return q;
    }

    String ellipsize(String q, String s1, String s2, int width)
    {
        // A null s2 gives "" no matter what q and s1 hold.
        if (s2 == null)
        {
            return "";
        }

        // Budget in width-times-100 units. Example: width 200, q null, s1 3000, gap 900 gives
        // 20000 - 3900 = 16100. s1 is only measured here and never appears in the result.
        int maxWidth = width * 100 - ((q != null ? measureWidth(q) + gapWidth : 0) + measureWidth(s1) + gapWidth);

        // Bits 0x800 or 0x20000 select start ellipsizing: the reversed text is cut at its end and
        // reversed back. Example: "abcdefgh" becomes "hgf..." and then "...fgh".
        if ((MainActivity.fabFlags & 0x800) != 0 || (MainActivity.fabFlags & 0x20000) != 0)
        {
            reverseBuffer.setLength(0);
            reverseBuffer.append(s2);
            String reversed = truncateEnd(reverseBuffer.reverse().toString(), maxWidth, true);
            reverseBuffer.setLength(0);
            reverseBuffer.append(reversed);
            return q != null ? q + "   " + reverseBuffer.reverse().toString() : reverseBuffer.reverse().toString();
        }

        // Bit 0x1000 selects middle ellipsizing; otherwise the end is cut, with the marker only
        // when bit 0x2000 is set.
        if ((MainActivity.fabFlags & 0x1000) != 0)
        {
            String truncated = truncateMiddle(s2, maxWidth);
            return q != null ? q + "   " + truncated : truncated;
        }

        String truncated = truncateEnd(s2, maxWidth, (MainActivity.fabFlags & 0x2000) != 0);
        return q != null ? q + "   " + truncated : truncated;
    }

    interface ScriptMatcher
    {
        boolean matches(char charAt);
    }

    /**
     * Accepts nothing, so only ASCII chars get their own measured width.
     */
    static class NoMatcher implements ScriptMatcher
    {
        @Override
        public boolean matches(char charAt)
        {
            return false;
        }
    }

    static class CjkMatcher implements ScriptMatcher
    {
        @Override
        public boolean matches(char charAt)
        {
            return charAt >= '　' && charAt <= '\u303f' ||
                   charAt >= '＀' && charAt <= '\uffef';
        }
    }

    static class JapaneseMatcher implements ScriptMatcher
    {
        @Override
        public boolean matches(char charAt)
        {
            return charAt >= '　' && charAt <= '\u30ff' ||
                   charAt >= '＀' && charAt <= '\uffef';
        }
    }

    static class LatinExtendedMatcher implements ScriptMatcher
    {
        @Override
        public boolean matches(char charAt)
        {
            // Covers Latin-1 Supplement through Latin Extended-B, plus the span of Latin Extended
            // Additional bounded by the two literal chars.
            return charAt >= '\u00a0' && charAt <= '\u024f' ||
                   charAt >= 'Ḃ' && charAt <= 'ỳ';
        }
    }

    public static boolean isLatinLanguage(String lang)
    {
        // Case-insensitive match against twelve language codes.
        return lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) ||
               lang.equalsIgnoreCase("da") ||
               lang.equalsIgnoreCase("nl") ||
               lang.equalsIgnoreCase(Locale.FRENCH.getLanguage()) ||
               lang.equalsIgnoreCase(Locale.GERMAN.getLanguage()) ||
               lang.equalsIgnoreCase("fi") ||
               lang.equalsIgnoreCase("is") ||
               lang.equalsIgnoreCase("ga") ||
               lang.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) ||
               lang.equalsIgnoreCase("es") ||
               lang.equalsIgnoreCase("no") ||
               lang.equalsIgnoreCase("pt");
    }
}
