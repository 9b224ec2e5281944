/*
 * Tests the card-reader SDKs without hardware. A shadow of UsbDeviceConnection plays the reader:
 * it feeds swipe frames through bulkTransfer and command answers through GET_REPORT control
 * transfers. attach builds a USB device for the SDK to find and connect to. SDK callbacks land as
 * strings in a queue that each test polls with a timeout, so the SDK and the test meet only
 * through that queue and the shadow's queues. Further tests check the SDK's hex and LRC helpers,
 * its log files, and the BTPay Mini wrapper's device types and answers.
 */
package com.brilator.bsmandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zallatia.device.IDT_BTPayMini;
import com.zallatia.device.ReaderInfo;
import com.zallatia.usbhid.sdk.Common;
import com.zallatia.usbhid.sdk.IDTechUsbHid;
import com.zallatia.usbhid.sdk.IDTechUsbHidMsg;
import com.zallatia.usbhid.sdk.SDKLog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The card-reader SDKs: the USB-HID reader's connection and swipe frames, its helpers, and the
 * BTPay Mini wrapper on the vendor SDK's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderSdkTest.ReaderConnection.class)
public class ReaderSdkTest {

    /** A reader's interrupt IN endpoint: bulkTransfer reads what the reader sends. */
    @Implements(UsbDeviceConnection.class)
    public static class ReaderConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so send and answer always reach the connection claimed last. It is volatile so
         * the test thread sees a value written on another thread.
         */
        static volatile ReaderConnection latest;
        /**
         * Frames waiting for bulkTransfer, handed out one per read.
         */
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
        /**
         * 8-byte reports waiting for GET_REPORT reads.
         */
        final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<byte[]>();
        /**
         * The report returned last. It starts as eight zero bytes and is repeated while reports is
         * empty.
         */
        private byte[] report = new byte[8];

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Each claim replaces latest, so after a second attach the first connection no longer
            // gets frames.
            latest = this;
            return super.claimInterface(usbInterface, force);
        }

        /** The reader sends a frame on the connection that the SDK opened last. */
        static void send(byte[] frame) {
            // latest is null until an interface is claimed, so call this only after the connected
            // event.
            latest.sent.add(frame);
        }

        /** The reader answers a command in 8-byte feature reports, repeating the last one. */
        static void answer(String hex) {
            byte[] data = Common.getBytesFromHexString(hex);
            for (int i = 0; i < data.length; i += 8) {
                // copyOfRange pads past the end with zeros, so the one-byte answer 06 becomes 06
                // followed by seven zero bytes.
                latest.reports.add(Arrays.copyOfRange(data, i, i + 8));
            }
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (requestType == 161) { // GET_REPORT
                byte[] next = reports.poll();
                // An empty queue keeps the previous report, so a reader polled again sees the same
                // answer.
                report = next != null ? next : report;
                System.arraycopy(report, 0, buffer, 0, 8);
                return 8;
            }
            // Any other control transfer reports its whole length as done and changes nothing.
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                // Blocks for up to the SDK's own timeout. A result of -1 means nothing was read,
                // which is also returned on interruption.
                byte[] data = sent.poll(timeout, TimeUnit.MILLISECONDS);
                if (data == null) {
                    return -1;
                }
                // The frame is copied whole and must fit the buffer the SDK passed.
                System.arraycopy(data, 0, buffer, 0, data.length);
                return data.length;
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Callback events as text, in order. Tests poll it with a timeout because the callbacks need
     * not come on the test thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private IDTechUsbHid reader;

    @After
    public void tearDown() {
        if (reader != null) {
            // Unregistering ends the connection along with the SDK's swipe polling thread, which
            // the next test's attach relies on.
            reader.unregisterListen();
        }
    }

    /** Attaches an ID TECH reader with the given product id and connects the SDK to it. */
    private void attach(int productId) {
        // Address 0x81 with type 3 is an interrupt IN endpoint with 8-byte packets, on an
        // interface of class 3, HID.
        UsbEndpoint endpoint = new UsbEndpoint(0x81, 3, 8, 1);
        UsbInterface usbInterface = new UsbInterface(0, 0, "HID", 3, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{endpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // Made without a constructor and filled by reflection with the name, ids and configuration
        // that the SDK reads.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x0ACD);
        ReflectionHelpers.setField(device, "mProductId", productId);
        ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[]{configuration});
        Application app = RuntimeEnvironment.getApplication();
        // true grants permission for the device, so the SDK can open it without a permission
        // request.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        // Each callback the tests check adds one event string; swipe prompts and timeouts add
        // nothing.
        reader = new IDTechUsbHid(new IDTechUsbHidMsg() {
            public void onReceiveMsgConnected() { events.add("connected"); }
            public void onReceiveMsgDisconnected() { events.add("disconnected"); }
            public void onReceiveMsgSwipeTimeout() { }
            public void onReceiveMsgToSwipeCard() { }
            public void onReceiveMsgCardData(byte[] rawData) { events.add("card " + Common.getHexStringFromBytes(rawData, rawData.length)); }
            public void onReceiveMsgFailureInfo(int codeError) { events.add("failure " + codeError); }
            public void onReceiveMsgCommandResult(int cmd, byte[] data) { events.add("result " + cmd + " " + Common.getHexStringFromBytes(data, data.length)); }
            public void onReceiveMsgCommandTimeout() { }
        }, app);
    }

    @Test
    public void attachedReaderConnectsAndHandsOnAWellFramedSwipe() throws Exception {
        attach(0x2010);
        assertEquals("connected", events.poll(1, TimeUnit.SECONDS));
        assertTrue(reader.isReaderConnected());
        // Product id 0x2010 is taken as a SecureMag reader.
        assertEquals(IDTechUsbHid.ReaderType.SecureMag, reader.getReaderType());
        ReaderConnection.send(Common.getBytesFromHexString(AppHarness.CARD));
        assertEquals("card " + AppHarness.CARD, events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void wrongLrcOrChecksumFailsAndKeyboardReaderDataIsDropped() throws Exception {
        attach(0x2010);
        assertEquals("connected", events.poll(1, TimeUnit.SECONDS));
        byte[] frame = Common.getBytesFromHexString(AppHarness.CARD);
        // Raising the third-from-last byte breaks the frame, and the SDK reports failure 0x67
        // instead of card data.
        frame[frame.length - 3]++;
        ReaderConnection.send(frame);
        assertEquals("failure " + 0x67, events.poll(5, TimeUnit.SECONDS));
        frame[frame.length - 3]--;
        // That byte is restored and the second-from-last byte raised instead, which gives the same
        // failure.
        frame[frame.length - 2]++;
        ReaderConnection.send(frame);
        assertEquals("failure " + 0x67, events.poll(5, TimeUnit.SECONDS));
        reader.unregisterListen();
        // Waits up to 1 s, 100 polls of 10 ms, for the swipe thread to stop.
        for (int i = 0; i < 100 && swipePolling(); i++) {
            Thread.sleep(10);
        }
        assertFalse("the swipe poll ends with the connection", swipePolling());
        attach(0x2030);
        assertEquals("connected", events.poll(1, TimeUnit.SECONDS));
        ReaderConnection.send(Common.getBytesFromHexString(AppHarness.CARD));
        assertNull(events.poll(1, TimeUnit.SECONDS));
        // sent is empty, so the SDK did read the frame from the 0x2030 reader and dropped it,
        // rather than never polling.
        assertTrue(ReaderConnection.latest.sent.isEmpty());
    }

    private static boolean swipePolling() {
        // getAllStackTraces covers every live thread, so the SDK's threads are found although the
        // test holds no reference to them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().endsWith("SwipeDataReceiver")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void commandsAnswerUnderTheirOwnIdAlsoWithAZeroLrcOrNoEtx() throws Exception {
        attach(0x2010);
        assertEquals("connected", events.poll(1, TimeUnit.SECONDS));
        // a plain ACK, a frame whose LRC is 0x00, a frame without ETX
        for (String answer : new String[]{"06", "0602010300", "06024142"}) {
            ReaderConnection.answer(answer);
            assertTrue(reader.sendCommandSetPrePAN(4));
            // Each answer comes back exactly as given, without the zero padding that answer added
            // to fill 8-byte reports, and under the SetPrePAN command id.
            assertEquals("result " + IDTechUsbHidMsg.cmdSetPrePAN + " " + answer, events.poll(5, TimeUnit.SECONDS));
            Thread.sleep(100); // the command's poll ends
        }
    }

    @Test
    public void hexAndLrcRules() {
        assertEquals("0aff", Common.getHexStringFromBytes(new byte[]{0x0A, (byte) 0xFF}, 2));
        // A length of 0 gives null, not an empty string.
        assertNull(Common.getHexStringFromBytes(new byte[]{1}, 0));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, Common.getBytesFromHexString("0aFF"));
        // An odd length and non-hex digits both give null rather than a partial array.
        assertNull(Common.getBytesFromHexString("abc"));
        assertNull(Common.getBytesFromHexString("zz"));
        // A null array gives 0. The other expected values match an XOR of every byte: 1 ^ 2 ^ 3 is
        // 0, and 02 ^ 53 ^ 49 ^ 01 ^ 04 ^ 03 is 1E.
        assertEquals(0, Common.getLRC(null));
        assertEquals(0, Common.getLRC(new byte[]{1, 2, 3}));
        assertEquals(0x1E, Common.getLRC(new byte[]{0x02, 0x53, 0x49, 0x01, 0x04, 0x03}));
    }

    @Test
    public void sdkLogWritesAndDeletesItsFiles() throws Exception {
        File dir = folder.getRoot();
        SDKLog.open(dir, "IDT_Log_");
        SDKLog.setEnableVerbose(true);
        SDKLog.i("reader", "card data received");
        File log = SDKLog.getPath();
        // With verbose on, an info line is written with its level letter and its tag between bars.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains(" I |reader| card data received"));
        SDKLog.setEnableVerbose(false);
        SDKLog.i("reader", "not written");
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("not written"));
        assertTrue(new File(dir, "other.txt").createNewFile());
        // deleteLogs counts only files with the prefix, here the open log, and other.txt stays.
        assertEquals(1, SDKLog.deleteLogs(dir, "IDT_Log_"));
        assertTrue(new File(dir, "other.txt").exists());
        assertTrue(SDKLog.getPath().exists()); // the open log starts again
        SDKLog.close();
        assertNull(SDKLog.getPath());
    }

    @Test
    public void btPayMiniTakesUsbAndBtOnlyAndDescribesAnswers() {
        // Built with a null callback, and the type starts as BTPay Mini USB.
        IDT_BTPayMini reader = new IDT_BTPayMini(null, RuntimeEnvironment.getApplication());
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_USB, reader.device_getDeviceType());
        // Another reader's type is refused and leaves the type as it was, while the BT type is
        // accepted.
        assertFalse(reader.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_AUGUSTA_USB));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_USB, reader.device_getDeviceType());
        assertTrue(reader.device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_BT));
        assertEquals(ReaderInfo.DEVICE_TYPE.DEVICE_BTPAY_MINI_BT, reader.device_getDeviceType());
        assertFalse(reader.device_isConnected());
        // Starting a swipe with nothing connected returns a code whose text says no reader is
        // connected.
        assertEquals("No reader is connected", reader.device_getResponseCodeString(reader.msr_startMSRSwipe()));
        // The auto-complete flag is static, so it is set and read on the class.
        IDT_BTPayMini.emv_setAutoCompleteTransaction(true);
        assertTrue(IDT_BTPayMini.emv_getAutoCompleteTransaction());
    }
}
