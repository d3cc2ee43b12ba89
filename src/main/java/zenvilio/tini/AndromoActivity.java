package zenvilio.tini;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: sets the screen's layout through its setContentView() hook,
 * offers Up navigation to the parent class the screen names, and hands the screen its toolbar
 * colours once its views exist.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** Tells whether a context runs on a theme of the given family, such as "material". */
	public static class NavigationHelper {
		public boolean matchesTheme(final Context context, final String family) {
			final int theme = context.getApplicationInfo().theme;
			return theme != 0 && context.getResources().getResourceName(theme).toLowerCase().contains(family.toLowerCase());
		}
	}

	/** Sets the screen's layout; called by onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = isToolbarEnabled() ? getActionBar() : null;
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(getParentClassName() != null);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// the toolbar has no image, so its colours come from the theme
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, android.R.attr.colorPrimaryDark), 0xffffffff);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(final int resId) {
		setTitle(resId);
	}

	/** The parent that Up returns to, or null when there is none to reach. */
	private String getParentClassName() {
		final String[] parents = isParentReachable() && !isDetailActivity() ? getParentClassNamesArray() : null;
		return parents != null && parents.length > 0 && !parents[0].equals(getClass().getName()) ? parents[0] : null;
	}

	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean handled) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final String parent = getParentClassName();
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called once the screen is shown; a screen shows its banner here. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's dark and light colours; 0xffffffff means none. */
	protected void onToolbarSwatchReady(final int primaryDark, final int primaryLight) {
	}

	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return null;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}
}
