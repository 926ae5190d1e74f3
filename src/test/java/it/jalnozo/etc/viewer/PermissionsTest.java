/*
 * Checks the permission flow twice: once as a user meets it on a list row's map action, and once
 * by driving a PermissionChecker on a bare activity. The first test goes through the explanation
 * dialog, the system request and a denial. The second test hands results straight to the checker,
 * then checks again with the permissions already granted.
 */
package it.jalnozo.etc.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import it.selretor.etc.app.PermissionChecker;
import it.selretor.etc.list.ObjListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	@Test
	public void aDeniedRequestFromAListGivesTheJobsSorryMessage() {
		final ObjListActivity list = Host.openList(Host.openMain(), R.id.treks);
		Host.row(list, "Lake Loop").performClick();

		// The map action first shows the explanation, and only the positive answer to it makes the
		// system request.
		Host.choose(list.getString(R.string.action_map));
		assertEquals(list.getString(R.string.map_permissions_please), Host.message());
		Host.answer(DialogInterface.BUTTON_POSITIVE);
		final ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
		// Robolectric records the request but gives no answer, so the denial is fed back with the
		// request's own code and permissions.
		list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(list.getString(R.string.map_permissions_sorry), Host.message());
	}

	@Test
	public void resultsCallGrantedOnlyWhenAllOfTheRequestIsGranted() {
		final Activity activity = Robolectric.setupActivity(Activity.class);
		final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA };
		final List<String> calls = new ArrayList<String>();
		final PermissionChecker checker = new PermissionChecker(activity, permissions, R.string.ar_permissions_please);
		checker.checkPermission(new PermissionChecker.Listener() {
			public void granted() { calls.add("granted"); }
			public void denied() { calls.add("denied"); }
		});
		assertEquals(activity.getString(R.string.ar_permissions_please), Host.message());
		// Until its explanation is answered, the checker requests nothing, so the results below
		// are handed in directly.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		final int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
		// Request code 2 adds no call, and neither does an empty result. One denial among the
		// grants gives denied, and both granted gives granted, which makes the two calls asserted
		// below.
		checker.handlePermissionsResult(2, permissions, new int[] { g, g });
		checker.handlePermissionsResult(1, permissions, new int[0]);
		checker.handlePermissionsResult(1, permissions, new int[] { g, d });
		checker.handlePermissionsResult(1, permissions, new int[] { g, g });
		assertEquals(Arrays.asList("denied", "granted"), calls);

		// Once the application holds both permissions, a new check calls granted at once, as the
		// third entry.
		shadowOf(activity.getApplication()).grantPermissions(permissions);
		checker.checkPermission(new PermissionChecker.Listener() {
			public void granted() { calls.add("granted at once"); }
		});
		assertEquals("granted at once", calls.get(2));
	}
}
