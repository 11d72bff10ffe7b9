// Small replacement for the push SDK's common library (the SDK version that the project uses is
// not served). It keeps what the app hands it, for PushAgent.register to check.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appkey = "";
    private static String channel = "";
    private static int deviceType;
    private static String pushSecret = "";

    public static void preInit(Context context, String appkey, String channel) {
        UMConfigure.appkey = appkey;
        UMConfigure.channel = channel;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        preInit(context, appkey, channel);
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
    }

    public static String getAppkey() {
        return appkey;
    }

    public static String getPushSecret() {
        return pushSecret;
    }
}
