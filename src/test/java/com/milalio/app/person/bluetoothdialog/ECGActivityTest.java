package com.milalio.app.person.bluetoothdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.milalio.app.person.Host;
import com.milalio.app.person.R;
import com.milalio.app.person.StandIn;
import com.milalio.app.person.bluetooth.Bluetooth2Base;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11: ECGActivity measures with a device found, paired and connected through Robolectric's
 * Bluetooth shadows; the test plays the Bluetooth stack and the device, which sends its frames.
 */
@RunWith(RobolectricTestRunner.class)
public class ECGActivityTest {

    private ActivityController<ECGActivity> controller;
    private ECGActivity activity;

    @Before
    public void grantBluetooth() throws Exception {
        Host.newProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void exit() {
        if (activity != null) {
            activity.findViewById(R.id.ecgBackBt).performClick();
        }
    }

    /** Starts ECGActivity for userId 1, the first account that the stand-in makes. */
    private void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ECGActivity.class).putExtra("userId", "1");
        controller = Robolectric.buildActivity(ECGActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Plays discovery of a device with that name, which takes or refuses the app's pairing call. */
    private BluetoothDevice find(String name, boolean pairs) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:15:83:00:80:0B");
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(pairs);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
        return device;
    }

    /** Plays the pairing's end, bonded or refused, as the Bluetooth stack does. */
    private void bond(BluetoothDevice device, int state) {
        shadowOf(device).setBondState(state);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
    }

    /** Finds and pairs the device, then waits for the device thread's socket to connect. */
    private BluetoothSocket connect(String name) throws Exception {
        bond(find(name, true), BluetoothDevice.BOND_BONDED);
        Field field = Bluetooth2Base.class.getDeclaredField("socket");
        field.setAccessible(true);
        Host.waitFor("connected socket", () -> {
            try {
                BluetoothSocket socket = (BluetoothSocket) field.get(activity.thread);
                return socket != null && socket.isConnected();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        return (BluetoothSocket) field.get(activity.thread);
    }

    /** Sends bytes as the device does and waits until the app's reader has taken them. */
    private static void send(BluetoothSocket socket, byte[] bytes) throws Exception {
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write(bytes);
        device.flush();
        Host.waitFor("read", () -> {
            try {
                return socket.getInputStream().available() == 0;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A PC-80B frame: A5 DD, length 0x38, then the state at +6 and 25 samples (low byte first) from +9. */
    static byte[] pc80bData(int state, int first) {
        byte[] frame = new byte[60];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0xDD;
        frame[2] = 0x38;
        frame[6] = (byte) state;
        for (int i = 0; i < 25; i++) {
            frame[9 + i * 2] = (byte) ((first + i) & 0xFF);
            frame[10 + i * 2] = (byte) ((first + i) >> 8);
        }
        return frame;
    }

    /** A PC-80B result frame: A5 DD, length 0x0F, state 4, heart rate at +16 and result code at +17. */
    static byte[] pc80bResult(int code, int heartRate) {
        byte[] frame = new byte[19];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) 0xDD;
        frame[2] = 0x0F;
        frame[6] = 4;
        frame[16] = (byte) heartRate;
        frame[17] = (byte) code;
        return frame;
    }

    @Test
    public void pc80bMeasurementIsSavedToTheHealthRecord() throws Exception {
        try (StandIn server = StandIn.start()) {
            Host.register("wang", "pw");
            Host.waitFor("account", () -> server.printed.stream().anyMatch(l -> l.startsWith("registered userId=1")));
            start();
            Dialog search = ShadowDialog.getLatestDialog();
            assertTrue(search instanceof BLESearchDialog);
            assertTrue(search.isShowing());

            BluetoothSocket socket = connect("PC80B");
            assertFalse(search.isShowing());
            assertEquals("心电图(力康PC-80B)", ((TextView) activity.findViewById(R.id.ecgTitleTextView)).getText().toString());

            send(socket, new byte[1]);
            Host.waitFor("connected", () -> "设备已连接，请开始测量".equals(activity.ecgString));
            send(socket, pc80bData(1, 2000));
            Host.waitFor("prepare", () -> "正在准备测量".equals(activity.ecgString));
            send(socket, pc80bData(2, 2000));
            byte[] split = pc80bData(2, 2100);
            send(socket, Arrays.copyOfRange(split, 0, 30));
            send(socket, Arrays.copyOfRange(split, 30, 60));
            send(socket, pc80bData(2, 2200));
            Host.waitFor("samples", () -> activity.ecgLst.size() == 75);
            assertEquals(4096 - 2100, (int) activity.ecgLst.get(25));
            send(socket, pc80bResult(0, 72));
            Host.waitFor("save dialog", () -> ShadowDialog.getLatestDialog() instanceof ECGDataSaveHintDialog);
            Dialog save = ShadowDialog.getLatestDialog();
            assertEquals("测量结果：节律无异常。您需要保存到健康档案中吗？",
                    ((TextView) save.findViewById(R.id.saveECGHintInfo)).getText().toString());
            save.findViewById(R.id.saveECGBt).performClick();
            Dialog upload = ShadowDialog.getLatestDialog();
            TextView info = upload.findViewById(R.id.uploadECGInfo);
            Host.waitFor("upload", () -> "心电数据已成功保存到健康档案".equals(info.getText().toString()));
            assertTrue(server.printed.contains("saved ecg userId=1 heartRate=72 medicalDeviceType=21 samples=75"));
        }
    }

    @Test
    public void pc80bResultNotSavedOrPoorSignalKeepsNothing() throws Exception {
        start();
        BluetoothSocket socket = connect("PC80B");
        send(socket, pc80bData(2, 2000));
        send(socket, pc80bResult(4, 50));
        Host.waitFor("save dialog", () -> ShadowDialog.getLatestDialog() instanceof ECGDataSaveHintDialog);
        Dialog save = ShadowDialog.getLatestDialog();
        save.findViewById(R.id.notSaveECGBt).performClick();
        assertFalse(save.isShowing());
        assertTrue(activity.ecgLst.isEmpty());

        send(socket, pc80bData(2, 2000));
        send(socket, pc80bResult(16, 50));
        Host.waitFor("re-measure toast", () -> ShadowToast.showedToast("波形有漂移或信号较差，请重新测量"));
        assertEquals(save, ShadowDialog.getLatestDialog());
        assertTrue(activity.ecgLst.isEmpty());
    }

    /** A PC-304 frame: AA 55, type, length, 01, then its fields; size is the whole frame's. */
    static byte[] pc304(int type, int length, int size, int... fields) {
        byte[] frame = new byte[size];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) type;
        frame[3] = (byte) length;
        frame[4] = 1;
        for (int i = 0; i < fields.length; i++) {
            frame[5 + i] = (byte) fields[i];
        }
        return frame;
    }

    /** A PC-304 ECG data frame: frame number at [5], 25 samples at [7], [9], ... [55]. */
    static byte[] pc304Data(int frameNumber, int first) {
        byte[] frame = pc304(0x32, 0x37, 59, frameNumber);
        for (int i = 0; i < 25; i++) {
            frame[7 + i * 2] = (byte) (first + i);
        }
        return frame;
    }

    @Test
    public void pc304MeasurementRetriesARefusedUpload() throws Exception {
        try (StandIn server = StandIn.start()) {
            start();
            BluetoothSocket socket = connect("PC_300SNT");
            assertEquals("心电图(力康PC-304)", ((TextView) activity.findViewById(R.id.ecgTitleTextView)).getText().toString());
            send(socket, pc304Data(1, 100));
            send(socket, pc304Data(2, 130));
            send(socket, pc304(0x33, 0x05, 9, 0, 0, 75));
            Host.waitFor("save dialog", () -> ShadowDialog.getLatestDialog() instanceof ECGDataSaveHintDialog);
            Dialog save = ShadowDialog.getLatestDialog();
            assertEquals("测量结果：波形未见异常。您需要保存到健康档案中吗？",
                    ((TextView) save.findViewById(R.id.saveECGHintInfo)).getText().toString());
            assertEquals(256 - 130, (int) activity.ecgLst.get(25));
            save.findViewById(R.id.saveECGBt).performClick();

            Dialog upload = ShadowDialog.getLatestDialog();
            TextView info = upload.findViewById(R.id.uploadECGInfo);
            Button retry = upload.findViewById(R.id.saveUploadECGBt);
            Host.waitFor("refusal", () -> "重试".equals(retry.getText().toString()));
            assertEquals("未能将心电数据保存到健康档案，请重试", info.getText().toString());

            Host.register("zhao", "pw");
            Host.waitFor("account", () -> server.printed.stream().anyMatch(l -> l.startsWith("registered userId=1")));
            retry.performClick();
            Host.waitFor("upload", () -> "心电数据已成功保存到健康档案".equals(info.getText().toString()));
            assertTrue(server.printed.contains("saved ecg userId=1 heartRate=75 medicalDeviceType=20 samples=50"));
        }
    }

    @Test
    public void searchCancelledOrWithoutBluetooth() {
        start();
        Dialog search = ShadowDialog.getLatestDialog();
        search.findViewById(R.id.cancelSearchBt).performClick();
        assertFalse(search.isShowing());
        assertEquals("取消查找设备", activity.ecgString);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("设备不支持蓝牙", activity.ecgString);
        assertEquals(search, ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedPairingSearchesAgain() {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        find("PC80B", false);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice device = find("PC80B", true);
        assertFalse(adapter.isDiscovering());
        bond(device, BluetoothDevice.BOND_NONE);
        assertTrue(adapter.isDiscovering());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void connectionFailedOrLost() throws Exception {
        start();
        BluetoothDevice device = find("PC80B", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bond(device, BluetoothDevice.BOND_BONDED);
        Host.waitFor("connection failure", () -> activity.thread == null);
        assertEquals("设备未连接，请点击\"测量\"", activity.ecgString);

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.findViewById(R.id.reCheckECGBt).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        BluetoothSocket socket = connect("PC80B");
        // The device's last frame comes from a thread that then ends, as a device switched off.
        Thread switchedOff = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(pc80bData(1, 2000));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        switchedOff.start();
        switchedOff.join();
        Host.waitFor("link lost", () -> activity.thread == null);
        assertEquals("设备已断开，再次测量请点击 \"测量\"", activity.ecgString);
    }

    @Test
    public void leavingTheScreenClosesTheConnection() throws Exception {
        start();
        BluetoothSocket socket = connect("PC80B");
        controller.destroy();
        assertFalse(socket.isConnected());

        // The back button closes the socket even when unpairing fails.
        start();
        socket = connect("PC80B");
        shadowOf(activity.device).setShouldThrowSecurityExceptions(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.ecgBackBt).performClick();
        assertFalse(socket.isConnected());
    }
}
