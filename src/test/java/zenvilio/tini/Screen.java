/*
 * Test harness that launches one playlist activity by class name with an ACTION_MAIN intent, over
 * a Services set that can also be bound. Every user action, whether a click, row tap, menu item or
 * context item, is followed by settle(), which drains the services' pending work and waits until
 * the list has rows, so asserts see a finished screen. The row and context-menu helpers lay out
 * the list first, because RecyclerView creates view holders only after layout.
 */
package zenvilio.tini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** One playlist screen started as the launcher starts it, with the services it uses running. */
class Screen {
	/**
	 * bindable() so the activity can bind to these services as well as start them.
	 */
	final Services services = new Services().bindable();
	final ActivityController<? extends Activity> controller;
	Activity activity;

	Screen(String name) throws Exception {
		this(name, new Intent(Intent.ACTION_MAIN));
	}

	Screen(String name, Intent intent) throws Exception {
		// the host's part: what each data source plays, and the tags of the files
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Asset file descriptors become data sources named by their offset, so ShadowMediaPlayer
		// can tell the assets apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Throws if the named class is missing or is not an Activity.
		Class<? extends Activity> type = Class.forName("zenvilio.tini." + name).asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible in one call.
		controller = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
		activity = controller.get();
		settle();
	}

	/** Runs what the screen asked of its services, until the list shows. */
	void settle() throws Exception {
		services.runAll();
		// Runs the services again once the list has filled, to handle anything queued in the
		// meantime.
		Services.await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		services.runAll();
	}

	RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	View row(int position) {
		RecyclerView list = list();
		// Measure and layout at a fixed 1000 by 2000 so the holder exists; for a position outside
		// that area the holder is null and the itemView access throws.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	void tapRow(int position) throws Exception {
		row(position).performClick();
		settle();
	}

	void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** The row's menu as the screen and the row build it. */
	RoboMenu rowMenu(int position) {
		RoboMenu menu = new RoboMenu(activity);
		// The proxy passes ContextMenu calls on to the RoboMenu but swallows the setHeader calls,
		// which RoboMenu does not have, and returns the proxy so calls can be chained.
		android.view.ContextMenu contextMenu = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {android.view.ContextMenu.class}, (proxy, method, args) ->
				method.getName().startsWith("setHeader") ? proxy : method.invoke(menu, args));
		// Called first so the holder exists before the cast below.
		row(position);
		((android.view.View.OnCreateContextMenuListener) list().findViewHolderForAdapterPosition(position))
			.onCreateContextMenu(contextMenu, row(position), null);
		return menu;
	}

	boolean offers(int position, int group) {
		RoboMenu menu = rowMenu(position);
		for (int i = 0; i < menu.size(); i++) {
			// True as soon as any item of the row's menu is in the given group.
			if (menu.getItem(i).getGroupId() == group) return true;
		}
		return false;
	}

	void choose(int position, int group) throws Exception {
		// The row position is passed as the item id, together with the group.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		settle();
	}

	/**
	 * A managed dialog as it shows: the platform prepares it again at each show, which this host
	 * does only when it creates it.
	 */
	android.app.Dialog dialog(int id) {
		android.app.Dialog dialog = shadowOf(activity).getDialogById(id);
		// Only a dialog that already exists is prepared again; null is returned as it is.
		if (dialog != null) {
			try {
				java.lang.reflect.Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, android.app.Dialog.class);
				prepare.setAccessible(true);
				prepare.invoke(activity, id, dialog);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return dialog;
	}

	AudioService player() {
		return services.get(AudioService.class);
	}

	AudioCacheService cache() {
		return services.get(AudioCacheService.class);
	}
}
