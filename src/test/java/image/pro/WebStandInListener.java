package image.pro;

import java.io.File;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import web.WebStandIn;

/**
 * Starts the web stand-in (stubs/web) before the tests, at the settings that surefire gives the
 * test JVM.
 */
public class WebStandInListener extends RunListener {

	@Override
	public void testRunStarted(Description description) throws Exception {
		// All four properties must be set. Without http.proxyPort, the null Integer fails on
		// unboxing, and without web.data, new File fails on null.
		WebStandIn.start(new File(System.getProperty("web.data")), Integer.getInteger("http.proxyPort"),
				new File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"));
	}
}
