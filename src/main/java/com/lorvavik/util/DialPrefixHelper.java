/*
 * Adds a carrier IP-dial prefix to outgoing numbers and recognizes numbers that already carry one.
 * indexOfPrefix finds which entry of dialPrefixes a number starts with. applyIpDialPrefix reads
 * the use_ip_dial, myCity and ip_dial_edittext preferences, looks up the number's city with
 * PhoneLocation, and adds the stored prefix only for calls outside the user's city.
 */
package com.lorvavik.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lorvavik.search.PhoneLocation;

/**
 * 号码拨号前缀帮助类
 */
public final class DialPrefixHelper {

    /**
     * 运营商的拨号前缀
     */
    public static String[] dialPrefixes = { "12593", "17951", "17909", "17910", "17911", "17996", "17998" };

    /**
     * 国家代码
     */
    public static String[] countryCodes = { "86", "+86" };

    /**
     * 返回号码对应的拨号前缀，如果有则返回对应的index，否则返回-1
     */
    public static int indexOfPrefix(String number) {
        int i = 0;
        // Index 0 is checked alone; the other entries are tried only when the number starts with
        // "179". Example: "17951..." returns 1, while "13..." skips the loop and returns -1.
        if (!number.startsWith(dialPrefixes[0])) {
            if (number.startsWith("179")) {
                int len = dialPrefixes.length;
                for (i = 1; i < len; i++) {
                    if (number.startsWith(dialPrefixes[i])) {
                        return i;
                    }
                }
            }
            i = -1;
        }
        return i;
    }

    /**
     * 为某个号码应用IP拨号 增加拨号前缀和国家码过滤
     *
     * @param context
     *            Context对象
     * @param number
     *            待呼出的号码
     * @return 最终需要被呼出的号码
     */
    public static String applyIpDialPrefix(Context context, String number) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 判断是否启用IP拨号状态
        if (sharedPreferences.getBoolean("use_ip_dial", false)) {
            String origin = number;
            // The "+86" code is removed only for the city lookup and for the prefixed result.
            if (number.startsWith("+86")) // 过滤国家代码
            {
                number = number.substring(3);
            }
            String city = PhoneLocation.lookup(context, number);
            if (!TextUtils.isEmpty(city)) {
                String myCity = sharedPreferences.getString("myCity", "");
                if (!TextUtils.isEmpty(myCity)) { // 判断是否为同城号码
                    if (!TextUtils.equals(city, myCity)) {
                        // Example: for "+86" followed by N, with the cities different and the
                        // stored prefix "17951", the result is "17951" followed by N.
                        origin = sharedPreferences.getString("ip_dial_edittext", "") + number;
                    }
                }
            }
            // When the city is unknown, myCity is unset or the cities match, origin is still the
            // untouched input, so "+86" stays on the number.
            number = origin;
        }
        return number;
    }
}
