/*
 * Wraps a service in a weak reference for bound clients; serviceRef.get() returns null once the
 * service is collected, so callers must check.
 */
package zenvilio.tini;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the local service; weak, so the binder does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<>(service);
	}
}
