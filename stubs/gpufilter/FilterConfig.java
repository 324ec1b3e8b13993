// Stand-in for the filter base class of the GPU image filter library (renamed here to gpufilter),
// which draws through OpenGL ES. On this host a filter is given as a colour matrix that the view
// applies to its paint.
package gpufilter;

public abstract class FilterConfig {
	/** A 4x5 colour matrix in the android.graphics.ColorMatrix layout. */
	public abstract float[] getColorMatrix();
}
