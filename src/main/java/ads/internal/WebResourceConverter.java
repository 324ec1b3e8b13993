/*
 * Converts a WebResponse into an Android WebResourceResponse. The MIME type and encoding are taken
 * from the Content-Type header, defaulting to text/html and UTF-8. The status code, header map and
 * body bytes are passed through. A missing or empty reason phrase becomes OK.
 */
package ads.internal;

import ads_mobile_sdk.ResponseBody;
import ads_mobile_sdk.WebResponse;

import android.webkit.WebResourceResponse;

import checks.RuntimeChecks;

import collections.CollectionFunctions;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import text.TextFunctions;

public abstract class WebResourceConverter {
    public static final WebResourceResponse toWebResourceResponse(WebResponse response) {
        String contentType;
        RuntimeChecks.checkParameterNotNull(response, "<this>");
        Iterator headerIterator = response.headers.entrySet().iterator();
        Object next;
        // Finds the first header whose name equals Content-Type ignoring case; next stays null
        // when no header matches.
        while (true) {
            if (!headerIterator.hasNext()) {
                next = null;
                break;
            }
            next = headerIterator.next();
            if (TextFunctions.equalsText(((String) ((Map.Entry) next).getKey()), "Content-Type", true)) {
                break;
            }
        }
        Map.Entry entry = (Map.Entry) next;
        String headerValue = entry != null ? (String) entry.getValue() : null;
        String encoding = "UTF-8";
        if (headerValue != null) {
            String separator = ";";
            // Splits the header on semicolons; the first part is the MIME type and the later parts
            // are parameters.
            List parts = TextFunctions.split(headerValue, new String[]{separator}, false, 0, 6, null);
            contentType = (String) CollectionFunctions.firstOrNull(parts);
            if (contentType != null) {
                contentType = TextFunctions.trim(contentType).toString();
            }
            // A missing first part, or one without a slash, is replaced by text/html, so "html;
            // charset=utf-8" gives text/html.
            if (contentType == null || !TextFunctions.contains(contentType, "/", false, 2, null)) {
                contentType = "text/html";
            }
            // Only the parts after the first are searched for charset=, matched case-insensitively
            // after trimming; other parameters are skipped.
            Iterator partIterator = CollectionFunctions.drop(parts, 1).iterator();
            Object charsetPart;
            while (true) {
                if (!partIterator.hasNext()) {
                    charsetPart = null;
                    break;
                }
                charsetPart = partIterator.next();
                if (TextFunctions.startsWith(TextFunctions.trim((String) charsetPart).toString(), "charset=", true)) {
                    break;
                }
            }
            String charsetEntry = (String) charsetPart;
            if (charsetEntry != null) {
                // Takes the text after the first equals sign, so " charset=utf-8" trims and
                // uppercases to UTF-8, and "text/html; charset=utf-8" yields text/html with UTF-8.
                String raw = TextFunctions.substringAfter(charsetEntry, "=", charsetEntry);
                if (raw != null) {
                    String trimmed = TextFunctions.trim(raw).toString();
                    if (trimmed != null) {
                        String upperCase = trimmed.toUpperCase(Locale.ROOT);
                        RuntimeChecks.checkExpressionNotNull(upperCase, "toUpperCase(...)");
                        encoding = upperCase;
                        // A bare "charset=" leaves an empty value, which falls back to UTF-8.
                        if (encoding == null || encoding.length() == 0) {
                            encoding = "UTF-8";
                        }
                    }
                }
            }
        } else {
            contentType = "text/html";
        }
        int statusCode = response.statusCode;
        String reasonPhrase = response.reasonPhrase;
        // A null or empty reason phrase becomes OK, while the status code is passed through
        // unchanged.
        String reason = (reasonPhrase == null || reasonPhrase.length() == 0) ? "OK" : reasonPhrase;
        Map headers = response.headers;
        ResponseBody body = response.body;
        // A null body yields a null stream instead of an empty one.
        ByteArrayInputStream inputStream = body != null ? new ByteArrayInputStream(body.bytes) : null;
        return new WebResourceResponse(contentType, encoding, statusCode, reason, headers, inputStream);
    }
}
