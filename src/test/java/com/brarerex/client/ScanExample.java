/*
 * The start: mvn -q test -Dtest=ScanExample -Dtext=6901234567892 opens the scan page in plain mode,
 * shows its camera one frame with the text as a QR code, and prints the code the page returns.
 */
package com.brarerex.client;

import static com.brarerex.client.ScanCamera.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test public void scan() throws Exception {
        backCamera();
        ScanActivity page = start(new Intent()).get();
        show(page, frame(System.getProperty("text", "6901234567892"), BarcodeFormat.QR_CODE));
        Intent result = shadowOf(page).getResultIntent();
        System.out.println(result == null ? "no code" : result.getStringExtra("code"));
    }
}
