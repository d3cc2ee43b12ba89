// Stand-in for the app's door to an ad service: it shows no ad, so the screens run without one.
package zenvilio.tini;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	/** Would place a banner in the layout; there is no ad service here. */
	public static void showBanner(Activity activity, LinearLayout layout) {
	}

	/** Would refresh the ads when a screen comes back. */
	public static void onActivityRestart() {
	}
}
