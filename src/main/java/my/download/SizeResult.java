package my.download;

/**
 * The crop of a page computed by BitmapUtils.computeCropSize: the cropped size, its offset in the
 * page, and the strip masked by an overlay (maskSide 1 left, 2 right, 0 none).
 */
public class SizeResult {
	public int cropWidth;
	public int cropHeight;
	public int offsetX;
	public int offsetY;
	public int maskWidth;
	public int maskSide;
}
