/*
 * Shows a camera preview under a framed aim area and reads barcodes and QR codes from preview
 * frames with ZXing on a background thread. onPreviewFrame hands at most one frame at a time to
 * the decode thread through the busy flag, and the frame counter's parity decides whether the
 * rotated or the original luminance plane is tried first. In plain mode the first hit sets done,
 * beeps and returns the text as the activity result. In inventory mode every frame's outcome,
 * found or not, goes back to the UI thread, where inventoryFrame debounces codes, sends each new
 * one through the caller's ResultReceiver and waits for a JSON reply before accepting another. The
 * camera opens on resume or on surface creation once permission is granted, and is released on
 * pause or when the surface is destroyed.
 */
package com.brarerex.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * 扫码页：用 ZXing 识别相机预览中的条码 / 二维码。
 *
 * 普通扫码：识别到一个码后以 RESULT_OK 返回，结果放在 extra "code"。
 * 扫码盘点（intent 带 "inventoryReceiver"）：每个新码经 ResultReceiver 交给盘点页，
 *   再按回传的 JSON 显示商品、账面库存与实盘数量。
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int ACCENT = 0xFF4F46E5;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the camera permission
     * answer.
     */
    private static final int REQ_CAM = 10;

    private SurfaceView surface;

    private Camera camera;
    /**
     * A single reader serves every decode; its hints are set once in onCreate, and it is only used
     * from tasks posted to the decode thread.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * A new thread and handler are created in each onResume, and the thread is quit in onPause.
     */
    private HandlerThread worker;
    private Handler decoder;
    /**
     * busy is set on the thread that receives preview frames and cleared on the decode thread,
     * hence volatile; done stops further decoding and the focus loop once plain mode has a result.
     */
    private volatile boolean busy, done;
    private boolean torch;
    /**
     * Frame counter whose parity picks which orientation is tried first.
     */
    private int frame;

    private TextView productName, bookQuantity, actualQuantity, scanStatus;
    private Switch continuous;
    private ResultReceiver inventoryReceiver;
    /**
     * lastCode is the last code reported in inventory mode, awaitingResult is true from sending a
     * code until its reply or timeout, and scanRequest is the id of the latest request so stale
     * replies and timeouts are ignored.
     */
    private String lastCode;
    private boolean awaitingResult;
    private int scanRequest;
    private static final long REARM_MS = 700;
    /**
     * -1 while a code is in view; otherwise the elapsedRealtime at which codes first went missing.
     */
    private long absentSince = -1;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // A missing extra leaves this null, which selects plain mode everywhere below.
        inventoryReceiver = getIntent().getParcelableExtra("inventoryReceiver");
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,
                Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                        BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.ITF,
                        BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX));
        // TRY_HARDER makes ZXing spend more time per frame looking for a code.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        surface = new SurfaceView(this);
        // The overlay is added after the surface so FrameLayout draws it on top.
        root.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(new Overlay(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Inventory mode builds its own page, and setContentView is called inside
        // showInventoryLayout, so the plain-mode controls below are skipped.
        if (inventoryReceiver != null) {
            showInventoryLayout(root);
            surface.getHolder().addCallback(this);
            return;
        }

        TextView tip = new TextView(this);
        tip.setText("把条码 / 二维码放进框内，会自动识别");
        tip.setTextColor(0xFFFFFFFF); tip.setTextSize(15); tip.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        tp.topMargin = dp(90); root.addView(tip, tp);

        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER);
        Button tbtn = button("手电筒"); tbtn.setOnClickListener(x -> toggleTorch());
        // Cancel returns RESULT_CANCELED with no "code" extra.
        Button cancel = button("取消"); cancel.setOnClickListener(x -> { setResult(RESULT_CANCELED); finish(); });
        bar.addView(tbtn); bar.addView(cancel);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        bp.bottomMargin = dp(56); root.addView(bar, bp);

        setContentView(root);
        surface.getHolder().addCallback(this);
    }

    /**
     * Nests the video frame as the weighted upper part of a white vertical page with the info
     * panel below; the title bar and aim hint are overlaid on the video itself.
     */
    private void showInventoryLayout(FrameLayout video) {
        LinearLayout page = column(); page.setBackgroundColor(0xFFFFFFFF);
        // Zero height with weight 1 lets the video take all the height the panel leaves free.
        page.addView(video, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setBackgroundColor(0x88000000);
        top.addView(inventoryButton("返回", 0, v -> finish()),
                new LinearLayout.LayoutParams(dp(64), dp(48)));
        TextView t = label("扫码盘点", 19, 0xFFFFFFFF, true); t.setGravity(Gravity.CENTER);
        top.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(inventoryButton("手电筒", 0, v -> toggleTorch()),
                new LinearLayout.LayoutParams(dp(80), dp(48)));
        video.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        TextView aim = label("将条码放入框内", 15, 0xFFFFFFFF, false);
        aim.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams ap = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        ap.bottomMargin = dp(20); video.addView(aim, ap);

        LinearLayout panel = column();
        panel.setPadding(dp(18), dp(12), dp(18), dp(16));
        page.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        String warehouse = getIntent().getStringExtra("warehouse");
        LinearLayout status = new LinearLayout(this); status.setGravity(Gravity.CENTER_VERTICAL);
        status.addView(label(warehouse == null ? "仓库" : warehouse, 16, 0xFF111827, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        continuous = new Switch(this);
        continuous.setText("连续扫码  ");
        continuous.setTextColor(0xFF111827);
        // Continuous scanning is on by default; when the user turns it off, the first successful
        // reply closes the page.
        continuous.setChecked(true);
        status.addView(continuous);
        panel.addView(status);

        scanStatus = label("等待扫描商品", 14, 0xFF4B5563, false);
        scanStatus.setPadding(0, dp(8), 0, dp(8)); panel.addView(scanStatus);

        LinearLayout card = new LinearLayout(this);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        card.setBackground(rounded(0xFFF3F4FA));
        panel.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout info = column();
        productName = label("最近扫描商品", 17, 0xFF111827, true);
        productName.setMaxLines(2); info.addView(productName);
        bookQuantity = label("账面库存 —", 13, 0xFF4B5563, false);
        info.addView(bookQuantity);
        card.addView(info, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        LinearLayout count = column(); count.setGravity(Gravity.END);
        actualQuantity = label("—", 30, ACCENT, true); count.addView(actualQuantity);
        count.addView(label("实盘数量", 13, 0xFF4B5563, false)); card.addView(count);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        lp.topMargin = dp(12);
        panel.addView(inventoryButton("完成扫码", ACCENT, v -> finish()), lp);
        // On API 35 and later the page pads itself by the navigation bar and display cutout
        // insets, so the top bar and the finish button are not drawn under them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets b = insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(b.left, b.top, b.right, b.bottom);
                return insets;
            });
        setContentView(page);
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l;
    }
    private GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); return d;
    }
    private TextView label(String text, int sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    /**
     * A color of 0 gives a fully transparent rounded background, as used by the title-bar buttons.
     */
    private Button inventoryButton(String text, int color, View.OnClickListener click) {
        Button b = new Button(this); b.setText(text); b.setTextColor(0xFFFFFFFF); b.setTextSize(15);
        b.setAllCaps(false); b.setBackground(rounded(color)); b.setOnClickListener(click); return b;
    }
    /**
     * Plain-mode buttons are a fixed 120×48 dp with 12 dp side margins and a translucent black
     * background.
     */
    private Button button(String t) {
        Button b = new Button(this); b.setText(t); b.setTextColor(0xFFFFFFFF); b.setTextSize(16);
        b.setAllCaps(false); b.setBackgroundColor(0x66000000);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(120), dp(48));
        lp.leftMargin = lp.rightMargin = dp(12); b.setLayoutParams(lp); return b;
    }

    @Override protected void onResume() {
        super.onResume();
        // Must exist before any frame arrives, since onPreviewFrame drops frames while decoder is
        // null.
        worker = new HandlerThread("decode"); worker.start(); decoder = new Handler(worker.getLooper());
        // Without permission, the camera is opened from onRequestPermissionsResult; with it, the
        // camera opens here only if the surface already exists (for example, when resuming after a
        // pause), otherwise surfaceCreated does it.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.CAMERA}, REQ_CAM);
        } else if (surface.getHolder().getSurface().isValid()) openCamera(surface.getHolder());
    }

    @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) {
        if (r == REQ_CAM) {
            // An empty grant array, as on a cancelled request, is treated like a denial and closes
            // the page.
            if (g.length == 0 || g[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "需要相机权限才能扫码，可在系统设置 → 应用 → x.erp 里开启", Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED); finish();
            } else if (surface.getHolder().getSurface().isValid())
                openCamera(surface.getHolder());
        }
    }

    @Override protected void onPause() {
        // The camera is closed before the worker quits, so no new frames are posted to a dying
        // thread.
        closeCamera();
        if (worker != null) { worker.quitSafely(); worker = null; }
        super.onPause();
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera(h);
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}
    /**
     * Releases the camera with the surface; the next surfaceCreated reopens it.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) { closeCamera(); }

    private void openCamera(SurfaceHolder holder) {
        // Guards against a second open when both onResume and surfaceCreated call this.
        if (camera != null) return;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo(); int id = 0;
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { id = i; break; }
            }
            // Info is read again for the chosen id, since the loop leaves it holding the last
            // camera checked when there is no back camera and id stays 0.
            Camera.getCameraInfo(id, info); camera = Camera.open(id);
            int rot = getWindowManager().getDefaultDisplay().getRotation(), deg = 0;
            // With a sensor orientation of 90, portrait (ROTATION_0) gives 90 and ROTATION_90 gives
            // (90-90+360)%360 = 0.
            if (rot == Surface.ROTATION_90) deg = 90; else if (rot == Surface.ROTATION_180) deg = 180; else if (rot == Surface.ROTATION_270) deg = 270;
            camera.setDisplayOrientation((info.orientation - deg + 360) % 360);
            Camera.Parameters pm = camera.getParameters();
            // 选像素数最接近 1280×720 的预览尺寸
            List<Camera.Size> sizes = pm.getSupportedPreviewSizes();
            // Target 921600 pixels: 1920×1080 is off by 1152000 and 1280×960 by 307200, so
            // 1280×960 wins; on a tie the earlier size is kept.
            final int target = 1280 * 720; Camera.Size best = null;
            for (Camera.Size s : sizes) {
                if (best == null) { best = s; continue; }
                int d0 = Math.abs(best.width * best.height - target), d1 = Math.abs(s.width * s.height - target);
                if (d1 < d0) best = s;
            }
            if (best != null) pm.setPreviewSize(best.width, best.height);
            List<String> modes = pm.getSupportedFocusModes();
            // Continuous-picture focus refocuses by itself, and plain auto focus needs the manual
            // loop started below.
            if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                pm.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                pm.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(pm);
            camera.setPreviewDisplay(holder);
            // Every preview frame is delivered to onPreviewFrame, which drops frames while a
            // decode is pending.
            camera.setPreviewCallback(this);
            camera.startPreview();
            // 只有单次自动对焦模式时才需要自己循环对焦（每次对焦完 1.5s 后再来一次）
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(pm.getFocusMode()))
                autoFocusLoop();
        } catch (Exception e) {
            Toast.makeText(this, "打不开相机：" + e.getMessage(), Toast.LENGTH_LONG).show();
            // Any failure, such as a camera that is in use or missing, releases what was opened
            // and closes the page without setting a result.
            closeCamera(); finish();
        }
    }

    /**
     * Each focus callback schedules the next attempt 1.5 s later on the surface's handler; the
     * chain stops once the camera is closed or done is set.
     */
    private void autoFocusLoop() {
        if (camera == null || done) return;
        try {
            camera.autoFocus((ok, cam) -> surface.postDelayed(this::autoFocusLoop, 1500));
        } catch (Exception ignored) {}
    }

    private void closeCamera() {
        if (camera == null) return;
        try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Exception ignored) {}
        // Resets the torch flag because a released camera's flash is off, so the next toggle turns
        // it on.
        camera.release(); camera = null; torch = false;
    }

    private void toggleTorch() {
        if (camera == null) return;
        try {
            Camera.Parameters pm = camera.getParameters();
            List<String> m = pm.getSupportedFlashModes();
            // A null list means the camera reports no flash modes at all.
            if (m == null || !m.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                Toast.makeText(this, "这台手机不支持手电筒", Toast.LENGTH_SHORT).show(); return;
            }
            torch = !torch;
            pm.setFlashMode(torch ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(pm);
        } catch (Exception ignored) {}
    }

    @Override public void onPreviewFrame(byte[] data, Camera cam) {
        if (busy || done || decoder == null) return;
        Camera.Size s;
        try { s = cam.getParameters().getPreviewSize(); } catch (Exception e) { return; }
        busy = true;
        // Width and height are read here and captured for the task, because the camera may be
        // closed by the time the decode runs.
        final int w = s.width, h = s.height, f = frame++;
        decoder.post(() -> {
            try {
                // 偶数帧先试旋转 90° 的画面，奇数帧先试原始方向；盘点模式下没识别到再试另一方向
                String code = (f % 2 == 0) ? decode(rotate(data, w, h), h, w) : decode(data, w, h);
                if (inventoryReceiver != null) {
                    // Only inventory mode tries the second orientation in the same frame; plain
                    // mode covers both by alternating across frames.
                    if (code == null) code = (f % 2 == 0) ? decode(data, w, h) : decode(rotate(data, w, h), h, w);
                    long now = SystemClock.elapsedRealtime();
                    final String scanned = code;
                    // Null results are forwarded too, so inventoryFrame can time how long no code
                    // is visible; the camera == cam check drops results from a camera that was
                    // closed or reopened meanwhile.
                    runOnUiThread(() -> { if (camera == cam && !isFinishing()) inventoryFrame(scanned, now); });
                } else if (code != null && !done) {
                    // Set on the decode thread before posting, so later frames are dropped at once
                    // in onPreviewFrame.
                    done = true;
                    final String found = code;
                    runOnUiThread(() -> finishWith(found));
                }
            } finally { busy = false; }
        });
    }

    /**
     * Crops the central 80% × 60% of the plane: for 1280×720 that is 1024×432 starting at (128,
     * 144). Any failure, including no code found, yields null, and reset in finally clears the
     * reader's state between decodes.
     */
    private String decode(byte[] y, int w, int h) {
        int cw = w * 8 / 10, ch = h * 6 / 10;
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(y, w, h, (w - cw) / 2, (h - ch) / 2, cw, ch, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(src))).getText();
        } catch (Exception e) { return null; }
        finally { reader.reset(); }
    }

    // 把 w×h 的亮度平面顺时针旋转 90°，得到 h×w 的平面
    private static byte[] rotate(byte[] src, int w, int h) {
        byte[] out = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) out[x * h + (h - 1 - y)] = src[y * w + x];
        return out;
    }

    // 去抖：同一个码只上报一次，画面中连续 REARM_MS 没有码后才允许再次上报同一个码；
    // 上一个码还没收到回执时不上报新码。
    private void inventoryFrame(String code, long at) {
        if (code == null) {
            if (absentSince < 0) absentSince = at;
            if (at - absentSince >= REARM_MS) lastCode = null;
            return;
        }
        absentSince = -1;
        if (code.equals(lastCode) || awaitingResult) return;
        lastCode = code; awaitingResult = true;
        // The request id is captured by both the reply and the timeout closures.
        int request = ++scanRequest;
        showStatus("正在确认条码…", 0xFF4B5563);
        Bundle values = new Bundle();
        values.putString("code", code);
        // 盘点页处理完后通过 "reply" 回传 JSON 结果
        values.putParcelable("reply", new ResultReceiver(new Handler(getMainLooper())) {
            @Override protected void onReceiveResult(int resultCode, Bundle b) {
                if (isFinishing() || isDestroyed() || request != scanRequest) return;
                awaitingResult = false;
                showInventoryResult(b.getString("result"));
            }
        });
        inventoryReceiver.send(0, values);
        // After 5 s without a reply, scanRequest is bumped so a late reply is ignored, then the
        // user is warned and the page closes.
        scanStatus.postDelayed(() -> {
            if (!awaitingResult || request != scanRequest || isFinishing()) return;
            awaitingResult = false; scanRequest++;
            Toast.makeText(this, "未收到回执，请先核对实盘数，勿重复扫码", Toast.LENGTH_LONG).show();
            finish();
        }, 5000);
    }

    private void showStatus(String text, int color) { scanStatus.setTextColor(color); scanStatus.setText(text); }

    private void showInventoryResult(String json) {
        try {
            // A null reply becomes "", which, like any missing field below, throws JSONException
            // and shows the generic error; awaitingResult is already cleared, so the next code can
            // be sent.
            JSONObject r = new JSONObject(json == null ? "" : json);
            if (r.has("error")) { showStatus(r.getString("error"), 0xFFB91C1C); return; }
            String unit = r.getString("unit");
            productName.setText(r.getString("name"));
            // A JSON null "book" shows the blind-count label instead of a stock figure.
            bookQuantity.setText(r.isNull("book") ? "盲盘" : "账面库存 " + r.optString("book") + " " + unit);
            actualQuantity.setText(r.getString("counted"));
            showStatus("扫码成功 · 已累加 " + r.getString("add") + " " + unit, 0xFF047857);
            signalScan();
            if (!continuous.isChecked()) finish();
        } catch (JSONException e) {
            showStatus("盘点页无法接收扫码结果，请返回后重试", 0xFFB91C1C);
        }
    }

    /**
     * Beeps, then returns the code in the "code" extra with RESULT_OK.
     */
    private void finishWith(String code) {
        signalScan();
        setResult(RESULT_OK, new Intent().putExtra("code", code)); finish();
    }

    private void signalScan() {
        try {
            // The tone plays for 120 ms and the generator is released at 180 ms, after it ends; a
            // failure to create it only skips the sound.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
            new Handler(getMainLooper()).postDelayed(tone::release, 180);
        } catch (Exception ignored) {}
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v != null) {
                // API 26 and later needs a VibrationEffect; older versions use the plain duration
                // call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
                else v.vibrate(60);
            }
        } catch (Exception ignored) {}
    }

    /** 扫码框遮罩：框外压暗，框边画圆角边线。 */
    private class Overlay extends View {
        private final Paint dim = new Paint(), line = new Paint(Paint.ANTI_ALIAS_FLAG);
        Overlay(Activity ctx) { super(ctx); dim.setColor(0x88000000); line.setColor(0xFF6366F1); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(dp(3)); }
        @Override protected void onDraw(Canvas can) {
            int w = getWidth(), h = getHeight();
            float bw = w * 0.8f, bh = Math.min(h * 0.32f, bw * 0.75f);
            float l = (w - bw) / 2f, t = (h - bh) / 2f;
            can.drawRect(0, 0, w, t, dim); can.drawRect(0, t + bh, w, h, dim);
            can.drawRect(0, t, l, t + bh, dim); can.drawRect(l + bw, t, w, t + bh, dim);
            can.drawRoundRect(new RectF(l, t, l + bw, t + bh), dp(12), dp(12), line);
        }
    }
    /**
     * Converts dp to pixels, rounded; at density 2.75, dp(12) is 33.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
