/*
 * Tests the first start of MainActivity: the embedded content copied to local storage, the ready
 * toast, the test button hidden, the settings and info buttons starting their activities, and the
 * default Authenticator answering only for the content host.
 */
package it.jalnozo.etc.viewer;

import android.content.Intent;
import android.view.View;

import it.selretor.etc.app.SettingsActivity;
import it.selretor.etc.page.WebPageActivity;
import it.selretor.util.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startInstallsEmbeddedContentAndWiresTheButtons() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// The embedded app pages are copied to local storage at the first start.
		assertTrue(Files.localFileExists("content/app/info/page_en.html"));
		assertEquals(activity.getString(R.string.notice_app_ready), ShadowToast.getTextOfLatestToast());
		// Test mode is not on here, so the test button is gone.
		assertEquals(View.GONE, activity.findViewById(R.id.test).getVisibility());

		activity.findViewById(R.id.settings).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.info).performClick();
		final Intent info = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebPageActivity.class.getName(), info.getComponent().getClassName());
		// The info page is the local copy made at the first start.
		assertTrue(info.getStringExtra("url").endsWith("/content/app/info/page_en.html"));

		// The built-in credentials answer the content server's challenge, and no other host's
		assertNotNull(Authenticator.requestPasswordAuthentication(App.HOSTNAME, null, 443, "https", App.REALM, "basic"));
		// Same realm, other host: no credentials, so the answer depends on the host, not on the
		// realm alone.
		assertNull(Authenticator.requestPasswordAuthentication("proxy.example", null, 8080, "http", App.REALM, "basic"));
	}
}
