/*
 * Empty callback base: BluetoothSearch calls Success after a bonded match and Status with pairing
 * progress.
 */
package com.milalio.app.person.bluetooth;

public class BluetoothSearchCallBack {
    public void Success()
    {

    }

    public void Status(String str)
    {

    }
}
