/*
 * Drives the scan page in inventory mode under Robolectric, playing the inventory screen. A
 * ResultReceiver in the start intent records each code the page sends, together with its reply
 * receiver, and reply() answers the newest one. Main-looper clock control covers the page's
 * repeat-scan and reply-timeout timers.
 */
package com.brarerex.client;

import static com.brarerex.client.ScanCamera.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the inventory screen (its receiver and replies) and the camera for the 扫码盘点 page. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
    /**
     * WATER is 13 digits and is drawn as EAN-13. GOOD carries name, unit, book stock, counted
     * total and the amount just added.
     */
    private static final String WATER = "6901234567892", GOOD = "{\"name\":\"矿泉水\",\"unit\":\"瓶\",\"book\":12,\"counted\":3,\"add\":1}";
    private final List<String> codes = new ArrayList<>();
    /**
     * Both lists fill in send order, so codes.get(i) and replies.get(i) belong to the same scan.
     */
    private final List<ResultReceiver> replies = new ArrayList<>();
    private ScanActivity page;

    @Before public void open() {
        backCamera();
        page = start();
    }

    private ScanActivity start() {
        // With these extras the page hands codes to the receiver instead of finishing with a
        // result, as it does for an empty intent.
        return ScanCamera.start(new Intent().putExtra("warehouse", "一号仓").putExtra("inventoryReceiver", new ResultReceiver(null) {
            @Override protected void onReceiveResult(int c, Bundle b) { codes.add(b.getString("code")); replies.add(b.getParcelable("reply")); }
        })).get();
    }

    private void scan(String text) throws Exception {
        // The other texts here aren't all digits, so they go out as QR. For null, frame() returns
        // a blank image and the format is unused.
        show(page, frame(text, text == null || text.equals(WATER) ? BarcodeFormat.EAN_13 : BarcodeFormat.QR_CODE));
    }

    private void reply(String json) {
        Bundle b = new Bundle(); b.putString("result", json);
        // Answers the latest scan; with no scan received yet, get(-1) throws.
        replies.get(replies.size() - 1).send(0, b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper clock, firing delayed work such as the 700 ms repeat window and the 5
     * s timeout.
     */
    private static void elapse(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private boolean shows(String text) { return find(page.getWindow().getDecorView(), TextView.class, text) != null; }

    @Test public void scannedCodesReachTheReceiverAndTheirRepliesShow() throws Exception {
        assertTrue(shows("一号仓"));
        scan(WATER);
        assertEquals(List.of(WATER), codes);
        reply(GOOD);
        assertTrue(shows("矿泉水") && shows("账面库存 12 瓶") && shows("3") && shows("扫码成功 · 已累加 1 瓶"));
        scan("A-01");
        reply("{\"name\":\"纸箱\",\"unit\":\"个\",\"book\":null,\"counted\":1,\"add\":1}");
        assertTrue(shows("纸箱") && shows("盲盘"));
        scan("A-02");
        reply("{\"error\":\"商品不在本仓\"}");
        assertTrue(shows("商品不在本仓"));
        scan("A-03");
        reply("[]");
        assertTrue(shows("盘点页无法接收扫码结果，请返回后重试"));
        assertEquals(List.of(WATER, "A-01", "A-02", "A-03"), codes);
        assertFalse(page.isFinishing());
    }

    @Test public void aCodeIsSentOnceUntilNoneWasSeenFor700msAndNoneWhileAReplyIsAwaited() throws Exception {
        scan(WATER); scan("A-01");
        reply(GOOD);
        // WATER is still the last code seen and the gap is only 699 ms, so this WATER is not sent.
        scan(WATER); scan(null); elapse(699); scan(null); scan(WATER);
        assertEquals(List.of(WATER), codes);
        // Now 700 ms pass with no code, so WATER counts as new and is sent.
        scan(null); elapse(700); scan(null); scan(WATER);
        assertEquals(List.of(WATER, WATER), codes);
    }

    @Test public void noReplyIn5sClosesThePageAndALateReplyChangesNothing() throws Exception {
        scan(WATER);
        elapse(4999);
        assertFalse(page.isFinishing());
        elapse(1);
        assertTrue(page.isFinishing());
        assertEquals("未收到回执，请先核对实盘数，勿重复扫码", ShadowToast.getTextOfLatestToast());
        reply(GOOD);
        assertTrue(shows("最近扫描商品"));
    }

    @Test public void theFirstGoodReplyClosesWithoutContinuousScanAndTheButtonsClose() throws Exception {
        // Turning the switch off ends continuous scanning, so a good reply closes the page while
        // an error reply does not.
        find(page.getWindow().getDecorView(), Switch.class, null).performClick();
        scan("A-01");
        reply("{\"error\":\"商品不在本仓\"}");
        assertFalse(page.isFinishing());
        scan("A-02");
        reply(GOOD);
        assertTrue(page.isFinishing());
        for (String button : new String[]{"完成扫码", "返回"}) {
            page = start();
            find(page.getWindow().getDecorView(), Button.class, button).performClick();
            assertTrue(page.isFinishing());
        }
    }
}
