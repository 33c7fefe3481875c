/*
 * Tests the permission request for WRITE_EXTERNAL_STORAGE. startPermissionRequest launches
 * RequestPermissionActivity only while the permission is missing, and the activity asks for it on
 * setup. Its result code and finishing follow the answer it is given. The answer helper runs the
 * whole round trip and ends with waitForPermissionRequested, which has to return once the activity
 * has answered. The last test checks that it also returns when no activity was started.
 */
package jp.co.galmemex.biz.util.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the request as the controller does and answers the activity's question. */
    private RequestPermissionActivity answer(boolean grant) {
        assertFalse(RequestPermissionActivity.isAllPermissionGranted(app));
        RequestPermissionActivity.startPermissionRequest(app);
        // Robolectric records started activities rather than launching them, so the intent is read
        // back and an activity is built from it by hand.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<RequestPermissionActivity> controller =
                Robolectric.buildActivity(RequestPermissionActivity.class, started).setup();
        RequestPermissionActivity activity = controller.get();
        assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(activity.isFinishing());

        if (grant) {
            // Granting at the app before the result callback makes isAllPermissionGranted true
            // afterwards.
            shadowOf(app).grantPermissions(PERMISSION);
        }
        int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The request code is taken from the activity's own request, so the result matches what it
        // asked for.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{PERMISSION}, new int[]{result});
        assertTrue(activity.isFinishing());
        // The waiter is released either way.
        RequestPermissionActivity.waitForPermissionRequested(app);
        return activity;
    }

    @Test
    public void grantedRequestFinishesOk() {
        RequestPermissionActivity activity = answer(true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(RequestPermissionActivity.isAllPermissionGranted(app));
    }

    @Test
    public void deniedRequestFinishesCanceled() {
        RequestPermissionActivity activity = answer(false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(RequestPermissionActivity.isAllPermissionGranted(app));
    }

    @Test
    public void alreadyGrantedStartsNoActivity() {
        shadowOf(app).grantPermissions(PERMISSION);
        RequestPermissionActivity.startPermissionRequest(app);
        // With the permission already held, no intent is queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        RequestPermissionActivity.waitForPermissionRequested(app);
    }
}
