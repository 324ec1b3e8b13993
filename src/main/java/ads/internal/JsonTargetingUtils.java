/*
 * Turns Gson values into compact parameter text and tests them against fg1 conditions, with flags
 * and limits read from oy0 and fg1. serializeElement and serializeObject recurse into each other
 * for nested values, while formatNumber and formatBooleanParam shape single values.
 * matchesCondition acts on the first kind flag a condition has, using matchesObjectCondition and
 * walkJsonPath for array items that carry a path. parseVersion separately fills a bo from a dotted
 * version string.
 */
package ads.internal;

import ads_mobile_sdk.bo;
import ads_mobile_sdk.fg1;
import ads_mobile_sdk.oy0;
import ads_mobile_sdk.rp0;
import ads_mobile_sdk.z_2;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import app.provider.a0_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class JsonTargetingUtils {
    public static final bo parseVersion(String versionString) {
        z_2 builder = bo.o();
        // A null versionString skips y0 and takes ta.o_2.j() instead.
        List<String> parts = versionString != null ? pb.o_2.y0(versionString, new String[]{"."}, false, 0, 6, null) : ta.o_2.j();
        // Only exactly three parts set d, f and e; any other count leaves the builder at its
        // defaults, and a part that pb.o_2.p turns into null contributes 0.
        if (parts.size() == 3) {
            Long l = pb.o_2.p(parts.get(0));
            builder.d(l != null ? l.longValue() : 0L);
            Long l2 = pb.o_2.p(parts.get(1));
            builder.f(l2 != null ? l2.longValue() : 0L);
            Long l3 = pb.o_2.p(parts.get(2));
            builder.e(l3 != null ? l3.longValue() : 0L);
        }
        rp0 built = builder.a();
        return (bo) built;
    }

    public static final JsonElement findJsonElement(JsonObject root, ImmutableList2 immutableList2) {
        return walkJsonPath(root, immutableList2);
    }

    /**
     * Returns whether the element reads as expectedBoolean, or null when it reads as neither.
     * Numbers are true when their longValue exceeds 0, so 0.9 counts as false. Text is lowercased
     * with Locale.ROOT, so "TRUE" against false gives false; objects, arrays and JsonNull go
     * through toString and give null.
     */
    public static Boolean toBooleanOrNull(JsonElement element, boolean expectedBoolean) {
        String string;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean() == expectedBoolean;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return expectedBoolean == (element.getAsJsonPrimitive().getAsNumber().longValue() > 0);
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            string = element.getAsString();
        } else {
            string = element.toString();
        }
        String lowerCase = string.toLowerCase(Locale.ROOT);
        List<String> trueValues = ta.o_2.m(new String[]{"1", "t", "true"});
        boolean b1 = trueValues.contains(lowerCase);
        boolean b2 = ta.o_2.m(new String[]{"0", "f", "false"}).contains(lowerCase);
        if (b1 || b2) {
            return expectedBoolean == b1;
        }
        return null;
    }

    /**
     * Scales by y() when H() is set, then: with I() it truncates toward zero at A() decimals (5
     * when A() is negative), e.g. 1.23456 with A()=2 becomes 123.456, cut to 123, then 1.23; with
     * D() it cuts toward zero to a multiple of the integer step p(), so 17 with step 5 gives 15
     * and -17 gives -15; otherwise fractions print with five decimals and whole values become a
     * Long via jb.a_2.e.
     */
    public static String formatNumber(double value, oy0 motionSearchValue) {
        double scaled = value * (motionSearchValue.H() ? motionSearchValue.y() : 1.0);
        int decimals;
        Object number;
        if (motionSearchValue.I()) {
            if (motionSearchValue.A() >= 0) {
                decimals = motionSearchValue.A();
            } else {
                decimals = 5;
            }
            double factor = Math.pow(10.0, decimals);
            number = Double.valueOf(((long) (scaled * factor)) / factor);
        } else if (motionSearchValue.D()) {
            // round down to a multiple of the configured step
            long stepped = (long) (scaled / motionSearchValue.p()) * motionSearchValue.p();
            decimals = 5;
            number = stepped;
        } else if (scaled != Math.floor(scaled)) {
            decimals = 5;
            number = scaled;
        } else {
            Long rounded = jb.a_2.e(scaled);
            decimals = 5;
            number = rounded;
        }
        String formatted;
        if (number instanceof Double) {
            a0_2 companion = a0_2.a;
            // Locale.US fixes '.' as the decimal mark that the trimming step below looks for.
            formatted = String.format(Locale.US, "%." + decimals + "f", number);
        } else if (number instanceof Float) {
            a0_2 companion = a0_2.a;
            formatted = String.format(Locale.US, "%." + decimals + "f", number);
        } else {
            a0_2 companion = a0_2.a;
            // Long results print with %d, so decimals has no effect on them.
            formatted = String.format(Locale.US, "%d", number);
        }
        // Trimming is gated on a '.' because '0*$' alone would also eat the zeros of a whole
        // result such as "100"; "2.50000" ends as "2.5".
        if (pb.o_2.O(formatted, ".", false, 2, null)) {
            formatted = new pb.l_2("0*$").f(formatted, "");
            formatted = new pb.l_2("\\.$").f(formatted, "");
        }
        return formatted;
    }

    /**
     * Gives "1" or "0" for values toBooleanOrNull recognizes; a true value is dropped when t() is
     * set, a false one when s() is set, and unrecognized input always returns null.
     */
    public static final String formatBooleanParam(JsonElement bool, oy0 motionSearchValue) {
        Boolean parsed = toBooleanOrNull(bool, true);
        if (parsed != null) {
            boolean booleanValue = parsed.booleanValue();
            if (booleanValue && motionSearchValue.t()) return null;
            if (!booleanValue && motionSearchValue.s()) return null;
            return booleanValue ? "1" : "0";
        }
        return null;
    }

    /**
     * Writes each key, in the object's key order, as key + v() + serialized value and joins kept
     * entries with u(). An entry is dropped when r() is positive and its value alone, not counting
     * the key, is longer than r(); the G()/x() limit counts only kept entries.
     */
    public static String serializeObject(JsonObject object, oy0 motionSearchValue) {
        int limit;
        if (motionSearchValue.G()) {
            limit = motionSearchValue.x();
        } else {
            limit = -1;
        }
        Set<String> keys = object.keySet();
        List<String> list = new ArrayList();
        for (String entry : keys) {
            JsonElement value = object.get(entry);
            String serializedValue = serializeElement(value, motionSearchValue);
            String segmentScore = (motionSearchValue.r() <= 0 || serializedValue.length() <= motionSearchValue.r())
                    ? entry + motionSearchValue.v() + serializedValue
                    : null;
            if (segmentScore != null) {
                list.add(segmentScore);
            }
        }
        String string = motionSearchValue.u();
        String input = ta.o_2.L(list, string, null, null, limit, "", null, 38, null);
        // drop the separator left behind when the entry limit cuts the list short
        int end = input.length();
        // With a limit of 2 and three kept entries, end shrinks by u().length(); with two kept
        // entries nothing is removed.
        if (limit > 0 && list.size() > limit) {
            end -= string.length();
        }
        return input.substring(0, end);
    }

    public static final void appendQueryParam(Uri.Builder builder, String key, String value) {
        // Null and empty values are never appended.
        if (value != null && (value.length() > 0 ? value : null) != null) {
            builder.appendQueryParameter(key, value);
        }
    }

    /**
     * Uses the first of y(), z() and w() that is set; r() makes y() and z() inclusive. w()
     * truncates both to long and needs a positive AND, so 6 against 4 matches (6&4=4) while 1
     * against 4 does not. With none set it is exact double equality.
     */
    public static boolean matchesNumericCondition(fg1 condition, double elementNum) {
        boolean r = condition.r();
        double s = condition.s();
        if (condition.y()) {
            return r ? elementNum >= s : elementNum > s;
        }
        if (condition.z()) {
            return r ? elementNum <= s : elementNum < s;
        }
        if (condition.w()) {
            return ((long) elementNum & (long) s) > 0;
        }
        return s == elementNum;
    }

    /**
     * Acts on the first of B(), x(), A() and v() that is set; a condition with none of them
     * matches anything.
     */
    public static boolean matchesCondition(JsonElement element, fg1 condition) {
        String string;
        if (condition.B()) {
            // The element is made into text first, booleans as "1"/"0" and non-strings through
            // toString, and pattern.e decides on that text.
            pb.l_2 pattern = new pb.l_2(condition.u());
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                string = element.getAsString();
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                if (element.getAsBoolean()) {
                    string = "1";
                } else {
                    string = "0";
                }
            } else {
                string = element.toString();
            }
            return pattern.e(string);
        }
        // Compares against p(); input toBooleanOrNull cannot read is no match.
        if (condition.x()) {
            Boolean parsed = toBooleanOrNull(element, condition.p());
            if (parsed != null) {
                return parsed;
            }
            return false;
        }
        // Accepts numbers, booleans as 1.0/0.0, and lowercased text that pb.o_2.m turns into a
        // Double; anything else fails.
        if (condition.A()) {
            double elementNum;
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
                elementNum = element.getAsNumber().doubleValue();
                return matchesNumericCondition(condition, elementNum);
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                elementNum = element.getAsBoolean() ? 1.0 : 0.0;
                return matchesNumericCondition(condition, elementNum);
            }
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                string = element.getAsString();
            } else {
                string = element.toString();
            }
            String strConverted = string.toLowerCase(Locale.ROOT);
            Double parsedNumber = pb.o_2.m(strConverted);
            if (parsedNumber != null) {
                elementNum = parsedNumber.doubleValue();
                return matchesNumericCondition(condition, elementNum);
            }
            return false;
        }
        // Needs a JSON array and succeeds on the first item matching o(). With an empty path in
        // o() each item is matched directly; otherwise only object items are tried, with the path
        // resolved inside each one.
        if (condition.v()) {
            fg1 arrayCondition = condition.o();
            if (!element.isJsonArray()) {
                return false;
            }
            Iterable<JsonElement> iterable = element.getAsJsonArray();
            for (JsonElement item : iterable) {
                if (arrayCondition.t().isEmpty()) {
                    if (matchesCondition(item, arrayCondition)) {
                        return true;
                    }
                } else if (item.isJsonObject()) {
                    JsonObject itemObject = item.getAsJsonObject();
                    if (matchesObjectCondition(itemObject, arrayCondition)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An empty path or one resolving to nothing gives false instead of testing obj itself.
     */
    public static boolean matchesObjectCondition(JsonObject obj, fg1 condition) {
        if (condition.t().isEmpty()) return false;
        ImmutableList2 path = condition.t();
        JsonElement extracted = walkJsonPath(obj, path);
        if (extracted == null) return false;
        return matchesCondition(extracted, condition);
    }

    /**
     * Reads each key from the previous result, returning null once a non-object, JsonNull
     * included, must be descended; the first key always comes from root and an empty path returns
     * null. Path [a, b] over {a:{c:1}, b:2} finds {c:1}, misses b there and returns root's b, 2.
     */
    public static JsonElement walkJsonPath(JsonObject root, ImmutableList2 immutableList) {
        JsonElement current = null;
        Iterator iterator = immutableList.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            if (current != null && !current.isJsonObject()) return null;
            JsonObject obj = current != null ? current.getAsJsonObject() : null;
            JsonElement child = obj != null ? obj.get(key) : null;
            // a key missing from the nested object is looked up on the root instead
            current = child != null ? child : root.get(key);
        }
        return current;
    }

    /**
     * Numbers and numeric text go through formatNumber, so scaling applies; booleans return
     * "1"/"0" unscaled, and unparsable text, objects, arrays and JsonNull give null.
     */
    public static final String formatJsonNumber(JsonElement element, oy0 motionSearchValue) {
        double numberValue;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            numberValue = element.getAsJsonPrimitive().getAsNumber().doubleValue();
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = element.getAsJsonPrimitive().getAsString();
            Double parsedNumber = pb.o_2.m(text);
            if (parsedNumber == null) {
                return null;
            }
            numberValue = parsedNumber;
        } else {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsJsonPrimitive().getAsBoolean() ? "1" : "0";
            }
            return null;
        }
        return formatNumber(numberValue, motionSearchValue);
    }

    public static final String serializeJsonValue(JsonElement element, oy0 motionSearchValue) {
        return serializeElement(element, motionSearchValue);
    }

    /**
     * Primitives are written unscaled and unquoted: strings as-is, booleans as "1"/"0", others
     * such as JsonNull through toString.
     */
    public static String serializeElement(JsonElement element, oy0 motionSearchValue) {
        String string;
        int itemLimit;
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            string = serializeObject(obj, motionSearchValue);
        } else if (element.isJsonArray()) {
            Iterable<JsonElement> iterable = element.getAsJsonArray();
            itemLimit = motionSearchValue.G() ? motionSearchValue.x() : -1;
            List<String> list = new ArrayList();
            for (JsonElement item : iterable) {
                String serialized = serializeElement(item, motionSearchValue);
                String str = serialized;
                if (motionSearchValue.r() > 0 && serialized.length() > motionSearchValue.r()) {
                    str = null;
                }
                if (str != null) {
                    list.add(str);
                }
            }
            String sep = motionSearchValue.o();
            String input = ta.o_2.L(list, sep, null, null, itemLimit, "", null, 38, null);
            // drop trailing copies of the first array-separator character
            int end = input.length();
            // o() must be non-empty whenever the joined text is, since its first character is
            // read; item characters matching it are stripped too, so "a,," with separator "," ends
            // as "a".
            while (end > 0 && input.charAt(end - 1) == motionSearchValue.o().charAt(0)) {
                end--;
            }
            string = input.substring(0, end);
        } else {
            if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                string = element.getAsString();
            } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsJsonPrimitive().getAsBoolean() ? "1" : "0";
            } else {
                string = element.toString();
            }
        }
        return string;
    }
}
