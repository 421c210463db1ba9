/*
 * Finds and bonds a Bluetooth device whose advertised name equals one of the names passed in,
 * reporting progress through a BluetoothSearchCallBack. InitBthDevice fetches the default adapter
 * and switches it on. IsInBondedDevices unbonds existing matches and registers the broadcast
 * receiver, and ScanLeDevice(true) then starts classic discovery. The receiver drives everything
 * after that. A matching found device stops discovery and starts bonding. A finished discovery
 * with no match restarts the search. Bond-state changes send status text and, once bonded,
 * Success. The shared device field holds the current candidate and is read through
 * getBluetoothDevice.
 */
package com.milalio.app.person.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothSearch {
    protected static final String TAG = "BluetoothSearch";

    BluetoothAdapter bluetoothAdapter;
    Context context;
    BluetoothDevice device = null;
    BluetoothSearchCallBack callBack = null;
    /**
     * Replaced by the caller's list in the constructor; names are compared with equals, so a
     * device whose name is null never matches.
     */
    List<String> deviceLst = new ArrayList<String>();

    /**
     * Callbacks come from the registered broadcasts and run on the main thread, as with any
     * receiver registered without a handler.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG,action);
            // 获得已经搜索到的蓝牙设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // 得到蓝牙设备句柄
                BluetoothDevice deviceTemp = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.i(TAG,"Find device name = "+deviceTemp.getName());
                // The first matching name wins; the break stops checking further entries.
                for (int i=0;i<deviceLst.size();i++) {
                    if (deviceLst.get(i).equals(deviceTemp.getName())) {
                        //------find device----------------------
                        device = deviceTemp;
                        // Discovery is stopped before bonding starts.
                        ScanLeDevice(false);
                        //---------- 配对 ------------------
                        Method createBondMethod;
                        boolean bonding = false;
                        try {
                            createBondMethod = BluetoothDevice.class
                                    .getMethod("createBond");
                            // bonding stays false both when createBond reports it could not start
                            // and when any reflection step throws.
                            bonding = (Boolean) createBondMethod.invoke(deviceTemp);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        // On failure the candidate is dropped and discovery restarts, so the
                        // search keeps looping until a bond starts.
                        if (!bonding) {
                            //配对失败，重新查找
                            device = null;
                            ScanLeDevice(true);
                        }
                        break;
                    }

                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 搜索结束
                if (device == null) {
                    Log.i(TAG,"scanLeDevice");
                    // Cancelling discovery after a match also ends up here, but device is set by
                    // then, so no restart happens.
                    ScanLeDevice(true);
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice deviceTemp = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bond changes for any device arrive here, not just the chosen one.
                switch (deviceTemp.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.i(TAG,"正在配对...");
                        if (callBack != null)
                        {
                            callBack.Status("正在配对...");
                        }
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG,"完成配对");
                        if (callBack != null)
                        {
                            callBack.Status("配对完成");
                        }
                        // Success fires only when the bonded device's name is in the list, and
                        // that device becomes the result.
                        for (int i=0;i<deviceLst.size();i++) {
                            if (deviceLst.get(i).equals(deviceTemp.getName())) {
                                //------connect device----------------------
                                device = deviceTemp;
                                if (callBack != null)
                                {
                                    callBack.Success();
                                }
                                break;
                            }
                        }
                        break;
                    // BOND_NONE for the device being paired means pairing was refused, so the
                    // search starts again; for other devices it only logs.
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG,"取消配对");
                        if (deviceTemp.equals(device)) {
                            device = null;
                            ScanLeDevice(true);
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Keeps a reference to the caller's list, so later changes to that list affect matching.
     */
    public BluetoothSearch(Context _context,List<String> deviceList)
    {
        context = _context;
        deviceLst = deviceList;
    }

    /**
     * Returns 0, or -3 when the device has no Bluetooth adapter. enable is asynchronous, so the
     * radio may still be turning on when this returns.
     */
    public int InitBthDevice()
    {
        int result = 0;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
        {
            result = -3;
        }
        else {
            if (!bluetoothAdapter.isEnabled())
            {
                bluetoothAdapter.enable();
            }
        }

        return result;
    }

    /**
     * result is never set to true, so this returns false in every path. When an adapter exists, it
     * unbonds each bonded device whose name is in the list and registers the receiver.
     */
    public boolean IsInBondedDevices()
    {
        boolean result = false;

        if (bluetoothAdapter == null)
        {
            result = false;
        }
        else {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            Iterator<BluetoothDevice> bondedIterator = bondedDevices.iterator();
            // The loop runs once per bonded device, advancing the iterator in step with the index.
            for (int i = 0; i < bondedDevices.size(); i++) {
                BluetoothDevice deviceTemp = bondedIterator.next();
                for (int j = 0; j < deviceLst.size(); j++) {
                    if (deviceLst.get(j).equals(deviceTemp.getName())) {
                        try {
                            if (deviceTemp != null) {
                                //Unpair device after communication
                                Method removeBond = BluetoothDevice.class.getMethod("removeBond");
                                Boolean removed = (Boolean) removeBond.invoke(deviceTemp);

                                if (removed) {
                                    Log.i(TAG, "removeBond successfully");
                                } else {
                                    Log.i(TAG, "removeBond fail");
                                }
                            }
                        }catch (IllegalArgumentException e)
                        {
                            e.printStackTrace();
                        } catch (IllegalAccessException e)
                        {
                            e.printStackTrace();
                        } catch (InvocationTargetException e)
                        {
                            e.printStackTrace();
                        } catch (NoSuchMethodException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Always reached with result false, so the receiver is registered on every call;
            // calling this twice registers it twice.
            if (!result) {
                //----- Register the BroadcastReceiver------------------------------------
                context.registerReceiver(receiver, broadcastIntentFilter());
            }
        }

        return result;
    }

    public void SetCallBack(BluetoothSearchCallBack _callBack)
    {
        callBack = _callBack;
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    //开始查找设备
    public void ScanLeDevice(final boolean enable) {
        if (bluetoothAdapter != null) {
            if ((!enable) && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            if (enable && !bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.startDiscovery();
            }
        }
    }

    // 用來搜索到的设备的广播
    private static IntentFilter broadcastIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Call this only after IsInBondedDevices has registered the receiver; otherwise
     * unregisterReceiver throws IllegalArgumentException.
     */
    public void Close() {
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isDiscovering()) //如果还在搜索，停止搜索
            {
                bluetoothAdapter.cancelDiscovery();
            }
            context.unregisterReceiver(receiver);//解除广播
            Log.i(TAG, "Close");
        }
    }
}
