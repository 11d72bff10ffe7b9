/*
 * Drives image_picker from start to finish under Robolectric. Each test starts a real AppActivity,
 * whose onCreate registers it with image_picker. The test then calls select_local_image as Lua
 * would and answers the picker, the crop screen or the permission prompt through the activity's
 * result methods. What Lua receives is read back from log lines under Cocos2dxLuaJavaBridge.TAG,
 * each one the handle, a space and the value. These lines appear only after the main looper has
 * run its queued work.
 */
package com.jalmetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Lua picks an image, with or without crop, and gets a path or an answer. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /**
     * The tests grant this permission when the picker should open at once, and expect
     * select_local_image to ask for it when it is missing.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    /**
     * This is the Lua handle passed on every call. lua() expects each line to start with "5 " and
     * cuts the first two characters, so the handle must stay one digit.
     */
    private static final int HANDLE = 5;

    private AppActivity activity;
    private String writable_path;

    @Before
    public void start() {
        // setup() runs create, start and resume, so image_picker already holds this activity when
        // a test begins.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File writable = new File(activity.getFilesDir(), "writable");
        writable.mkdirs();
        // The trailing slash matters because the expected path is plain concatenation, as in
        // writable_path + "user_head/avatar_".
        writable_path = writable.getPath() + "/";
    }

    /** What Lua's handle received once the GL-thread stand-in has run. */
    private List<String> lua() {
        // The replies are posted to the main looper, so it has to be drained before the log holds
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            // Each line must carry the test's handle, which shows that replies go back to the
            // handle given to select_local_image.
            assertTrue(item.msg.startsWith(HANDLE + " "));
            received.add(item.msg.substring(2));
        }
        return received;
    }

    /** The user picks a 2000x1000 photo in the picker that image_picker opened. */
    private void pick_photo() throws Exception {
        // Takes the launch that select_local_image made. It is null if the picker was never
        // opened, for example when the permission was not yet granted.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.provider.action.PICK_IMAGES", picker.intent.getAction());
        File photo = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // This goes through AppActivity.onActivityResult with RESULT_OK and a file Uri, which
        // routes it to image_picker.on_activity_result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    private static BitmapFactory.Options bounds_of(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth, outHeight and outMimeType without decoding any
        // pixels, which is enough to check the saved file's size and format.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        return bounds;
    }

    @Test
    public void pick_without_crop_is_scaled_in_ratio_and_saved() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        // The arguments are the name, the folder, a 500x500 limit, a flag set to true and crop set
        // to false.
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, false, HANDLE);
        pick_photo();

        List<String> received = lua();
        assertEquals(1, received.size());
        // The saved file is expected under user_head, named after the given name, then an
        // underscore and digits, with a .jpg extension.
        assertTrue(received.get(0), received.get(0).matches(writable_path + "user_head/avatar_\\d+\\.jpg"));
        BitmapFactory.Options saved = bounds_of(received.get(0));
        assertEquals(500, saved.outWidth);
        // Fitting 2000x1000 into 500x500 keeps the 2:1 ratio. The width sets the scale at 500/2000
        // = 1/4, so the height becomes 1000/4 = 250.
        assertEquals(250, saved.outHeight);
    }

    @Test
    public void pick_with_crop_is_saved_square() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        image_picker.select_local_image("avatar", writable_path, 300, 300, false, true, HANDLE);
        pick_photo();

        // With crop on, a good pick starts the uCrop screen under UCrop.REQUEST_CROP instead of
        // answering Lua.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // Running the real UCropActivity on the crop intent makes it read the photo and write its
        // result. The test expects RESULT_OK straight away.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get());
        assertEquals(Activity.RESULT_OK, screen.getResultCode());
        // The crop output goes to a fixed crop_image.jpg in a jalmetia_pic folder, so every crop
        // writes over the previous one.
        assertTrue(UCrop.getOutput(screen.getResultIntent()).getPath().endsWith("/jalmetia_pic/crop_image.jpg"));
        // Nothing reaches Lua between the pick and the crop result.
        assertTrue(lua().isEmpty());
        shadowOf(activity).receiveResult(crop.intent, screen.getResultCode(), screen.getResultIntent());

        List<String> received = lua();
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith(writable_path + "user_head/avatar_"));
        BitmapFactory.Options saved = bounds_of(received.get(0));
        assertEquals(300, saved.outWidth);
        // The cropped image is saved square at the requested 300x300, even though the photo is
        // 2:1.
        assertEquals(300, saved.outHeight);
    }

    @Test
    public void permission_answers_reach_lua() {
        // No permission is granted here, so the call asks for READ_MEDIA_IMAGES instead of opening
        // the picker.
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, false, HANDLE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(image_picker.PERMISSION_CODE, asked.requestCode);
        assertEquals(IMAGES, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The entries arrive in the order they were sent. The request itself gives cancel and then
        // no_auth, the grant gives auth, and the denial gives cancel.
        assertEquals(Arrays.asList("cancel", "no_auth", "auth", "cancel"), lua());

        // Once Android would explain the permission, Lua gets no "no_auth".
        ShadowLog.clear();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(IMAGES, true);
        // A fresh activity's onCreate hands it to image_picker, so the next request runs on an
        // activity that sees the rationale flag.
        Robolectric.buildActivity(AppActivity.class).setup();
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, false, HANDLE);
        assertEquals(Arrays.asList("cancel"), lua());
    }

    @Test
    public void cancelled_picker_and_failed_crop_give_cancel() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, true, HANDLE);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with null data takes AppActivity's non-OK branch into
        // on_cancel_callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("cancel"), lua());

        // A picker that answers OK with no intent is a cancel too.
        ShadowLog.clear();
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, false, HANDLE);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_OK is routed to on_activity_result even with null data, and the test expects that
        // path to answer cancel too.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("cancel"), lua());

        // The log is cleared before each part, so lua() holds only that part's replies.
        ShadowLog.clear();
        image_picker.select_local_image("avatar", writable_path, 500, 500, true, true, HANDLE);
        pick_photo();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        new File(activity.getCacheDir(), "photo.jpg").delete(); // gone before the crop screen reads it
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get());
        // Whatever result code the failed crop screen returns, Lua is expected to hear only cancel
        // and no path.
        shadowOf(activity).receiveResult(crop.intent, screen.getResultCode(), screen.getResultIntent());
        assertEquals(Arrays.asList("cancel"), lua());
    }
}
