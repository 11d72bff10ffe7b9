// Small replacement for the crop library's crop screen: it cuts the centred region of the asked
// ratio out of the source, scales it down to fit the max size, writes it as JPEG to the
// destination and answers with the destination. Any failure answers RESULT_CANCELED.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    /**
     * Crops at once without showing any screen, unlike uCrop, where the user picks the region.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(request.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
                source = BitmapFactory.decodeStream(in);
            }
            float ratio = request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 1) / request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
            int width = Math.min(source.getWidth(), Math.round(source.getHeight() * ratio));
            int height = Math.min(source.getHeight(), Math.round(width / ratio));
            float scale = Math.min(1f, Math.min(
                    (float) request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, width) / width,
                    (float) request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, height) / height));
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            Bitmap result = Bitmap.createScaledBitmap(cropped, Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)), true);
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IllegalStateException("can't compress the crop");
                }
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            Log.e("UCropActivity", "crop failed", e);
            // uCrop answers a failure with UCrop.RESULT_ERROR and an error extra; here the caller
            // can't tell it from the user backing out.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
