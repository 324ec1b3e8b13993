// Stand-in for HtmlSpanner's StyleValue (net.nightwhistler.htmlspanner.style, not served by
// Maven): parse(String) of a CSS length and its number.
package net.nightwhistler.htmlspanner.style;

public class StyleValue {
    private final float floatValue;
    private final String unit;

    private StyleValue(float floatValue, String unit) {
        this.floatValue = floatValue;
        this.unit = unit;
    }

    /** "1.5em" gives 1.5 in em, "0" gives 0; null when the text does not start with a number. */
    public static StyleValue parse(String value) {
        int end = 0;
        while (end < value.length() && (Character.isDigit(value.charAt(end)) || value.charAt(end) == '.'
                || (end == 0 && value.charAt(end) == '-')))
            end++;
        try {
            return new StyleValue(Float.parseFloat(value.substring(0, end)), value.substring(end));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public float getFloatValue() {
        return floatValue;
    }

    public String getUnit() {
        return unit;
    }
}
