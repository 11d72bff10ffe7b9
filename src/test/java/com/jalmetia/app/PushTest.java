/*
 * Exercises the push bridge against the stub PushAgent. GameApplication's own thread registers the
 * device when the process starts and sends a status broadcast, and upush_api keeps the token and
 * the handlers the app installed. The tests call those handlers as a delivered message or a
 * notification click would. They then check notifications, the bridge log that stands for Lua,
 * stored click info and started activities. Whether a click counts as foreground depends on an
 * AppActivity having been built in that test, once jalmetia_api.lifecycle_tag has been reset.
 */
package com.jalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.GameApplication;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

/** Push registration, messages, notification clicks and notification settings. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private PushAgent agent;

    @BeforeClass
    public static void forget_earlier_registrations() {
        // upush_api's token is static and outlives earlier test classes, so it is emptied first. A
        // non-empty token later must then come from a registration in this class.
        upush_api.set_upush_token("");
    }

    /** Waits for GameApplication's own setup thread to register and broadcast its status. */
    @Before
    public void await_registration() throws InterruptedException {
        jalmetia_api.lifecycle_tag = 0; // static state outlives the activities of earlier tests
        app = RuntimeEnvironment.getApplication();
        // Polls up to 100 times at 50 ms, about 5 seconds, until the setup thread's first
        // broadcast arrives.
        for (int i = 0; i < 100 && shadowOf(app).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(GameApplication.UPDATE_STATUS_ACTION, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // getInstance returns the one process-wide agent, so the handlers set up by the app are
        // the ones under test.
        agent = PushAgent.getInstance(app);
    }

    @Test
    public void registration_stores_the_token() {
        // With the stub agent, a token only appears when UMConfigure got both an app key and a
        // secret, so this also checks the app's init values.
        assertFalse(upush_api.get_upush_token().isEmpty());
    }

    @Test
    public void delivered_message_is_shown_as_notification() {
        UMessage msg = new UMessage();
        msg.title = "Daily bonus";
        msg.text = "Your chips are waiting";
        // Hands the message to whatever message handler the app installed, as a delivery from the
        // server would.
        agent.getMessageHandler().dealWithNotificationMessage(app, msg);

        // Exactly one notification is expected, carrying the message's title and text.
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Daily bonus", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your chips are waiting", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    private static UMessage message_with_extras() {
        UMessage msg = new UMessage();
        // The extras are what the click handlers forward, either to Lua or to stored info.
        msg.extra = Collections.singletonMap("room", "42");
        return msg;
    }

    @Test
    public void click_in_foreground_reaches_lua() throws Exception {
        // Building an activity here puts the app in the foreground for the click below.
        Robolectric.buildActivity(AppActivity.class).setup();
        upush_api.set_upush_callback(7);
        agent.getNotificationClickHandler().launchApp(app, message_with_extras());

        // The click reaches Lua only through the main looper, so nothing is logged until it is
        // idled.
        assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        String lua = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).get(0).msg;
        assertTrue(lua.startsWith("7 "));
        // After the "7 " prefix, the payload is JSON holding the message extras plus pretend_click
        // set to "true" for a foreground click.
        JSONObject payload = new JSONObject(lua.substring(2));
        assertEquals("42", payload.getString("room"));
        assertEquals("true", payload.getString("pretend_click"));
        // AppActivity is started on a click in either case.
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void click_in_background_is_stored_for_later() throws Exception {
        // No activity is built in this test and lifecycle_tag is 0, so the click counts as
        // background.
        upush_api.set_upush_callback(7);
        agent.getNotificationClickHandler().launchApp(app, message_with_extras());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());
        // A background click is kept for Lua to fetch later, with pretend_click set to "false",
        // instead of being sent to the callback.
        JSONObject payload = new JSONObject(upush_api.get_upush_info());
        assertEquals("42", payload.getString("room"));
        assertEquals("false", payload.getString("pretend_click"));
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void custom_action_shows_its_text() {
        UMessage msg = new UMessage();
        msg.custom = "Tournament starts now";
        // A custom action shows the message's custom text as a toast.
        agent.getNotificationClickHandler().dealWithCustomAction(app, msg);
        assertEquals("Tournament starts now", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notification_state_and_permission() {
        // request_notification_permission needs an activity to ask from, and building one hands it
        // to upush_api.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // check_notification_open follows whether the NotificationManager has notifications
        // enabled.
        assertFalse(upush_api.check_notification_open());
        shadowOf(nm).setNotificationsEnabled(true);
        assertTrue(upush_api.check_notification_open());

        // Without POST_NOTIFICATIONS granted, the call asks for it under
        // NOTIFICATION_PERMISSION_CODE.
        upush_api.request_notification_permission();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(upush_api.NOTIFICATION_PERMISSION_CODE, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppActivity granted = Robolectric.buildActivity(AppActivity.class).setup().get();
        upush_api.request_notification_permission();
        // Once the permission is granted, the new activity, now held by upush_api, is never asked.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void notification_settings_fall_back_to_app_details() {
        Robolectric.buildActivity(AppActivity.class).setup();
        upush_api.goto_system_notification_setting();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // The first choice is the system's per-app notification settings screen, given this
        // package as EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // A system with no notification settings screen: only the app details screen resolves.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AppDetails";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, settings);
        upush_api.goto_system_notification_setting();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
