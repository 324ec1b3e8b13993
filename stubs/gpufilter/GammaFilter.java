// Stand-in for the gamma filter of the GPU image filter library (renamed here to gpufilter); the
// gamma curve is approximated by a brightness lift in a colour matrix.
package gpufilter;

public class GammaFilter extends FilterConfig {
	private final float gamma;

	public GammaFilter() {
		this(1.2f);
	}

	public GammaFilter(float gamma) {
		this.gamma = gamma;
	}

	@Override
	public float[] getColorMatrix() {
		float lift = (gamma - 1f) * 64f;
		return new float[]{
			1, 0, 0, 0, lift,
			0, 1, 0, 0, lift,
			0, 0, 1, 0, lift,
			0, 0, 0, 1, 0};
	}
}
