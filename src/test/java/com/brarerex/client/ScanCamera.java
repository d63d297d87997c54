/*
 * Plays the camera device and the permission dialog for ScanActivity under Robolectric: a back
 * camera on ShadowCamera, the granted CAMERA permission, the created surface, and NV21 preview
 * frames drawn with ZXing's writer.
 */
package com.brarerex.client;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

final class ScanCamera {
    /** The preview size the activity picks from ShadowCamera's 320×240 and 640×480. */
    static final int W = 640, H = 480;

    /** Adds a back camera mounted at 90° and returns its parameters, which each Camera.open(0) shares. */
    static Camera.Parameters backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK; info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Camera c = Camera.open(0); Camera.Parameters p = c.getParameters(); c.release(); return p;
    }

    /** Starts the page from its manifest entry; it asks for the camera, which is granted, then its surface is created. */
    static ActivityController<ScanActivity> start(Intent intent) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(Manifest.permission.CAMERA);
        ActivityController<ScanActivity> c = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        app.grantPermissions(Manifest.permission.CAMERA);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf(find(c.get().getWindow().getDecorView(), SurfaceView.class, null)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        return c;
    }

    /** An NV21 frame as the sensor gives it: the code stands upright once turned 90° clockwise, as a portrait screen shows it. */
    static byte[] frame(String text, BarcodeFormat format) throws Exception {
        byte[] f = new byte[W * H * 3 / 2]; java.util.Arrays.fill(f, (byte) 0xFF);
        if (text == null) return f;
        BitMatrix m = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 150,
                java.util.Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        int left = (H - m.getWidth()) / 2, top = (W - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                if (m.get(x, y)) f[(H - 1 - left - x) * W + top + y] = 0;
        return f;
    }

    /** Hands a frame to the page's camera, then runs the decode and what it posts back to the page. */
    static void show(ScanActivity a, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(a, "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        for (Looper l : ShadowLooper.getAllLoopers())
            if ("decode".equals(l.getThread().getName()) && l.getThread().isAlive()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the type under v, and with that text when text is not null. */
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }
}
