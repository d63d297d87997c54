/*
 * Checks the scan page in plain mode, started with an empty intent. A decoded frame finishes it
 * with RESULT_OK and the text under the "code" extra, while cancel, a denied camera permission and
 * a missing camera each close it. The torch button is checked against the flash modes the camera
 * parameters list.
 */
package com.brarerex.client;

import static com.brarerex.client.ScanCamera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test public void plainScanReturnsTheCodeOfAFrameAndNothingForABlankOne() throws Exception {
        backCamera();
        ScanActivity a = start(new Intent()).get();
        assertEquals("com.brarerex.client", a.getPackageName());
        // One good frame is enough to finish, and the EAN-13 text comes back exactly as encoded.
        show(a, frame("6901234567892", BarcodeFormat.EAN_13));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("6901234567892", shadowOf(a).getResultIntent().getStringExtra("code"));

        a = start(new Intent()).get();
        // A blank frame decodes to nothing, so the page stays open and takes the next frame, whose
        // UTF-8 text with non-ASCII characters is returned intact.
        show(a, frame(null, null));
        assertFalse(a.isFinishing());
        show(a, frame("仓库A-货架3", BarcodeFormat.QR_CODE));
        assertEquals("仓库A-货架3", shadowOf(a).getResultIntent().getStringExtra("code"));
    }

    @Test public void cancelReturnsCanceled() {
        backCamera();
        ScanActivity a = start(new Intent()).get();
        find(a.getWindow().getDecorView(), Button.class, "取消").performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test public void torchTurnsOnAndOffOnlyWhereTheCameraHasIt() {
        // The returned Parameters object is shared with the page's camera, so the test can read
        // the flash mode the page sets.
        Camera.Parameters p = backCamera();
        ScanActivity a = start(new Intent()).get();
        Button torch = find(a.getWindow().getDecorView(), Button.class, "手电筒");
        String mode = p.getFlashMode();
        // The parameters as added list no torch mode, so the click leaves the mode unchanged and
        // only shows a toast.
        torch.performClick();
        assertEquals(mode, p.getFlashMode());
        assertEquals("这台手机不支持手电筒", ShadowToast.getTextOfLatestToast());

        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.getFlashMode());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());
    }

    @Test public void deniedPermissionCancels() {
        backCamera();
        // Built directly instead of through ScanCamera.start, the page lacks the permission, so it
        // requests it with code 10 and waits.
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        assertEquals(10, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(10, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test public void noCameraClosesThePage() {
        // No camera was added here, so opening fails; only the message prefix is checked.
        ScanActivity a = start(new Intent()).get();
        assertTrue(a.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打不开相机"));
    }
}
