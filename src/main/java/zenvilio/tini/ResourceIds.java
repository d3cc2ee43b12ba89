/*
 * Exposes the AspectRatioImageView styleable attribute array under a package-private name.
 */
package zenvilio.tini;

/** Resource ids that the views read, handed on from R. */
final class ResourceIds {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
