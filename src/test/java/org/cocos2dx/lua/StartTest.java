/*
 * Runs the app under Robolectric and checks that the manifest's application class is
 * GameApplication and that the package's launch intent targets AppActivity. Starting AppActivity
 * through that intent must make it the activity returned by both jalmetia_api and upush_api, and
 * jalmetia_api must report it as not in the background until it is paused and stopped.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.jalmetia.app.jalmetia_api;
import com.jalmetia.app.upush_api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Android starts the app from its manifest and its launch intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launch_starts_app_activity_and_tracks_background() {
        jalmetia_api.lifecycle_tag = 0; // static state outlives the activities of earlier tests
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplication);

        // With no launcher activity in the manifest this is null, and the next line fails with a
        // NullPointerException instead of an assertion message.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it is fully in the
        // foreground before the checks below.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, launch).setup();
        AppActivity activity = controller.get();

        assertSame(activity, jalmetia_api.get_activity());
        assertSame(activity, upush_api.get_activity());
        assertFalse(jalmetia_api.is_background(activity));

        controller.pause().stop();
        assertTrue(jalmetia_api.is_background(activity));
    }
}
