/*
 * Does the system's job of running services in tests. get keeps one built instance per service
 * class, and bindable registers two of them so that binding hands the screens their binders.
 * runAll drains every start the app requested and delivers each one on the calling thread. Work an
 * IntentService would do on its worker is called directly here, so it finishes before the next
 * start.
 */
package zenvilio.tini;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the services that the app starts, one instance per class, as the system would: an
 * IntentService's work on its queue (here, in turn), any other service's onStartCommand.
 */
class Services {
	private final Map<Class<?>, Service> instances = new HashMap<>();
	/**
	 * The application last seen; a new one means a new test, and then the constructor clears
	 * AudioCacheService's static cacheMaps.
	 */
	private static Object application;

	/** The app's statics outlive a test's application, as a process outlives its components. */
	Services() {
		if (application != RuntimeEnvironment.getApplication()) {
			application = RuntimeEnvironment.getApplication();
			try {
				java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
				maps.setAccessible(true);
				maps.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> type) {
		Broadcasts.freshManager();
		return (T) instances.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
	}

	/** Lets the screens bind to the player and the cache: the host hands them these instances. */
	Services bindable() {
		bind(AudioService.class, "zenvilio.tini.audio.action.START", "zenvilio.tini.audio.action.PLAY");
		bind(AudioCacheService.class, "zenvilio.tini.AudioCache.action.START");
		return this;
	}

	private void bind(Class<? extends Service> type, String... actions) {
		Service service = get(type);
		android.content.ComponentName name = new android.content.ComponentName(service, type);
		for (String action : actions) {
			// Each action intent, pinned to the component, is answered with the binder of the one
			// shared instance.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(action).setComponent(name), name, service.onBind(null));
		}
	}

	static void idle() {
		// Only the main thread drains the main looper; from any other thread this does nothing.
		if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next service start the app asked for, or null. */
	static Intent nextStarted() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	/** Hands the start to its service: onStartCommand, then the queued work of an IntentService. */
	void deliver(Intent intent) throws Exception {
		Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
		if (service instanceof IntentService) {
			if (intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL")) {
				service.onStartCommand(intent, 0, 1);
			}
			// onHandleIntent is protected, so it is called by reflection.
			Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
			work.setAccessible(true);
			work.invoke(service, intent);
		} else {
			service.onStartCommand(intent, 0, 1);
		}
		idle();
	}

	/**
	 * Delivers every start asked for, including those the deliveries ask for. A cancel reaches
	 * its service at once, before the work queued ahead of it, as the system hands it over.
	 */
	void runAll() throws Exception {
		for (java.util.List<Intent> batch = new java.util.ArrayList<>(); ; batch.clear()) {
			for (Intent intent; (intent = nextStarted()) != null; ) batch.add(intent);
			if (batch.isEmpty()) return;
			// Sorting on that flag puts cancels (false) before the rest (true); the sort is
			// stable, so each group keeps its requested order.
			batch.sort(java.util.Comparator.comparing(intent -> intent.getAction() == null || !intent.getAction().endsWith(".action.CANCEL")));
			for (Intent intent : batch) deliver(intent);
		}
	}

	/**
	 * Polls up to 200 times at 10 ms, about 2 s, and never fails by itself, so the caller's
	 * assertion reports a timeout. The final sleep and idle run even when the condition held at
	 * once.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		Thread.sleep(10);
		idle();
	}
}
