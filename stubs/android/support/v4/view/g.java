// Stand-in for the support library's menu-item helper under its obfuscated name: b() shows and
// a() hides the action view (the refresh spinner) that the menu declares for the item.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
