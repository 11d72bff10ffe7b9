// Small replacement for the crop library (not served here): builds the request for the crop
// screen, UCropActivity, and reads its answer.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

    /**
     * 130 here, unlike uCrop, whose REQUEST_CROP is 69, so match this constant rather than a
     * literal number.
     */
    public static final int REQUEST_CROP = 130;

    /**
     * These keys differ from uCrop's own, which begin with the package name.
     */
    static final String EXTRA_INPUT_URI = "crop.source";
    static final String EXTRA_OUTPUT_URI = "crop.destination";
    static final String EXTRA_ASPECT_RATIO_X = "crop.ratio_x";
    static final String EXTRA_ASPECT_RATIO_Y = "crop.ratio_y";
    static final String EXTRA_MAX_SIZE_X = "crop.max_width";
    static final String EXTRA_MAX_SIZE_Y = "crop.max_height";

    private final Intent request = new Intent();

    private UCrop(Uri source, Uri destination) {
        request.putExtra(EXTRA_INPUT_URI, source);
        request.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        request.putExtra(EXTRA_ASPECT_RATIO_X, x);
        request.putExtra(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        request.putExtra(EXTRA_MAX_SIZE_X, width);
        request.putExtra(EXTRA_MAX_SIZE_Y, height);
        return this;
    }

    public void start(Activity activity) {
        request.setClass(activity, UCropActivity.class);
        activity.startActivityForResult(request, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }
}
