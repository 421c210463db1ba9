/*
 * Process-wide store of string settings, kept as a Properties file named config inside the
 * app-private directory returned by getDir. Every read loads the whole file. Every write reads,
 * changes and rewrites it, so the next get sees any caller's changes.
 */
package com.milalio.app.person;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 应用程序配置类：用于保存用户相关信息及设置
 */
public class AppConfig {

    public final static String CONF_COOKIE = "cookie";

    private static final String APP_CONFIG = "config";

    /**
     * 默认存放图片的路径
     */
    public final static String DEFAULT_SAVE_IMAGE_PATH = Environment
            .getExternalStorageDirectory() + File.separator + "healthapp"
            + File.separator + "img" + File.separator;

    /**
     * 默认存放文件下载的路径
     */
    public final static String DEFAULT_SAVE_FILE_PATH = Environment
            .getExternalStorageDirectory() + File.separator + "healthapp"
            + File.separator + "download" + File.separator;

    /**
     * 检查更新的配置键
     */
    public final static String KEY_CHECK_UPDATE = "KEY_CHECK_UPDATE";

    private Context mContext;
    private static AppConfig instance;

    /**
     * Lazy singleton: only the first caller's context is kept, and later calls ignore their
     * argument.
     */
    public static AppConfig getAppConfig(Context context) {
        if (instance == null) {
            instance = new AppConfig();
            instance.mContext = context;
        }
        return instance;
    }

    public String get(String key) {
        Properties props = get();
        return (props != null) ? props.getProperty(key) : null;
    }

    /**
     * Returns an empty or partly filled Properties when loading fails, including on first run
     * before the file exists, because every exception is swallowed.
     */
    public Properties get() {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            //读取app_config目录下的config
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator + APP_CONFIG);

            props.load(fis);
        } catch (Exception e) {

        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return props;
    }

    /**
     * Overwrites the whole file with p, so callers must pass the full merged set, as set and
     * remove do.
     */
    private void setProps(Properties p) {
        FileOutputStream fos = null;
        try {
            //把config建在(自定义)app_config的目录下
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            File conf = new File(dirConf, APP_CONFIG);
            fos = new FileOutputStream(conf);

            p.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Merges into the stored values: stored {a=1,b=2} with ps {b=3} becomes {a=1,b=3}.
     */
    public void set(Properties ps) {
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }

    public void set(String key, String value) {
        Properties props = get();
        props.setProperty(key, value);
        setProps(props);
    }

    /**
     * Keys that are not present are skipped, and the file is rewritten either way.
     */
    public void remove(String... key) {
        Properties props = get();
        for (String k : key)
            props.remove(k);
        setProps(props);
    }

}
