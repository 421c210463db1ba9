/*
 * Runs a Bluetooth RFCOMM client on its own thread: run prepares a looper, opens and connects a
 * socket with up to ten attempts, and then idles in Looper.loop until Close quits it. After a
 * connection, a second thread reads up to 200 bytes at a time. It turns each chunk into
 * space-separated decimal values and passes them to Parser, which does nothing here and is the
 * hook for device-specific parsing. Progress reaches the UI only through uiHandler messages: 111
 * when connecting fails, 112 on the first received data, and 110 when the read loop ends.
 * SetUIHandler must therefore be called before start. Close sets the shared closeFlag, quits the
 * looper, removes the bond, and closes the socket and streams.
 */
package com.milalio.app.person.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.milalio.app.person.AppConstants;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

public class Bluetooth2Base extends Thread{
    protected static final String TAG = "Bluetooth2Base";

    BluetoothDevice device = null;
    /**
     * tmp holds the most recently created socket; socket is the one connect is called on and later
     * closed.
     */
    BluetoothSocket tmp = null;
    BluetoothSocket socket;

    InputStream is;//输入流，用来接收蓝牙数据
    OutputStream os;//输出流，用来发送蓝牙数据
    /**
     * Counts every connection attempt, successful or not, for the object's whole life; only the
     * constructor resets it, so ten failures stop all further attempts.
     */
    int tryCount = 0;
    /**
     * Byte count from the latest read, shared by the reader loop.
     */
    int length = 0;
    byte []buffer = new byte[200];
    /**
     * Set by Close or by a failing read loop; it stops the reader and keeps InitSocket from
     * starting.
     */
    boolean closeFlag = false;
    /**
     * Becomes true on the first successful read, so message 112 is sent only once.
     */
    protected boolean connected = false;
    Looper looper;

    protected Handler uiHandler = null;

    /**
     * This class only sets these device properties in the constructor or initializer and hands
     * them out through the getters below.
     */
    protected int ecgMaxValue = 0;

    protected int deviceType = 0;

    protected float ecgDrawScale = 1.0f;

    protected String deviceDesc = "";

    public Bluetooth2Base(BluetoothDevice bluetoothDevice)
    {
        device = bluetoothDevice;
        closeFlag = false;
        tryCount = 0;
        connected = false;
        ecgMaxValue = 0;
        deviceType = 0;
        deviceDesc = "";
    }

    /**
     * Throws NullPointerException if SetUIHandler was never called.
     */
    private void SendFailConnectMsg()
    {
        Message msg = new Message();
        msg.what = 111;
        uiHandler.sendMessage(msg);
    }

    private void InitSocket() {
        // Runs only when the object is not closed, attempts remain, and either stream is still
        // missing, so calling it again after a success does nothing.
        if (closeFlag == false && tryCount < 10 && (is == null || os == null)) {
            boolean connectedFlag = false;
            try
            {
                // A first-attempt success leaves tryCount at 1; four earlier failures would leave
                // 5 after it.
                while (connectedFlag == false && tryCount < 10)
                {
                    try
                    {
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED)
                        {
                            Log.i(TAG,"BOND_BONDED");
                        }

                        //------create socket----------------------
                        try
                        {
                            // Starting with API level 10, the insecure variant is used, which does
                            // not require an authenticated link.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                tmp = device.createInsecureRfcommSocketToServiceRecord(AppConstants.BluetoothDeviceUUID);
                            }
                            else {
                                tmp = device.createRfcommSocketToServiceRecord(AppConstants.BluetoothDeviceUUID);
                            }
                        }catch (Exception ex)
                        {
                            // On failure tmp keeps its previous value; if that is null, connect
                            // below throws and the attempt counts as failed.
                            Log.e(TAG,"---->create getMethod createRfcommSocket failed: "+ex.getMessage());
                        }

                        //-----------connect----------------------------
                        socket = tmp;
                        // Blocks until the link is up or the attempt fails with an exception.
                        socket.connect();
                        connectedFlag = true;
                    }catch (Exception ex)
                    {
                        Log.e(TAG,"InitSocket try error: "+ex.getMessage());
                        //关闭连接失败的socket，下次重试用新的socket
                        try { if (socket != null) socket.close(); } catch (Exception closeEx) { }
                    }
                    tryCount++;
                    Log.i(TAG,"tryCount = "+tryCount);
                }
                //-----------success to connect----------------------------
                Log.i(TAG,"---->return a successful connection");
                if (connectedFlag)
                {
                    is = socket.getInputStream();
                    os = socket.getOutputStream();
                    // Reading happens on a separate thread because this thread goes on to block in
                    // Looper.loop.
                    new Thread(runnable).start();
                }
                else
                {
                    SendFailConnectMsg();
                }
            }catch (Exception ex1)
            {
                Log.e(TAG,"InitSocket error: "+ex1.getMessage());
                // Also catches failures from getting the streams after a connection.
                SendFailConnectMsg();
            }
        }
    }

    //设置配对密码
    boolean SetPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
        // Calls BluetoothDevice's setPin(byte[]) by reflection; the PIN bytes come from the
        // platform default charset, and a null result would throw on unboxing.
        Method setPinMethod = btClass.getMethod("setPin", new Class[] {byte[].class});
        Boolean result = (Boolean) setPinMethod.invoke(btDevice, new Object[] {str.getBytes()});
        return result;
    }

    //开始配对
    boolean CreateBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        // Starts bonding by reflection; true means bonding was started, not completed.
        Method createBondMethod = btClass.getMethod("createBond");
        Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Must be set before start, since every status message is sent through this handler.
     */
    public void SetUIHandler(Handler handler)
    {
        uiHandler = handler;
    }

    public int GetECGMaxValue()
    {
        return ecgMaxValue;
    }

    public int GetDeviceType()
    {
        return deviceType;
    }

    public String GetDeviceDesc()
    {
        return deviceDesc;
    }

    public float GetEcgDrawScale()
    {
        return ecgDrawScale;
    }

    /**
     * Receives text such as "1 255 16 " for the bytes 0x01, 0xFF, 0x10; here it ignores it.
     */
    public void Parser(String strData)
    {

    }

    /**
     * Here the description is always empty and ECGDataOk always false, whatever the result code.
     */
    public String GetECGDes(int ecgResult)
    {
        return "";
    }

    public boolean ECGDataOk(int ecgResult)
    {
        return false;
    }

    public void Close()
    {
        try
        {
            // Set first so the reader loop stops and any later InitSocket returns without
            // connecting.
            closeFlag = true;
            if (looper != null) {
                looper.quit();
            }
            //Unpair device after communication
            try {
                // Unbonds by reflection; a failure here is only logged and does not stop the
                // socket cleanup below.
                if (device != null && (Boolean) BluetoothDevice.class.getMethod("removeBond").invoke(device)) {
                    Log.i(TAG, "removeBond successfully");
                } else {
                    Log.i(TAG, "removeBond fail");
                }
            } catch (Exception ex) {
                Log.e(TAG, "removeBond error = " + ex.getMessage());
            }
            // Closing the socket makes a reader blocked in read throw, which ends the reader with
            // message 110. Any exception in these steps skips the remaining closes.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (is != null)
            {
                is.close();
                is = null;
            }
            if (os != null)
            {
                os.close();
                os = null;
            }
        }catch (Exception ex)
        {
            Log.e(TAG,"Close error = "+ex.getMessage());
        }

    }

    Runnable runnable=new Runnable(){
        @Override
        public void run() {
            try
            {
                Log.i(TAG,"Enter runnable");
                // closeFlag is checked only between reads, so a blocked read ends only when data
                // arrives or the socket closes.
                while (closeFlag == false){
                    // When the stream ends, read returns -1, which is handled as a lost link.
                    length = is.read(buffer);
                    if (length < 0) {
                        throw new EOFException("end of stream");
                    }
                    String bufferString = "";
                    for (int i = 0; i < length; i++) {
                        // Masking turns the signed byte into 0..255, for example byte -1 becomes
                        // 255.
                        int v = buffer[i] & 0xFF;
                        bufferString += v+" ";
                    }
                    if (!connected)
                    {
                        connected = true;
                        Message msg = new Message();
                        msg.what = 112;
                        uiHandler.sendMessage(msg);
                    }
                    Parser(bufferString);
                }
            }catch (Exception ex)
            {
                // Any failure, end of stream included, ends reading for good; this class never
                // reconnects after it.
                closeFlag = true;
                Log.e(TAG,"runnable error:"+ex.getMessage());
                Message msg = new Message();
                msg.what = 110;
                uiHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public void run() {
        // A looper is prepared so this thread can own handlers; Looper.loop() blocks until Close
        // quits it.
        Looper.prepare();
        // Kept in a field so Close, running on another thread, can quit this loop.
        looper = Looper.myLooper();
        InitSocket();
        Looper.loop();
    }
}
