/*
 * Reads colours, resource ids and an alpha from a context's theme through TypedValue lookups; each
 * method resolves against the theme of the context it is given, and nothing is kept between calls.
 */
package zenvilio.tini;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public final class ThemeUtils {

	/** The colour an attribute holds, or 0 when the theme has none. */
	public static int resolveColor(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; a false return means
		// the theme lacks the attribute, and 0 is returned.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// A nonzero resourceId means the attribute led to a colour resource, possibly a state
		// list, so that resource's default colour is used; otherwise data holds the colour int
		// itself.
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
	}

	/** The resource an attribute points at, or 0. */
	public static int resolveResourceId(final Context context, final int attr) {
		final TypedValue value = new TypedValue();
		// With resolveRefs false, the lookup stops at the first reference, so data is the id the
		// attribute points at rather than what that id resolves to.
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}

	public static Context getThemedContext(final Context context, final int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getTextColor(final Context context) {
		final TypedValue value = new TypedValue();
		// The boolean result is not checked; if the attribute is missing, the new TypedValue keeps
		// resourceId and data at 0, and 0 is returned.
		context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
	}

	/** The colour at the theme's disabled alpha. */
	public static int getDimmedColor(final Context context, final int color) {
		final TypedValue value = new TypedValue();
		// Uses 0.5 when the theme has no disabledAlpha.
		final float alpha = context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
		// Only alpha is scaled: alpha 255 at 0.5 gives Math.round(127.5) = 128, and red, green and
		// blue stay as they are.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
