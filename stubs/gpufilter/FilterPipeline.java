// Stand-in for the pipeline of the GPU image filter library (renamed here to gpufilter). There is
// no OpenGL ES on this host, so it reports no support and the callers take their CPU path.
package gpufilter;

import android.content.Context;

public class FilterPipeline {
	public static boolean isSupported(Context context) {
		return false;
	}
}
