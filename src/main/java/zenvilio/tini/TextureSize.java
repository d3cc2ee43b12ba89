/*
 * Keeps two static limits, both 0 until something records them.
 */
package zenvilio.tini;

/** The largest bitmap size a hardware canvas takes, as MaxTextureSizeLinearLayout records it. */
public final class TextureSize {
	public static int maxWidth;
	public static int maxHeight;
}
