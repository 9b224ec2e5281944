/*
 * Static helpers used across the app: string values kept in the private preferences file, with the
 * accepted configuration under its own key, whole-file reads, GET URLs with encoded values, a
 * network check that reports its reason, checks of card-reader swipe frames, and status and
 * message notifications. No state is kept between calls apart from what the preferences and the
 * notification manager hold. Failures in file reads, URL building and notifications are logged
 * rather than thrown.
 */
package com.brilator.bsmandroid.Util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.brilator.bsmandroid.Models.InternetConnectivity;
import com.brilator.bsmandroid.R;
import com.zallatia.usbhid.sdk.Common;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

public class Helper {

    private static final String TAG = "Helper";
    private static final String PREFERENCES_NAME = "BSM";
    // the last accepted configuration, kept apart from the downloaded configuration_schema.json
    private static final String KEY_CONFIGURATION = "configuration";
    private static final String CHANNEL_ID = "bsm_status";
    /**
     * Each kind of notice has a fixed id, so posting under the same id replaces the earlier notice
     * rather than adding another.
     */
    private static final int STATUS_NOTIFICATION_ID = 1;
    private static final int MESSAGE_NOTIFICATION_ID = 2;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setPreferencesValue(Context context, String key, String value) {
        // apply writes to disk in the background, but readers in this process see the new value at
        // once.
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static String getPreferencesValue(Context context, String key) {
        // A key that was never set reads as an empty string, the same as one set to empty;
        // checkIfConfigurationExists relies on this.
        return getPreferences(context).getString(key, "");
    }

    public static void setConfiguration(Context context, String configuration) {
        setPreferencesValue(context, KEY_CONFIGURATION, configuration);
    }

    public static String getConfiguration(Context context) {
        return getPreferencesValue(context, KEY_CONFIGURATION);
    }

    public static boolean checkIfConfigurationExists(Context context) {
        return !TextUtils.isEmpty(getConfiguration(context));
    }

    public static String readFile(String path) {
        try {
            File file = new File(path);
            // The buffer is sized from the file's length at this moment. The loop below fills it
            // in chunks because read may return fewer bytes than requested, and it stops early at
            // the end of the stream.
            byte[] data = new byte[(int) file.length()];
            FileInputStream input = new FileInputStream(file);
            try {
                int offset = 0, count;
                while (offset < data.length && (count = input.read(data, offset, data.length - offset)) > 0) {
                    offset += count;
                }
            } finally {
                input.close();
            }
            return new String(data, "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and "" is returned, so callers cannot
            // tell a failed read from an empty file.
            Log.w(TAG, "readFile() - '" + path + "', error message '" + e.getMessage() + "'", e);
        }
        return "";
    }

    /**
     * Appends each entry as key=value, with "?" before the first and "&" before the rest, and
     * encodes only the value as UTF-8 form data. For example, base "/p" with {cn: "12 A"} gives
     * "/p?cn=12+A". Entries follow the map's iteration order. If encoding fails, for example on a
     * null value, the URL built so far is returned.
     */
    public static String makeGetURL(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        try {
            String separator = "?";
            for (Map.Entry<String, String> param : params.entrySet()) {
                url.append(separator).append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = "&";
            }
        } catch (Exception e) {
            Log.w(TAG, "makeGetURL() - error message '" + e.getMessage() + "'", e);
        }
        return url.toString();
    }

    public static InternetConnectivity isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // There are three outcomes: no manager or no active network, an active network that is not
        // connected (the reason names its type), or connected with an empty reason.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null) {
            return new InternetConnectivity(false, "No network connection");
        }
        if (!info.isConnected()) {
            return new InternetConnectivity(false, info.getTypeName() + " is not connected");
        }
        return new InternetConnectivity(true, "");
    }

    /**
     * Swipe data as the card reader types it: hexadecimal text framed by STX (02) and ETX (03).
     */
    public static boolean validateCreditCardData(String cardData) {
        // The match ignores case and needs "02", then whole hex byte pairs, then "03". So "0203"
        // passes, while "02A03" fails because its digit count is odd.
        return !TextUtils.isEmpty(cardData) && cardData.matches("(?i)02([0-9a-f]{2})*03");
    }

    /**
     * Whether the hex text is one whole reader frame: STX, two length bytes (low first), the data,
     * LRC and checksum of bytes 3..n-4, ETX.
     */
    public static boolean isCardOneSwipeData(String cardData) {
        if (!validateCreditCardData(cardData)) {
            return false;
        }
        byte[] data = Common.getBytesFromHexString(cardData);
        int n = data.length;
        // Byte 1 is the low byte and byte 2 the high byte of the data length, which must equal the
        // frame size minus the six framing bytes. A frame with 10 data bytes is therefore 16 bytes
        // long and begins 02 0A 00. Fewer than six bytes cannot hold a frame at all.
        if (n < 6 || ((data[1] & 0xff) | (data[2] & 0xff) << 8) != n - 6) {
            return false;
        }
        // Copies bytes 3 through n-4, the data itself. The last three bytes are LRC, checksum and
        // ETX, and the pattern has already checked STX and ETX.
        byte[] body = Arrays.copyOfRange(data, 3, n - 3);
        byte checksum = 0;
        for (byte b : body) {
            // Byte addition wraps modulo 256 to give a one-byte checksum, so 0x80 + 0x90 leaves
            // 0x10.
            checksum += b;
        }
        // Both check bytes must match: the LRC as Common.getLRC computes it over the data, and the
        // wrapped sum.
        return data[n - 3] == Common.getLRC(body) && data[n - 2] == checksum;
    }

    public static void setNotification(Context context, String message) {
        // The builder has no channel id; setOreoNotification below builds the same status notice
        // on the bsm_status channel.
        notify(context, STATUS_NOTIFICATION_ID, new NotificationCompat.Builder(context), message, true);
    }

    public static void setOreoNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8 on. Creating a channel that already exists leaves it
        // as it is, so this call can repeat on every notice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        notify(context, STATUS_NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID), message, true);
    }

    /**
     * Removes only the status notice; a message notice, posted under its own id, stays.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(STATUS_NOTIFICATION_ID);
    }

    public static void setMessageReceiveNotification(Context context, String time) {
        // Not ongoing, so the user can dismiss it, and its separate id lets it show alongside the
        // status notice.
        notify(context, MESSAGE_NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID),
                "Message received at " + time, false);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder, String message, boolean ongoing) {
        try {
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(message)
                    .setOngoing(ongoing);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
        } catch (Exception e) {
            // Any failure, such as a missing notification manager, is logged and the notice is
            // skipped.
            Log.w(TAG, "notify() - error message '" + e.getMessage() + "'", e);
        }
    }
}
