/*
 * Walks one permission through RuntimePermissionManager, with StartActivity passing the system's
 * results on to it. A missing permission gives an unfinished request and a system prompt, and
 * asking again while it is pending returns the same request object. The forwarded result finishes
 * the request as granted or denied, and cancelRequest finishes a pending request as not granted.
 * Once the app holds the permission, checkPermission returns a request that is already granted.
 */
package jp.valdefen.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.valdefen.app.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionManagerTest {
    @Test
    public void missingPermissionIsAskedAndFinishedByTheForwardedResult() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;

        RuntimePermissionRequest request = RuntimePermissionManager.checkPermission(activity, permission);
        assertFalse(request.isFinished());
        assertArrayEquals(new String[] {permission}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Asking again while the first request is still pending returns the same object instead of
        // prompting again.
        assertSame(request, RuntimePermissionManager.checkPermission(activity, permission));

        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        final List<Integer> codes = new ArrayList<>();
        RuntimePermissionManager.addListener(new RuntimePermissionManager.IPermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
                RuntimePermissionManager.removeListener(this);
            }
        });
        // The list gets exactly the one request code, so a listener that removes itself during
        // dispatch does not keep the next listener from getting the result.
        RuntimePermissionManager.addListener((code, permissions, grantResults) -> codes.add(code));
        // A grant result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {0});
        assertEquals(Arrays.asList(requestCode), codes);
        assertTrue(request.isFinished());
        assertTrue(request.isGranted());

        // The first request has finished, so this check starts a new pending request; the result
        // below reuses the request code read earlier.
        RuntimePermissionRequest denied = RuntimePermissionManager.checkPermission(activity, permission);
        activity.onRequestPermissionsResult(requestCode, new String[] {permission}, new int[] {-1});
        assertTrue(denied.isFinished());
        assertFalse(denied.isGranted());

        RuntimePermissionRequest cancelled = RuntimePermissionManager.checkPermission(activity, permission);
        RuntimePermissionManager.cancelRequest(cancelled);
        assertTrue(cancelled.isFinished());
        assertFalse(cancelled.isGranted());

        shadowOf(activity.getApplication()).grantPermissions(permission);
        assertTrue(RuntimePermissionManager.checkPermission(activity, permission).isGranted());
    }
}
