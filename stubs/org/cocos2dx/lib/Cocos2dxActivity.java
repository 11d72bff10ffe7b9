// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project). It only
// creates the GL view stand-in, shows it, and hands runOnGLThread to it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public void runOnGLThread(Runnable runnable) {
        // The runnable runs on the main thread here, not on a GL thread as in Cocos2d-x.
        mGLSurfaceView.queueEvent(runnable);
    }
}
