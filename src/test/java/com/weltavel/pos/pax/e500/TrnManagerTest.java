/*
 * Checks TrnManager job by job against the E500Terminal behind a Robolectric USB device. A typical
 * test attaches the terminal, connects, starts one job with an Answer as its listener and waits
 * with await. Success checks compare the listener's string and, where a job changes the terminal,
 * its menu, its last answer or the parsed reply. Failure checks cover connecting with no matching
 * device, disconnecting twice or before any connect, and sending without a link.
 */
package com.weltavel.pos.pax.e500;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pax.commonlib.convert.Convert;
import com.pax.e500.E500Terminal;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrnManagerTest {
    private static final String TERMINAL = "/dev/bus/usb/001/002";

    private TrnManager manager;

    @Before
    public void setUp() {
        manager = TrnManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Registers a USB device in Robolectric's UsbManager, with permission to open it.
     */
    static void attach(Context context, String name, int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "PAX", "E500", "1.0",
                new UsbConfiguration[0], "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The second argument grants the app permission for the device; without it,
        // CommUsbHost.connect throws before it opens anything.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Runs the main looper until the listener answers, and gives its answer.
     */
    static String await(Answer answer) throws InterruptedException {
        // Each round runs the tasks queued on the main looper and then sleeps 10 ms. After 1000
        // rounds, about ten seconds of sleep, it returns null, so a job that never answers fails
        // its assertion instead of hanging the test.
        for (int i = 0; i < 1000 && answer.result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.result;
    }

    private String connect() throws InterruptedException {
        attach(RuntimeEnvironment.getApplication(), TERMINAL, 0x1234, 0x0101);
        Answer answer = new Answer();
        manager.connectToUSB(answer);
        return await(answer);
    }

    private String disconnect() throws InterruptedException {
        Answer answer = new Answer();
        manager.disconnectUSB(answer);
        return await(answer);
    }

    private static RequestTrnParam purchase(String amount) {
        // E500Terminal echoes the fourth argument and the second argument in its reply, and
        // makesATransaction reads them back as SpentAmount and ProcessingCode.
        return new RequestTrnParam("1", "000000", "1", amount, "0", "1", "42", "", "", "", "", "", "", "", "", "");
    }

    @Test
    public void connectsToTheTerminal() throws Exception {
        assertEquals("onSucc", connect());
        assertTrue(manager.connectStatus());
    }

    @Test
    public void disconnects() throws Exception {
        connect();
        assertEquals("onSucc", disconnect());
        assertFalse(manager.connectStatus());
    }

    @Test
    public void verifies() throws Exception {
        connect();
        Answer answer = new Answer();
        manager.sendVerify(answer);
        // The terminal answers a well-formed frame with the byte 0x06, which reaches the listener
        // through onSucc(String) as "06".
        assertEquals("onSucc 06", await(answer));
    }

    @Test
    public void sendsAnItemToTheMenu() throws Exception {
        connect();
        Answer answer = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("7", "شارژ", "Top-up", "3"), answer);
        assertEquals("onSucc 06", await(answer));
        List<JSONObject> menu = E500Terminal.get(TERMINAL).getMenu();
        // This exact string depends on key order. The terminal copies the keys in the order ID,
        // Title Farsi, Title English, Count, and Android's JSONObject keeps insertion order.
        String item = menu.get(menu.size() - 1).toString();
        assertEquals("{\"ID\":\"7\",\"Title Farsi\":\"شارژ\",\"Title English\":\"Top-up\",\"Count\":\"3\"}", item);

        // The ZWNJ's three bytes make the count of bytes from 0x80 up odd, so the LRC is above 0x7F.
        Answer plural = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("8", "نان\u200Cها", "Breads", "2"), plural);
        assertEquals("onSucc 06", await(plural));
    }

    @Test
    public void clearsTheMenu() throws Exception {
        connect();
        Answer item = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("1", "نان", "Bread", "1"), item);
        await(item);
        Answer answer = new Answer();
        manager.sendRemoveAllItemMenu(answer);
        assertEquals("onSucc 06", await(answer));
        assertTrue(E500Terminal.get(TERMINAL).getMenu().isEmpty());
    }

    @Test
    public void makesATransaction() throws Exception {
        connect();
        Answer answer = new Answer();
        manager.sendRequest(purchase("150000"), answer);
        // A transaction succeeds through onSucc(ResponseTrnParam), which sets the bare "onSucc"
        // and stores the parsed reply.
        assertEquals("onSucc", await(answer));
        assertEquals("150000", answer.response.SpentAmount);
        assertEquals("000000", answer.response.ProcessingCode);
        assertFalse(answer.response.CustomerSign.isEmpty());
        // After it reads the reply, the manager sends {6} to the terminal, which records it and
        // sends nothing back.
        assertEquals("{6}", E500Terminal.get(TERMINAL).getLastAnswer());
        // No log line may hold the card number or the card name, either as text or as the hex of
        // their bytes. For example, TEST CARD in hex is 544553542043415244.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            for (String card : new String[]{answer.response.CardNo, answer.response.CardName})
                assertFalse(log.tag, String.valueOf(log.msg).contains(card)
                        || String.valueOf(log.msg).contains(Convert.bcd2Str(card.getBytes())));
    }

    @Test
    public void readsFarsiTextInTheReply() throws Exception {
        connect();
        RequestTrnParam request = purchase("150000");
        // The terminal copies Other into its reply, so the manager has to decode multi-byte UTF-8
        // text from the reply frame.
        request.Other = "خرید اقساطی";
        Answer answer = new Answer();
        manager.sendRequest(request, answer);
        assertEquals("onSucc", await(answer));
        assertEquals("خرید اقساطی", answer.response.Other);
    }

    @Test
    public void connectFailsWithoutTheTerminal() throws Exception {
        Answer absent = new Answer();
        manager.connectToUSB(absent);
        assertEquals("onError USB Connected UnSuccessful", await(absent));

        // The same vendor id with product 0x0102 instead of 0x0101 is still refused.
        attach(RuntimeEnvironment.getApplication(), "/dev/bus/usb/001/003", 0x1234, 0x0102);
        Answer otherIds = new Answer();
        manager.connectToUSB(otherIds);
        assertEquals("onError USB Connected UnSuccessful", await(otherIds));
    }

    @Test
    public void secondDisconnectFails() throws Exception {
        connect();
        disconnect();
        assertEquals("onError USB Disconnected UnSuccessful", disconnect());
    }

    @Test
    public void reportsErrorsBeforeAnyConnect() throws Exception {
        // Clearing the private static instance makes getInstance build a fresh manager that has
        // never connected.
        Field instance = TrnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = TrnManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(manager.connectStatus());
        assertEquals("onError USB Disconnected UnSuccessful", disconnect());
        assertSendsFail();
    }

    @Test
    public void sendsFailAfterADisconnect() throws Exception {
        connect();
        disconnect();
        assertSendsFail();
    }

    private void assertSendsFail() throws InterruptedException {
        // All four jobs start before the first await, so they are sent back to back without a
        // link, and each one still has to fail on its own.
        Answer verify = new Answer();
        manager.sendVerify(verify);
        Answer item = new Answer();
        manager.sendItemMenu(new ItemMenuTrnParam("1", "نان", "Bread", "1"), item);
        Answer clear = new Answer();
        manager.sendRemoveAllItemMenu(clear);
        Answer request = new Answer();
        manager.sendRequest(purchase("1000"), request);
        assertEquals("onError 15", await(verify));
        assertEquals("onError 15", await(item));
        assertEquals("onError 15", await(clear));
        assertEquals("onError 15", await(request));
    }
}
