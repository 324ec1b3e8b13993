/*
 * Holds one mutable static int field, sSize, with a fixed starting value.
 */
package my.download;

public abstract class LayoutSizes {
	public static int sSize = 2131361797;
}
