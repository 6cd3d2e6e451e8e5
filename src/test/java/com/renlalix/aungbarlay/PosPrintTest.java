package com.renlalix.aungbarlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PosPrintTest {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private MainActivity activity;
    private PipedInputStream printed;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Grants BLUETOOTH and pairs one printer; what it receives can be read from the stream returned. */
    static PipedInputStream grantAndPairPrinter(MainActivity activity) throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(SERIAL_PORT);
        PipedInputStream received = new PipedInputStream(1 << 20);
        shadowOf(socket).setOutputStream(new PipedOutputStream(received));
        return received;
    }

    static Map<String, Object> ticket(String tickets, String billOrder) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("tickets", tickets);
        ticket.put("totalAmount", "5000");
        ticket.put("billOrder", billOrder);
        ticket.put("drawPeriod", "2026-12-31");
        ticket.put("customerName", "Aung Aung");
        ticket.put("customerNo", "0912345678");
        ticket.put("customerNrc", "12/ABC(N)123456");
        ticket.put("buyingTime", "18-12-2026 10:00");
        ticket.put("channelPayment", "Wallet");
        ticket.put("linkQr", "https://lottery.example/check?");
        return ticket;
    }

    /** The print runs off the main thread, which gets the answer once it is done. */
    private Object print(Map<String, Object> ticket) throws Exception {
        MainActivityTest.Reply reply = MainActivityTest.call(activity, MainActivity.POS_CHANNEL, "posPrint", ticket);
        assertNull(reply.value);
        for (int i = 0; reply.value == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reply.value;
    }

    private byte[] received() throws Exception {
        byte[] bytes = new byte[printed.available()];
        assertEquals(bytes.length, printed.read(bytes));
        return bytes;
    }

    /** Each GS v 0 raster image that was printed, as {rows, dots set}. */
    private static List<int[]> rasterImages(byte[] bytes) {
        List<int[]> images = new ArrayList<>();
        for (int i = 0; i + 8 <= bytes.length; i++) {
            if (bytes[i] == 0x1D && bytes[i + 1] == 0x76 && bytes[i + 2] == 0x30) {
                int rowBytes = (bytes[i + 4] & 0xFF) | (bytes[i + 5] & 0xFF) << 8;
                int rows = (bytes[i + 6] & 0xFF) | (bytes[i + 7] & 0xFF) << 8;
                int dots = 0;
                for (int j = i + 8; j < i + 8 + rowBytes * rows; j++) {
                    dots += Integer.bitCount(bytes[j] & 0xFF);
                }
                images.add(new int[]{rows, dots});
                i += 7 + rowBytes * rows;
            }
        }
        return images;
    }

    @Test
    public void posPrintSendsQrCodeAndDrawnTemplatesToThePrinter() throws Exception {
        printed = grantAndPairPrinter(activity);

        assertEquals(0, print(ticket("12,345,678,901", "AB-2026-0001-77")));
        // The printer's socket is closed once the ticket is sent.
        assertFalse(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(SERIAL_PORT).isConnected());

        String bytes = new String(received(), StandardCharsets.ISO_8859_1);
        String qrData = "https://lottery.example/check?tickets=12,345,678,901&msisdn=0912345678&nrc=12/ABC(N)123456"
                + "&drawPeriod=2026-12-31&buyingTime=18-12-2026 10:00&amount=5000&billOrder=AB-2026-0001-77&channel=Wallet";
        int length = qrData.length() + 3;
        assertTrue(bytes.contains("\u001D(k" + (char) (length & 0xFF) + (char) (length >> 8) + "1P0" + qrData
                + "\u001D(k\u0003\u00001Q0"));
        List<int[]> images = rasterImages(bytes.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(9, images.size());
        // More than three tickets: ticket_number3, over twice as tall as the amount template.
        assertTrue(images.get(0)[0] > 2 * images.get(1)[0]);
        for (int i = 0; i < images.size(); i++) {
            // Only transaction_info, the fourth, carries no text: the light templates print blank.
            if (i == 3) {
                assertEquals(0, images.get(i)[1]);
            } else {
                assertNotEquals(0, images.get(i)[1]);
            }
        }
    }

    @Test
    public void upToThreeTicketsUseTheShortTemplate() throws Exception {
        printed = grantAndPairPrinter(activity);
        assertEquals(0, print(ticket("1,2,3", "AB-2026-0001-77")));
        List<int[]> images = rasterImages(received());
        // ticket_number2 is as tall as the amount template.
        assertEquals(images.get(1)[0], images.get(0)[0]);
    }

    @Test
    public void statusTellsWhyNothingWasPrinted() throws Exception {
        assertEquals(-10, print(ticket("1,2", "AB-2026-0001-77")));
        assertEquals(Manifest.permission.BLUETOOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        assertEquals(-9, print(ticket("1,2", "AB-2026-0001-77")));
        assertEquals("No printer was connected!", ShadowToast.getTextOfLatestToast());

        printed = grantAndPairPrinter(activity);
        assertEquals(-1, print(ticket("1,2", "AB-2026")));
        assertEquals(0, printed.available());
    }
}
