package com.milalio.app.person.bluetoothdialog;

import static com.milalio.app.person.bluetoothdialog.ECGActivityTest.pc304;
import static com.milalio.app.person.bluetoothdialog.ECGActivityTest.pc304Data;
import static com.milalio.app.person.bluetoothdialog.ECGActivityTest.pc80bData;
import static com.milalio.app.person.bluetoothdialog.ECGActivityTest.pc80bResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.milalio.app.person.Host;
import com.milalio.app.person.bluetooth.Bluetooth2Base;
import com.milalio.app.person.bluetooth.LiKangPC304Thread;
import com.milalio.app.person.bluetooth.LiKangPC80BThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the device threads' parsers turn frames into the messages that ECGActivity reads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

    private final List<Message> messages = new ArrayList<>();

    /** Hands each read to the parser as the reader thread does: unsigned decimals, each followed by a space. */
    private void read(Bluetooth2Base thread, byte[]... reads) {
        thread.SetUIHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
        for (byte[] bytes : reads) {
            StringBuilder text = new StringBuilder();
            for (byte b : bytes) {
                text.append(b & 0xFF).append(' ');
            }
            thread.Parser(text.toString());
        }
        Host.idle();
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void pc80bFramesWholeSplitOrAfterGarbage() {
        byte[] prepare = pc80bData(1, 2000);
        prepare[8] = (byte) 0x80;
        read(new LiKangPC80BThread(null), prepare, pc80bResult(7, 88));
        assertEquals(2, messages.size());
        Message first = messages.get(0);
        assertEquals(1, first.what);
        assertEquals(1, first.arg1);
        assertEquals(1, first.arg2);
        assertEquals(25, ((List<?>) first.obj).size());
        assertEquals(2024, ((List<?>) first.obj).get(24));
        assertEquals(4, messages.get(1).arg1);
        assertEquals(Arrays.asList(7, 88), messages.get(1).obj);

        messages.clear();
        byte[] data = pc80bData(2, 3000);
        read(new LiKangPC80BThread(null), Arrays.copyOfRange(data, 0, 1), Arrays.copyOfRange(data, 1, 2),
                Arrays.copyOfRange(data, 2, 60));
        read(new LiKangPC80BThread(null), join(new byte[20], data));
        read(new LiKangPC80BThread(null), new byte[30], Arrays.copyOfRange(data, 0, 40));
        assertEquals(2, messages.size());
        for (Message message : messages) {
            assertEquals(2, message.arg1);
            assertEquals(3000, ((List<?>) message.obj).get(0));
        }

        // Frames sharing a read: each whole frame is handed on, and a last byte of 0xA5 is data.
        messages.clear();
        byte[] next = pc80bData(2, 3100);
        next[59] = (byte) 0xA5;
        read(new LiKangPC80BThread(null), join(data, Arrays.copyOf(next, 10)), Arrays.copyOfRange(next, 10, 60));
        read(new LiKangPC80BThread(null), join(data, pc80bResult(0, 72)));
        assertEquals(4, messages.size());
        assertEquals(3100, ((List<?>) messages.get(1).obj).get(0));
        assertEquals(Arrays.asList(0, 72), messages.get(3).obj);
    }

    @Test
    public void pc304DataAndResultFrames() {
        byte[] data = pc304Data(3, 40);
        data[57] = (byte) 0x80;
        read(new LiKangPC304Thread(null), data, pc304(0x33, 0x05, 9, 255, 0, 66),
                Arrays.copyOf(data, 58), pc304(0x33, 0x05, 8, 0, 0, 66));
        assertEquals(2, messages.size());
        Message samples = messages.get(0);
        assertEquals(2, samples.what);
        assertEquals(1, samples.arg1);
        assertEquals(3, samples.arg2);
        assertEquals(25, ((List<?>) samples.obj).size());
        assertEquals(64, ((List<?>) samples.obj).get(24));
        Message result = messages.get(1);
        assertEquals(3, result.what);
        assertEquals(255, result.arg1);
        assertEquals(66, result.arg2);
    }

    @Test
    public void resultCodesDescribeAndDecideSaving() {
        Bluetooth2Base pc80b = new LiKangPC80BThread(null);
        Bluetooth2Base pc304 = new LiKangPC304Thread(null);
        assertEquals("节律无异常", pc80b.GetECGDes(0));
        assertEquals("信号较差，请重新测量", pc80b.GetECGDes(16));
        assertEquals("信号较差，请重新测量", pc304.GetECGDes(255));
        assertEquals("", pc304.GetECGDes(16));
        for (Bluetooth2Base thread : Arrays.asList(pc80b, pc304)) {
            assertTrue(thread.ECGDataOk(0));
            assertTrue(thread.ECGDataOk(15));
            assertFalse(thread.ECGDataOk(11));
        }
        assertFalse(pc80b.ECGDataOk(16));
        assertTrue(pc304.ECGDataOk(16));
        assertFalse(pc304.ECGDataOk(255));
    }
}
