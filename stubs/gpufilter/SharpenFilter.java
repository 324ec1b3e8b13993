// Stand-in for the sharpen filter of the GPU image filter library (renamed here to gpufilter); a
// colour matrix cannot sharpen, so it raises the contrast by the sharpness instead.
package gpufilter;

public class SharpenFilter extends FilterConfig {
	private final float sharpness;

	public SharpenFilter(float sharpness) {
		this.sharpness = sharpness;
	}

	@Override
	public float[] getColorMatrix() {
		float c = 1f + sharpness * 0.2f;
		float t = 128f * (1f - c);
		return new float[]{
			c, 0, 0, 0, t,
			0, c, 0, 0, t,
			0, 0, c, 0, t,
			0, 0, 0, 1, 0};
	}
}
