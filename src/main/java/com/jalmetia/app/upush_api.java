/*
 * Keeps the push token, an info string and a Lua callback handle in static fields for the game to
 * set and read, and handles notification permission. exec_upush_callback hands a string to the
 * registered Lua function on the GL thread. The notification check, the settings screen and the
 * callback use the activity held by jalmetia_api. The permission request uses the activity given
 * to set_activity, so both activities must be set.
 */
package com.jalmetia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class upush_api {

    /**
     * Request code for the notification permission prompt; the answer arrives in the activity's
     * onRequestPermissionsResult with this code.
     */
    public static final int NOTIFICATION_PERMISSION_CODE = 11111;
    private static Activity m_activity = null;
    private static String upush_token = "";

    private static int upush_callback = 0;
    private static String upush_info = "";

    public static void set_activity(Activity activity)
    {
        m_activity = activity;
    }

    public static Activity get_activity()
    {
        return m_activity;
    }

    public static void set_upush_token(String temp_upush_token)
    {
        upush_token = temp_upush_token;
    }

    public static String get_upush_token()
    {
        return upush_token;
    }

    public static void set_upush_info(String temp_upush_info)
    {
        upush_info = temp_upush_info;
    }

    public static String get_upush_info()
    {
        return upush_info;
    }

    public static void set_upush_callback(int temp_upush_callback)
    {
        upush_callback = temp_upush_callback;
    }

    public static void exec_upush_callback(final String callback_info)
    {
        // With no registered handle (0), the info string is dropped.
        if(upush_callback != 0)
        {
            // Uses jalmetia_api's activity, not m_activity. That activity must be a Cocos2dxActivity
            // so the Lua call can run on the GL thread.
            Cocos2dxActivity activity = (Cocos2dxActivity)jalmetia_api.get_activity();
            activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {

                          Cocos2dxLuaJavaBridge.callLuaFunctionWithString(upush_callback, callback_info);

                    }
             });
        }
    }

    public static boolean check_notification_open()
    {
        return NotificationManagerCompat.from(jalmetia_api.get_activity()).areNotificationsEnabled();
    }

    public static void goto_system_notification_setting()
    {
            // Opens the app's notification settings page; if that intent cannot be started, it
            // falls back to the app's details page.
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                Activity activity = jalmetia_api.get_activity();
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, activity.getApplicationInfo().uid);
                intent.putExtra("app_package", activity.getPackageName());
                intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                activity.startActivity(intent);
            } catch (Exception e) {
                jalmetia_api.goto_app_system_setting();
            }
    }

    public static void request_notification_permission()
    {
        // Asks only while the permission is not held; the call returns at once and does not report
        // the user's answer.
        if ((ActivityCompat.checkSelfPermission(m_activity, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(m_activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
        }

    }
}
