/*
 * Holds static helpers: the current time in whole seconds, the app's version name, and the text of
 * a file in the app's private storage. Each helper returns a plain value rather than throwing:
 * failures give an empty string.
 */
package com.lorvavik.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

/**
 * 应用程序通用工具类
 */
public final class AppUtils {

    /**
     * 获取当前时间以秒为单位
     */
    public static int currentTimeSeconds() {
        // Example: 1,700,000,000,500 milliseconds become 1,700,000,000 seconds; the fraction is
        // dropped by the long division before the int cast.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Get current AppVersion
     * 
     * @param context
     *            activity context
     * @return app version
     */
    public static String getAppVersionName(Context context) {
        // ---get the package info---
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Stays "" when the package manager cannot find this app's package.
        return versionName;
    }

    /**
     * read string From app data folder
     */
    public static String readFileAsString(Context context, String filename) {
        // Reads a file as a String
        String string = "";
        try {
            FileInputStream fp = context.openFileInput(filename);
            // The buffer is sized from available() and filled by one read, then decoded as UTF-8.
            // A missing file or read error is logged, and the result stays "".
            byte[] buffer = new byte[fp.available()];
            fp.read(buffer);
            string = EncodingUtils.getString(buffer, "UTF-8");
            fp.close();
        } catch (FileNotFoundException e) {
            Log.d("ibohaoUtils", e.toString());
        } catch (IOException e) {
            Log.d("ibohaoUtils", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

}
