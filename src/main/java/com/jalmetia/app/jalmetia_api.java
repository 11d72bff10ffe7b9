/*
 * Small device, network and UI helpers that the game calls statically, all working through one
 * Activity stored by set_activity. Most methods use that activity directly, so set_activity must
 * run before any of them; upush_api also reads it through get_activity. Clipboard writes, screen
 * flags and the fallback toast are posted to the UI thread, while the queries read system services
 * and return at once. The exit dialog's texts live in static fields that set_alert_dialog_text
 * replaces. save_picture_to_album writes into the jalmetia_pic folder that image_picker also uses
 * for crops.
 */
package com.jalmetia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lua.AppActivity;

public class jalmetia_api {

    private static Activity m_activity = null;

    /**
     * Public, and only read in this class: is_background reports background while it is 0.
     */
    public static int lifecycle_tag = 0;

    private static final String TAG = "jalmetia_api";

    /**
     * Defaults that process_back_alert_dialog shows until set_alert_dialog_text replaces all four.
     */
    private static String alert_title = "Notice";
    private static String alert_content = "Exit the game?";
    private static String alert_ok = "YES";
    private static String alert_no = "NO";

    public static void set_activity(Activity activity)
    {
        m_activity = activity;
    }

    public static Activity get_activity()
    {
        return m_activity;
    }

    public static String get_country_code()
    {
        // Country of the configuration's primary locale, an ISO code such as "US", or empty when
        // the locale has no region.
        Locale locale = m_activity.getResources().getConfiguration().locale;
        return locale.getCountry();
    }

    public static String get_timezone()
    {
        // Zone ID such as "Europe/Paris", read from the JVM default time zone.
        String timezone = TimeZone.getDefault().getID();
        System.out.println("get_timezone====================="+timezone);
        return timezone;
    }


    public static String get_system_version()
    {
        return Build.VERSION.RELEASE;
    }

    public static String get_device_version()
    {
        // Brand and model joined by one space.
        return Build.BRAND + " " + Build.MODEL;
    }

    public static boolean is_xiaomi()
    {
        // Case-insensitive, and with the literal first a null manufacturer gives false.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public static void set_alert_dialog_text(String temp_alert_title, String temp_alert_content, String temp_alert_ok, String temp_alert_no)
    {
        alert_title = temp_alert_title;
        alert_content = temp_alert_content;
        alert_ok = temp_alert_ok;
        alert_no = temp_alert_no;
    }

    /**
     * The dialog is built on the calling thread, so that thread needs a Looper. The positive
     * button finishes the activity and then ends the whole process with System.exit(0); the
     * negative button only dismisses. Any exception while building or showing the dialog is
     * dropped.
     */
    public static void process_back_alert_dialog()
    {
        try {
            new AlertDialog.Builder(m_activity).setTitle(alert_title).setMessage(alert_content).setPositiveButton(alert_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    m_activity.finish();
                    System.exit(0);
                }
            }).setNegativeButton(alert_no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }catch (Exception e){}
    }

    /**
     * Only sends an empty message with what = 1 to AppActivity's mHandler, and that handler
     * decides what appears. If the activity is not an AppActivity, the cast throws and nothing
     * happens.
     */
    public static void show_alert_dialog()
    {
        try {
            ((AppActivity) m_activity).mHandler.sendEmptyMessage(1);
        }catch (Exception e){}
    }


    /**
     * Returns before the clip is set, because the write runs later on the UI thread.
     */
    public static void copy_to_clipboard(final String label, final String text)
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ClipboardManager cm = (ClipboardManager)m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip_data = ClipData.newPlainText(label, text);
                cm.setPrimaryClip(clip_data);
            }
        });

    }

    /**
     * Returns "wifi", "2G", "3G", "4G" or "unknown". No connection, other transports such as
     * Ethernet, and mobile subtypes not listed below (including NR) all give "unknown".
     */
    public static String get_network_type()
    {
        String net_type = "unknown";//网络类型
        //网络状况判断  
        ConnectivityManager conn = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {//网络是否连接  
            int type = info.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                net_type = "wifi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {//网络类型  
                TelephonyManager tm = (TelephonyManager) m_activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Mobile subtype mapping: for example, NETWORK_TYPE_HSPAP reports "3G", and
                // NETWORK_TYPE_LTE and IWLAN report "4G".
                switch (tm.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        net_type = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        net_type = "3G";
                        break;  
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        net_type = "4G";
                        break;  
                    default:
                        break;  
                }
            }
        }
        return net_type;
    }

    public static String get_net_operator()
    {
        String net_operator = "unknown";//服务商名称  
        // The "unknown" default is always replaced by the operator name, which can be empty.
        net_operator  = ((TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        return net_operator;
    }

    public static void set_keep_screen_on(boolean keep_screen_on)
    {
        final Activity activity = m_activity;
        // Window flags are changed on the UI thread, and the method returns before the change is
        // applied.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (keep_screen_on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static boolean is_background(Context context) {

        // Returns true only while lifecycle_tag is 0, so the result depends on whoever updates
        // that field.
        if (lifecycle_tag == 0) {
            return true;
        }

        return false;
    }

     public static void show_system_toast(String temp_content) {

        try {
            // Toast.show throws on a thread without a Looper, such as the GL thread. The fallback
            // shows the toast from the UI thread, so the caller returns at once.
            Toast.makeText(m_activity, temp_content, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            m_activity.runOnUiThread(() -> Toast.makeText(m_activity, temp_content, Toast.LENGTH_LONG).show());
        }
    }

     public static void goto_app_system_setting() {

        // Opens this app's page in system settings; any failure to start it is ignored.
        try {
             Intent intent = new Intent();
             intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
             Uri uri = Uri.fromParts("package", m_activity.getPackageName(), null);
             intent.setData(uri);
             m_activity.startActivity(intent);
        } catch (Exception e) {}
    }

     /**
      * Returns "" when external storage is not mounted, the source is not a decodable image, or
      * writing fails. Otherwise it returns the absolute path of a JPEG copy in the app's external
      * files dir, named with the current millisecond time.
      */
     public static String save_picture_to_album(String temp_path) {

         // The output path is fixed before the source is decoded, but each failure branch returns
         // "" instead.
         String result_path = "";

        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return result_path;
        }

        String photo_dir = m_activity.getExternalFilesDir(null) + "/jalmetia_pic/";
        File file = new File(photo_dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Millisecond time keeps names apart between calls, e.g. "jalmetia_1234.jpg".
        String fileName = "jalmetia_" + System.currentTimeMillis() + ".jpg";

        File outputFile = new File(photo_dir,fileName);
        result_path = outputFile.getAbsolutePath();

        // Decoding before the output is opened means an undecodable source leaves no file behind,
        // although the folder may already exist.
        Bitmap bitmap = BitmapFactory.decodeFile(temp_path);
        if (bitmap == null) {
            return "";
        }

        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(outputFile);
            bitmap.compress( Bitmap.CompressFormat.JPEG, 90, fileOutputStream );
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }

        try
        {
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e)
        {
            e.printStackTrace();
            return "";
        }
        try
        {
            // Registers the image with MediaStore so gallery apps can list it. A
            // FileNotFoundException here returns "" even though the JPEG was already written.
            MediaStore.Images.Media.insertImage( m_activity.getContentResolver(), result_path, fileName, null );
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
        // On KitKat and later the file is scanned directly, and a scan broadcast follows on
        // completion after this method has returned. Older versions broadcast MEDIA_MOUNTED for
        // the folder.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            MediaScannerConnection.scanFile(m_activity, new String[] { outputFile.getAbsolutePath() }, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri)
                        {

                            final Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
                            intent.setData(uri);
                            m_activity.sendBroadcast(intent);
                        }
                    });
        }
        else
        {
            final String relationDir = outputFile.getParent();
            final File file1 = new File(relationDir);
            m_activity.sendBroadcast(new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile( file1.getAbsoluteFile() ) ) );
        }

        return result_path;
    }

    public static boolean is_opening_vpn() {
         boolean ret = false;
        // getActiveNetwork needs Android 6.0, so older versions always report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connMgr = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
            // True only when the active network carries VPN transport; null capabilities give
            // false.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * A two-step Play in-app review: requestReviewFlow fetches a ReviewInfo, then launchReviewFlow
     * shows the prompt with it. Play decides whether a prompt appears, and completion means only
     * that the flow ended, not that the user rated, so both listeners just log.
     */
    public static void show_store_score_view()
    {
        Activity activity = m_activity;

        ReviewManager manager = ReviewManagerFactory.create(activity);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "show_store_score_view  isSuccessful");
                ReviewInfo reviewInfo = task.getResult();

                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    Log.d(TAG, "show_store_score_view  The flow has finished");
                });
            } else {
                Log.d(TAG, "show_store_score_view  There was some problem");
            }
        });
    }
}
