/*
 * Lets Lua code pick an image from the device gallery, optionally crop it, shrink it, and save it
 * under the game's writable path. setActivity must run first. select_local_image checks the read
 * permission, stores the request options in static fields, and opens the system picker. The
 * activity's results must reach on_activity_result, which sends a pick to on_select_image and a
 * finished crop to on_crop_callback. Both paths end in deal_image_with_bitmap, which scales,
 * rotates, writes the file and queues its path to Lua on the GL thread. Because all state is
 * static, a second request overwrites the first's options and callback.
 */
package com.jalmetia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class image_picker
{
    private static String TAG = "IMAGE_PICKER";
    /**
     * Lua function handle that receives each result string; the cancel and saved-image paths skip
     * the call when it is 0.
     */
    private static int callback = 0;

    /**
     * Request codes that on_activity_result and on_cancel_callback match against; PERMISSION_CODE
     * is also the code given to requestPermissions.
     */
    private static final int SELECT_IMAGE_CODE = 120;
    private static final int CROP_IMAGE_CODE = 130;
    public static final int PERMISSION_CODE = 100002;

    private static Activity main_activity = null;
    /**
     * Set by each granted select_local_image call and read later by get_temp_path, once the picked
     * image comes back.
     */
    private static String resName = "";
    private static String writable_path = "";

    /**
     * Options from the last granted request: width and height bound both the crop output and the
     * final scale, equal_ratio keeps the aspect when scaling, and is_crop picks the crop path.
     */
    private static int picture_width;
    private static int picture_height;
    private static boolean equal_ratio;
    private static boolean is_crop;

    public static void setActivity(Activity activity)
    {
        main_activity = activity;
    }

    /**
     * The callback is stored before the permission check so a denial reports to this caller's Lua
     * function. The other options are stored only once permission is held, so on a denied call
     * they keep the previous request's values.
     */
    public static void select_local_image(String temp_name, String temp_writable_path, int temp_picture_width, int temp_picture_height, boolean temp_equal_ratio, boolean temp_is_crop, int temp_callback)
    {
        callback = temp_callback;

        // From Android 13 the storage read permission is replaced by a media-specific one for
        // images.
        String permission_name = "android.permission.READ_EXTERNAL_STORAGE";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission_name = "android.permission.READ_MEDIA_IMAGES";
        }

        // When this returns false, the system prompt has only been started and the user has not
        // answered yet. Lua gets "cancel" at once and must call again after granting.
        if(!request_image_perssion(permission_name))
        {
            on_cancel_callback(PERMISSION_CODE, 0, null);
            // The rationale flag is false both on a first request and after the user chose not to
            // be asked again, so in either case "no_auth" is queued after "cancel".
            if (!ActivityCompat.shouldShowRequestPermissionRationale(main_activity, permission_name)) {
                on_no_auth_callback();
            }
            return;
        }

        resName = temp_name;
        writable_path = temp_writable_path;
        picture_width = temp_picture_width;
        picture_height = temp_picture_height;
        equal_ratio = temp_equal_ratio;
        is_crop = temp_is_crop;

        // The photo picker action is used from Android 13; older versions pick from the MediaStore
        // image collection. Either way the answer comes back through on_activity_result with
        // SELECT_IMAGE_CODE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent("android.provider.action.PICK_IMAGES");
            intent.setType("image/*");
            main_activity.startActivityForResult(intent, SELECT_IMAGE_CODE);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            main_activity.startActivityForResult(intent, SELECT_IMAGE_CODE);
        }
    }

    /**
     * Returns true only if the permission is already granted; otherwise it fires an asynchronous
     * request with PERMISSION_CODE and returns false at once.
     */
    public static boolean request_image_perssion(String permission_name)
    {

        if ((ActivityCompat.checkSelfPermission(main_activity, permission_name) !=
                PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(main_activity,
                    new String[]{permission_name},
                    PERMISSION_CODE);

            return false;
        }

        return true;
    }

    public static void on_cancel_callback(int requestCode, int resultCode, Intent intent)
    {
        Log.i(TAG, "on_cancel_callback: "+requestCode + "##" + resultCode);
        // Only the three request codes this class issues produce "cancel", so results meant for
        // other features pass through silently.
        if ((requestCode == SELECT_IMAGE_CODE || requestCode == UCrop.REQUEST_CROP || requestCode == PERMISSION_CODE))
        {
            if (callback != 0)
            {
                // Lua has to run on the GL thread, so the call is queued on the surface view
                // rather than made here.
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {

                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"cancel");
                    }
                });

            }
        }
    }

    public static void on_no_auth_callback()
    {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {

                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback,"no_auth");
            }
        });
    }

    /**
     * Reports the outcome of a permission prompt to Lua: "auth" when granted, "cancel" otherwise.
     * It does not reopen the picker.
     */
    public static void on_auth_callback(final boolean is_auth)
    {
        if (is_auth) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "auth");
                }
            });
        } else {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, "cancel");
                }
            });
        }
    }

    /**
     * Maps the EXIF orientation of the image behind the URI to 90, 180, 270 or 0 degrees. Mirrored
     * orientations, a missing tag and any read error all give 0.
     */
    public static int get_picture_rotation(Uri uri) {
        int rotation = 0;

        ExifInterface exifInterface = null;
        try {

            InputStream input_stream = main_activity.getContentResolver().openInputStream(uri);

            exifInterface = new ExifInterface(input_stream);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            input_stream.close();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("get_picture_rotation: rotation-origin------->" + rotation);

        return rotation;
    }

    private static String get_crop_temp_path()
    {
        // The jalmetia_pic folder in the app's external files dir is shared with
        // jalmetia_api.save_picture_to_album.
        String photo_dir = main_activity.getExternalFilesDir(null) + "/jalmetia_pic/";
        File file = new File(photo_dir);
        if (!file.exists()) {
            file.mkdirs();
        }


        // The name is fixed, so each crop overwrites the previous crop output.
        return photo_dir + "crop_image.jpg";
    }

    /**
     * Opens the uCrop screen with a 1:1 crop box and output capped at picture_width by
     * picture_height. The result comes back to on_activity_result under UCrop.REQUEST_CROP.
     * equal_ratio does not affect the crop box.
     */
    private static void crop_image(Uri source_url)
    {
        Uri destinationUri = Uri.fromFile(new File(get_crop_temp_path()));

        float ratio_x = 1;
        float ratio_y = 1;
        UCrop.of(source_url, destinationUri)
                .withAspectRatio(ratio_x, ratio_y)
                .withMaxResultSize(picture_width, picture_height)
                .start(main_activity);
    }

    /**
     * A picker result is routed whatever its result code, because on_select_image treats a null
     * intent as a cancel. A crop result is routed only on RESULT_OK, so other crop results produce
     * no Lua callback here.
     */
    public static void on_activity_result(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == SELECT_IMAGE_CODE) {
            on_select_image(requestCode, resultCode, intent);
        }
        else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            on_crop_callback(requestCode, resultCode, intent);
        }
    }

    /**
     * Decodes the saved crop file and passes it on. If uCrop gives no output URI or the decode
     * fails, Lua gets no callback.
     */
    public static void on_crop_callback(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "on_crop_callback: "+requestCode + "  resultCode = "+resultCode);

        final Uri imageUri = UCrop.getOutput(data);
        if(imageUri != null)
        {
            try {
                InputStream input_stream = main_activity.getContentResolver().openInputStream(imageUri);
                Bitmap bmp = BitmapFactory.decodeStream(input_stream);
                input_stream.close();
                deal_image_with_bitmap(bmp, ".jpg", imageUri);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds writable_path + "user_head/" + resName + "_" + Unix seconds + postfix. For example,
     * resName "head" at second 1000 with ".jpg" gives "user_head/head_1000.jpg". mkdir creates
     * only the last folder, so writable_path must already exist. Two saves in the same second
     * reuse one name, and the second overwrites the first.
     */
    private static String get_temp_path(String postfix)
    {
        String path = writable_path+"user_head/";
        File file = new File(path);
        file.mkdir();

        long time = System.currentTimeMillis()/1000;
        String temp_string = resName + "_" + time;

        return path + temp_string + postfix;
    }

    /**
     * Takes ownership of temp_bitmap and recycles it before returning, so the caller must not use
     * it afterwards. A null bitmap throws at getWidth, and only the callers' catch blocks absorb
     * that.
     */
    public static void deal_image_with_bitmap(Bitmap temp_bitmap, String temp_postfix, final Uri imageUri)
    {
        int width = temp_bitmap.getWidth();
        int height = temp_bitmap.getHeight();
        int newWidth = picture_width;
        int newHeight = picture_height;

        Bitmap newBitmap = temp_bitmap;

        // Only images larger than the box in either dimension are scaled, and only downward.
        // Rotation is applied only in this branch, so an image already within the box is saved
        // unrotated.
        if (width > newWidth || height > newHeight) {

            float scaleHeight = ((float) newHeight) / height;
            float scaleWidth = ((float) newWidth) / width;

            // With equal_ratio both axes take the smaller factor so the whole image fits. Example:
            // 4000x3000 into 800x800 gives width 0.2 and height 0.267; both become 0.2, so the
            // result is 800x600. Without equal_ratio the image is stretched to 800x800.
            if (equal_ratio) {
                if(scaleHeight < scaleWidth) {
                    scaleWidth = scaleHeight;
                }
                else if(scaleHeight > scaleWidth) {
                    scaleHeight = scaleWidth;
                }
            }

            Log.i(TAG, "width = " + width + " height = " + height + " scaleWidth = " + scaleWidth
                    + " scaleHeight = " + scaleHeight + " equal_ratio = " + equal_ratio);

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // Rotation runs after scaling, so at 90 or 270 degrees the saved width and height are
            // the scaled height and width.
            matrix.postRotate(get_picture_rotation(imageUri));
            newBitmap = Bitmap.createBitmap(temp_bitmap, 0, 0, width, height, matrix, true);
        }


        final String outTempPath = get_temp_path(temp_postfix);

        File file = new File(outTempPath);
        try {
            file.createNewFile();

            FileOutputStream out = new FileOutputStream(file);

            Bitmap.CompressFormat compress_format = Bitmap.CompressFormat.JPEG;

            // Any postfix other than jpg, jpeg or png falls back to JPEG; every caller here passes
            // ".jpg".
            if (temp_postfix.equalsIgnoreCase(".jpg") || temp_postfix.equalsIgnoreCase(".jpeg")) {
                compress_format = Bitmap.CompressFormat.JPEG;
            }
            else if (temp_postfix.equalsIgnoreCase(".png")) {
                compress_format = Bitmap.CompressFormat.PNG;
            }

            // Quality 70 applies to JPEG, while PNG is lossless and ignores it. The path reaches
            // Lua only after the stream is flushed and closed, so the file is complete when Lua
            // reads it.
            if(newBitmap.compress(compress_format, 70, out))
            {
                out.flush();
                out.close();

                if(callback != 0)
                {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {

                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, outTempPath);
                        }
                    });
                }
            }else
            {
                out.close();
                System.out.println("can't compress bmp");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Recycles the output, and also the source when scaling created a separate bitmap.
            // Without scaling both names point to one bitmap, which is recycled once.
            if (newBitmap != null) {
                newBitmap.recycle();
            }
            if (newBitmap != temp_bitmap && temp_bitmap != null) {
                temp_bitmap.recycle();
            }
        }
    }

    public static void deal_select_image_without_crop(Uri imageUri)
    {
        // A null URI is ignored, and no Lua callback is sent.
        if(imageUri != null)
        {
            try {
                InputStream input_stream = main_activity.getContentResolver().openInputStream(imageUri);
                Bitmap bmp = BitmapFactory.decodeStream(input_stream);
                input_stream.close();

                String postfix = ".jpg";

                deal_image_with_bitmap(bmp, postfix, imageUri);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void on_select_image(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "on_select_callback: request code = "+requestCode);
        Log.i(TAG, "on_select_callback: resultCode = "+resultCode);

        // A picker may answer with no intent at all, which is a cancel.
        if (data == null) {
            on_cancel_callback(requestCode, resultCode, data);
            return;
        }
        Uri imageUri = data.getData();

        // The crop path saves only when the crop result arrives; the direct path decodes and saves
        // now.
        if(is_crop)
        {
            crop_image(imageUri);
        }else
        {
            deal_select_image_without_crop(imageUri);
        }
    }
}
