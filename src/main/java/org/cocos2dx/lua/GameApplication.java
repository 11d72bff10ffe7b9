/*
 * Sets up push messaging and activity tracking when the application process starts. The push SDK
 * is pre-initialized on the calling thread, while full initialization, notification handling and
 * device registration run on a worker thread that fills the static push_agent. When a notification
 * is clicked, its extras become a JSON payload. In the foreground that payload goes straight to
 * upush_api; in the background it is stored there instead. Activity start and stop callbacks keep
 * a running count in jalmetia_api.lifecycle_tag.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.entity.UMessage;
import com.jalmetia.app.upush_api;
import com.jalmetia.app.jalmetia_api;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GameApplication extends Application {

    private static final String TAG = GameApplication.class.getCanonicalName();

    /**
     * Push setup runs first, but it returns quickly because most of its work is on a separate
     * thread. The lifecycle callbacks are registered after it, so activity counting may begin
     * before push registration has finished.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Message
        init_umeng_sdk();
        // lifecycle check
        lifecycle_check();
    }

    /**
     * Broadcast after every registration attempt, whether it succeeded or failed, so a receiver
     * can refresh its status in both cases.
     */
    public static final String UPDATE_STATUS_ACTION    = "com.umeng.message.example.action.UPDATE_STATUS";


    /**
     * Assigned only inside the worker thread started by init_umeng_sdk, so it stays null until
     * that thread reaches the getInstance call.
     */
    private static   PushAgent push_agent; //推送
    /**
     * Only preInit runs on the caller's thread. Full init, handler setup and register all run in
     * order on a new thread, so the handlers are installed before registration starts.
     */
    private void init_umeng_sdk(){
        /**
         * 预初始化组件化基础库
         *
         * @param context           当前宿主App进程的上下文Context.
         * @param appkey            账号申请页获取的appkey.
         * @param channel           渠道标识
         */
        UMConfigure.preInit(this,"YOUR_UMENG_APPKEY", "X-Poker");
        /**
         * 在子线程中初始化common库与推送
         * 参数：上下文, appkey, 渠道, 设备类型, Push推送业务的secret
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                UMConfigure.init(getApplicationContext(),
                        "YOUR_UMENG_APPKEY",
                        "X-Poker",
                        UMConfigure.DEVICE_TYPE_PHONE,
                        "YOUR_UMENG_MESSAGE_SECRET");

                push_agent = PushAgent.getInstance(getApplicationContext());

                push_agent.setPushCheck(true);
                //设置前台展示
                push_agent.setNotificationOnForeground(false);
                //设置通知栏显示条数
                push_agent.setDisplayNotificationNumber(10);
                //设置推送时是否发出通知声音
                push_agent.setNotificationPlaySound(0);
                //设置推送时是否让点亮屏幕
                push_agent.setNotificationPlayLights(2);
                push_agent.setNotificationPlayVibrate(0);

                /**
                 * 参数startH - hour
                 * 参数startM - minute
                 * 参数endH - hour
                 * 参数endM - minute
                 */
                push_agent.setNoDisturbMode(0, 0, 0, 0);

                //通知栏点击事件
                UmengNotificationClickHandler push_click = new UmengNotificationClickHandler() {

                    /**
                     * 自定义行为的回调方法
                     * */
                    @Override
                    public void dealWithCustomAction(Context context, UMessage msg) {
                        // Shows the message's custom text as a long toast on the given context.
                        Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
                    }

                    /**
                     * 点击通知打开应用时回调，把附加参数转交给游戏端
                     * */
                    @Override
                    public void launchApp(Context context, UMessage msg) {
                        Log.i(TAG, "launchApp: =========  launch jalmetia : " + msg.custom);
                        // Copies every extra key and value into the payload as strings. If extras
                        // are null, the payload holds only pretend_click. A JSONException on one
                        // entry is printed, and the loop goes on with the remaining entries.
                        JSONObject payload = new JSONObject();
                        if (msg.extra != null) {
                            Set<Map.Entry<String,String>> entries = msg.extra.entrySet();
                            for (Map.Entry<String, String> entry : entries) {
                                String k = entry.getKey();
                                String v = entry.getValue();
                                try {
                                    payload.put(k, v);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Log.i(TAG, "launchApp: key = " + k);
                                Log.i(TAG, "launchApp: value = " + v);
                            }
                        }
                        // The payload is routed by whether jalmetia_api reports its current
                        // activity as in the background. For example, extras {room: "12"} clicked
                        // in the foreground send {"room":"12","pretend_click":"true"} immediately.
                        // In the background, the same data is stored with "false". An extra
                        // already named pretend_click is overwritten, because put replaces
                        // existing keys.
                        if (!jalmetia_api.is_background(jalmetia_api.get_activity())) {
                            // 模拟点击
                            Log.i(TAG, "launchApp: on foreground");
                            try {
                                payload.put("pretend_click", "true");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            upush_api.exec_upush_callback(payload.toString());
                        } else {
                            Log.i(TAG, "launchApp: on background");
                            try {
                                payload.put("pretend_click", "false");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            upush_api.set_upush_info(payload.toString());
                        }
                        // Runs the default launch handling only after the payload has been sent or
                        // stored.
                        super.launchApp(context, msg);
                    }
                };
                //推送sdk 设置消息点击处理程序
                push_agent.setNotificationClickHandler(push_click);

                // Both overrides only delegate to the superclass, so delivery and notification
                // building keep the default behaviour.
                UmengMessageHandler push_msg = new UmengMessageHandler() {
                    /**
                     * 通知的回调方法（通知送达时会回调）
                     */
                    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
                        //调用super，会展示通知，不调用super，则不展示通知。
                        super.dealWithNotificationMessage(context, uMessage);
                    }

                    /**
                     * 自定义通知栏样式的回调方法
                     */
                    public Notification getNotification(Context context, UMessage msg) {
                        return super.getNotification(context, msg);
                    }
                };
                //推送sdk 设置消息处理程序
                push_agent.setMessageHandler(push_msg);

                // On success the token is handed to upush_api before the broadcast. On failure
                // only the broadcast is sent, so no token is stored.
                push_agent.register(new UPushRegisterCallback() {
                    @Override
                    public void onSuccess(String token) {
                        // 注册成功
                        Log.i(TAG, "onSuccess: 注册成功，token = " + token);
                        // Stores the token first, so a receiver of the broadcast can already read
                        // it.
                        upush_api.set_upush_token(token);
                        sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
                    }

                    @Override
                    public void onFailure(String error_code, String error_description) {
                        // 注册失败
                        Log.i(TAG, "onFailure: 注册失败, s = " + error_code + "--" + error_description);
                        sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
                    }
                });

            }
        }).start();
    }

    /**
     * Only delegates to the superclass, with no extra setup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * The counter rises on each start and falls on each stop, so it equals the number of started
     * but not yet stopped activities. For example, opening B from A gives A start 1, B start 2, A
     * stop 1. Leaving the app from B then brings it back to 0.
     */
    private void lifecycle_check() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                // Paired with the decrement in onActivityStopped. Changing one without the other
                // would make the count drift.
                jalmetia_api.lifecycle_tag += 1;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                jalmetia_api.lifecycle_tag -= 1;
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }
}
