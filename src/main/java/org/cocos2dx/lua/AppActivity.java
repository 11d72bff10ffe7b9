/*
 * Hosts the game and gives this activity to the three bridge classes in onCreate, so that they can
 * open pickers, dialogs and permission prompts on it. It then sends the answers back. Every
 * activity result goes to image_picker, either as a pick or as a cancel. Permission answers with
 * image_picker's request code go to its auth callback. mHandler lets code on other threads reach
 * the main looper.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalmetia.app.image_picker;
import com.jalmetia.app.jalmetia_api;
import com.jalmetia.app.upush_api;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Runs on the main looper what the bridges ask from other threads. Message 1 shows the exit
     * dialog.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages with any other what value are dropped without effect.
            if (msg.what == 1) {
                jalmetia_api.process_back_alert_dialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jalmetia_api.set_activity(this);
        upush_api.set_activity(this);
        image_picker.setActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker has no data, so every result other than RESULT_OK is a cancel.
        if (resultCode == RESULT_OK) {
            image_picker.on_activity_result(requestCode, resultCode, data);
        } else {
            image_picker.on_cancel_callback(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == image_picker.PERMISSION_CODE) {
            // An empty grantResults array counts as a denial. Only the first result is read, so
            // the request is expected to ask for one permission.
            image_picker.on_auth_callback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
