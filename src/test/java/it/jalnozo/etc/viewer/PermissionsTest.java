package it.jalnozo.etc.viewer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Adapter;

import it.selretor.etc.app.PermissionChecker;
import it.selretor.etc.list.ObjListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	@Test
	public void aDeniedRequestFromAListGivesTheJobsSorryMessage() {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.treks).performClick();
		final ObjListActivity list = Host.openStarted(main, ObjListActivity.class);
		SettingsTest.tapRow(list, "Lake Loop");

		final ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		final Adapter actions = chooser.getAdapter();
		for (int i = 0; i < actions.getCount(); i++) {
			if (list.getString(R.string.action_map).equals(((Map<?, ?>)actions.getItem(i)).get("title"))) {
				chooser.clickOnItem(i);
			}
		}
		final android.app.AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getString(R.string.map_permissions_please), EmergencyTest.message(info));
		EmergencyTest.ok(info);
		final ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
		list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });

		assertEquals(list.getString(R.string.map_permissions_sorry), EmergencyTest.message(ShadowAlertDialog.getLatestAlertDialog()));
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
		assertEquals(activity.getString(R.string.ar_permissions_please), EmergencyTest.message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(activity).getLastRequestedPermission());

		final int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
		checker.handlePermissionsResult(2, permissions, new int[] { g, g });
		checker.handlePermissionsResult(1, permissions, new int[0]);
		checker.handlePermissionsResult(1, permissions, new int[] { g, d });
		checker.handlePermissionsResult(1, permissions, new int[] { g, g });
		assertEquals(Arrays.asList("denied", "granted"), calls);

		shadowOf(activity.getApplication()).grantPermissions(permissions);
		checker.checkPermission(new PermissionChecker.Listener() {
			public void granted() { calls.add("granted at once"); }
		});
		assertEquals("granted at once", calls.get(2));
	}
}
