/*
 * JUnit rule that starts a host.ContentHost on its default port before each test and stops it
 * afterwards.
 */
package zenvilio.tini;

import org.junit.rules.ExternalResource;

/** Runs the content host stand-in around each test. */
class HostRule extends ExternalResource {
	private host.ContentHost contentHost;

	@Override
	protected void before() throws java.io.IOException {
		contentHost = host.ContentHost.start(host.ContentHost.DEFAULT_PORT);
	}

	/** The host goes away, as when the network does. */
	void stop() {
		// A test may call this early; after() then calls stop a second time.
		contentHost.stop();
	}

	@Override
	protected void after() {
		contentHost.stop();
	}
}
