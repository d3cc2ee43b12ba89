/*
 * Test receiver that registers on the support LocalBroadcastManager for a set of actions and
 * appends each intent it receives. freshManager runs first, so the registration goes to a manager
 * bound to the current test's application; actions() and last() read the recorded list.
 */
package zenvilio.tini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Records the local broadcasts of the given actions, in order. */
class Broadcasts extends BroadcastReceiver {
	/**
	 * Appended in delivery order and never cleared, so indexes count from registration.
	 */
	final List<Intent> received = new ArrayList<>();

	Broadcasts(String... actions) {
		freshManager();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	/**
	 * The support library keeps its LocalBroadcastManager in a static that outlives each test's
	 * application; a manager of an earlier test is dropped.
	 */
	static void freshManager() {
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			java.lang.reflect.Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
			instance.setAccessible(true);
			context.setAccessible(true);
			Object manager = instance.get(null);
			// Only a manager tied to another application is dropped; with the static cleared,
			// getInstance builds a new one for this application.
			if (manager != null && context.get(manager) != RuntimeEnvironment.getApplication()) instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test at once rather than leaving a stale manager in place.
			throw new AssertionError(e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		// Keeps the text after the last dot, so an action ending in broadcast.SAVED gives SAVED.
		for (Intent intent : received) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}

	Intent last() {
		// Throws IndexOutOfBoundsException when nothing has been received.
		return received.get(received.size() - 1);
	}
}
