/*
 * Creates a RenderParams.Builder from the given int, passed through unchanged.
 */
package my.download;

import android.graphics.pdf.RenderParams;

public abstract class RenderParamsFactory {
    public static RenderParams.Builder newBuilder(int v) {
        return new RenderParams.Builder(v);
    }
}
