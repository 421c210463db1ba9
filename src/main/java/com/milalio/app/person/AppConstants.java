/*
 * App-wide constants: the API base URL that the login request is built on, the host name,
 * preference names and keys, the splash delay, and two distinct int codes named for the home and
 * guide routes.
 */
package com.milalio.app.person;

import java.util.UUID;

/**
 * 定义全局常量
 *
 */
public class AppConstants {

    /** Android Bluetooth UUID (外部配件) */
    public static final UUID BluetoothDeviceUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** 主机名 */
    public final static String HOST = "www.health-app.example";

    /** WebAPI路径 */
    public final static String API_URL = "https://api.health-app.example/api";

    /** 是否第一次来到  */
    public static final String IS_FIRST_IN = "isFirstIn";

    public static final String SHARED_PREFERENCES_NAME = "first_pref";

    // 延迟3秒
    public static final long SPLASH_DELAY_MILLIS = 3000;

    public static final int GO_HOME = 1000;

    public static final int GO_GUIDE = 1001;
}
