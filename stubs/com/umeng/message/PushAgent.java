// Small replacement for the push SDK and its server, which can't be reached here: one agent per
// process that keeps the app's settings and handlers and registers the device. The handlers are
// where a message from the server and a click on its notification come in.
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.api.UPushRegisterCallback;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final Context context;
    private boolean pushCheck;
    private boolean notificationOnForeground = true;
    private int displayNotificationNumber;
    private int notificationPlaySound;
    private int notificationPlayLights;
    private int notificationPlayVibrate;
    private int[] noDisturbMode;
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();
    private UmengMessageHandler messageHandler = new UmengMessageHandler();

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /**
     * This stub only stores this setting and the ones below, and none of its code reads them. The
     * real SDK applies them when it shows notifications.
     */
    public void setPushCheck(boolean pushCheck) {
        this.pushCheck = pushCheck;
    }

    public void setNotificationOnForeground(boolean notificationOnForeground) {
        this.notificationOnForeground = notificationOnForeground;
    }

    public void setDisplayNotificationNumber(int number) {
        displayNotificationNumber = number;
    }

    public void setNotificationPlaySound(int mode) {
        notificationPlaySound = mode;
    }

    public void setNotificationPlayLights(int mode) {
        notificationPlayLights = mode;
    }

    public void setNotificationPlayVibrate(int mode) {
        notificationPlayVibrate = mode;
    }

    public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
        noDisturbMode = new int[]{startHour, startMinute, endHour, endMinute};
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * The device token stands for this app key on this device: the same pair always gives the
     * same token.
     */
    public void register(UPushRegisterCallback callback) {
        String appkey = UMConfigure.getAppkey();
        if (TextUtils.isEmpty(appkey) || TextUtils.isEmpty(UMConfigure.getPushSecret())) {
            callback.onFailure("-1", "UMConfigure.init was not given an appkey and a message secret");
            return;
        }
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] seed = (appkey + "/" + device).getBytes(StandardCharsets.UTF_8);
        callback.onSuccess(UUID.nameUUIDFromBytes(seed).toString().replace("-", ""));
    }
}
