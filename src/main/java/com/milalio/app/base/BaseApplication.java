package com.milalio.app.base;

import android.app.Application;

/**
 * 应用程序基类
 */
public class BaseApplication extends Application {

}
