/*
 * Wraps a native image handle given to the constructor; each public getter passes that handle to a
 * static native method and returns its int result.
 */
package my.dorvitra.avif;

public class AvifImage {
    private final long nImage;

    public AvifImage(long nImage) {
        this.nImage = nImage;
    }

    private static native int getWidth0(long n);

    private static native int getHeight0(long n);

    private static native int getDepth0(long n);

    private static native int getYuvFormat0(long n);

    private static native int getYuvRange0(long n);

    public int getWidth() {
        return getWidth0(nImage);
    }

    public int getHeight() {
        return getHeight0(nImage);
    }

    public int getDepth() {
        return getDepth0(nImage);
    }
}
