package it.jalnozo.etc.viewer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

import stub.StubServer;

/**
 * Starts the content server stand-in (stubs/server) once, before the tests, on the port and
 * content folder that the build gives (surefire's listener).
 */
public class StubServerListener extends RunListener {

	@Override
	public void testRunStarted(final Description description) throws Exception {
		StubServer.start(Integer.getInteger("stub.port"), new File(System.getProperty("stub.content")));
	}
}
