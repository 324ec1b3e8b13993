/*
 * Holds one TextDocument, created at class initialization, in a static final field.
 */
package ads.internal;

public abstract class SharedHelperHolder2 {
    public static final TextDocument helper = new TextDocument();
}
