/*
 * Checks what jalmetia_api reports to Lua about the device and what it does to the running
 * AppActivity. start() builds a real activity, whose onCreate registers it with jalmetia_api. Each
 * test then changes the emulated system through Robolectric shadows, such as the locale qualifier,
 * Build fields, connectivity, telephony, clipboard and storage state, and calls the static bridge
 * methods directly. Anything the bridge posts to the main thread, such as the dialog and toasts
 * from other threads, is checked only after the main looper has been idled.
 */
package com.jalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

/** What Lua asks of jalmetia_api while AppActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class JalmetiaApiTest {

    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void device_and_locale() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setModel("Note 12");
        ShadowBuild.setManufacturer("Xiaomi");

        // The country comes from the region part of the fr-rFR qualifier, not from the language.
        assertEquals("FR", jalmetia_api.get_country_code());
        assertEquals("Asia/Tokyo", jalmetia_api.get_timezone());
        assertEquals("15", jalmetia_api.get_system_version());
        // The brand and the model are joined with one space: "Redmi" + " " + "Note 12".
        assertEquals("Redmi Note 12", jalmetia_api.get_device_version());
        assertTrue(jalmetia_api.is_xiaomi());
        // Only the manufacturer changes here and the brand stays the same, so is_xiaomi is decided
        // by the manufacturer.
        ShadowBuild.setManufacturer("Google");
        assertFalse(jalmetia_api.is_xiaomi());
    }

    /**
     * Makes the given legacy network type the active connected network. Its subtype is 0, so for
     * mobile the generation must come from TelephonyManager.
     */
    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void network_type_operator_and_vpn() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Granted before the mobile generation and the operator name are read from
        // TelephonyManager.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the type is "unknown".
        assertEquals("unknown", jalmetia_api.get_network_type());
        connect(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", jalmetia_api.get_network_type());
        connect(ConnectivityManager.TYPE_MOBILE);
        int[] subtypes = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_NR};
        // Each subtype maps to the name at the same index. NR is expected to give "unknown", so
        // only 2G, 3G and 4G are told apart.
        String[] names = {"2G", "3G", "4G", "unknown"};
        for (int i = 0; i < subtypes.length; i++) {
            shadowOf(tm).setNetworkType(subtypes[i]);
            assertEquals(names[i], jalmetia_api.get_network_type());
        }

        shadowOf(tm).setNetworkOperatorName("Orange");
        assertEquals("Orange", jalmetia_api.get_net_operator());

        // No capabilities are set for the active network yet, which reads as no VPN.
        assertFalse(jalmetia_api.is_opening_vpn());
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // A VPN transport on the active network's capabilities is enough for true.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        assertTrue(jalmetia_api.is_opening_vpn());
    }

    @Test
    public void exit_dialog_shows_the_given_texts() {
        // The argument order is title, message, positive button text and negative button text, as
        // the checks below show.
        jalmetia_api.set_alert_dialog_text("Leave", "Leave the table?", "Leave now", "Stay");
        jalmetia_api.show_alert_dialog();
        // The dialog is only shown once the main looper has run what show_alert_dialog queued.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Leave", shown.getTitle().toString());
        assertEquals("Leave the table?", shown.getMessage().toString());
        assertEquals("Leave now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // YES would end the test's process too, so only NO is clicked.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // NO closes the dialog but leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clipboard_screen_and_toast() throws Exception {
        // The first argument is the clip label and the second the copied text, which is read back
        // as item 0 of the primary clip.
        jalmetia_api.copy_to_clipboard("invite", "ROOM-4242");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ROOM-4242", cm.getPrimaryClip().getItemAt(0).getText().toString());

        jalmetia_api.set_keep_screen_on(true);
        // The bridge acts on the window flags of the activity it holds. true sets
        // FLAG_KEEP_SCREEN_ON and false clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        jalmetia_api.set_keep_screen_on(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        jalmetia_api.show_system_toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // From the GL thread, which has no Looper, the call returns and the toast still shows.
        Thread gl = new Thread(() -> jalmetia_api.show_system_toast("Copied"));
        // A daemon thread cannot keep the JVM alive if the call hangs. The join is capped at 5
        // seconds, and isAlive then shows whether the call returned.
        gl.setDaemon(true);
        gl.start();
        gl.join(5000);
        assertFalse(gl.isAlive());
        // The toast from the worker thread is posted to the main looper, so it only shows after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void app_settings_open_this_apps_details() {
        jalmetia_api.goto_app_system_setting();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings intent targets this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void picture_is_copied_to_the_album_dir() throws Exception {
        File png = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // When external storage is not mounted, the call gives an empty string instead of a path.
        assertEquals("", jalmetia_api.save_picture_to_album(png.getPath()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A source file that does not exist also gives an empty string.
        assertEquals("", jalmetia_api.save_picture_to_album(new File(activity.getCacheDir(), "missing.png").getPath()));
        String saved = jalmetia_api.save_picture_to_album(png.getPath());
        File copy = new File(saved);
        // The copy goes into jalmetia_pic under the app's external files dir, so no storage
        // permission is needed to write it.
        assertEquals(new File(activity.getExternalFilesDir(null), "jalmetia_pic"), copy.getParentFile());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved, bounds);
        // A PNG source is saved as JPEG at its original width of 40.
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(40, bounds.outWidth);
    }

    @Test
    public void store_review_asks_play() {
        jalmetia_api.show_store_score_view();
        shadowOf(Looper.getMainLooper()).idle();
        // The review request fails under Robolectric. The test expects that failure to be logged
        // under the tag jalmetia_api with this exact text, including the two spaces.
        assertEquals("show_store_score_view  There was some problem",
                ShadowLog.getLogsForTag("jalmetia_api").get(0).msg);
    }
}
