// Stand-in for the image cropper library's crop screen: crops the centre of the picture without UI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri source = in.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Intent result = new Intent();
        Uri cropped = crop(source, in.getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                in.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
        if (cropped != null) {
            result.putExtra(CropImage.EXTRA_RESULT, cropped);
        }
        // Always RESULT_OK, even when cropping failed, while the cropper library returns its error
        // result code in that case.
        setResult(RESULT_OK, result);
        finish();
    }

    // Cuts the largest centred aspectX:aspectY part (the whole picture without an aspect) into a JPEG file.
    private Uri crop(Uri source, int aspectX, int aspectY) {
        if (source == null) {
            return null;
        }
        Bitmap picture;
        try (InputStream input = getContentResolver().openInputStream(source)) {
            picture = input == null ? null : BitmapFactory.decodeStream(input);
        } catch (IOException | SecurityException e) {
            return null;
        }
        if (picture == null) {
            return null;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                height = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        Bitmap part = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
                (picture.getHeight() - height) / 2, width, height);
        File file = new File(getFilesDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        boolean written;
        try (OutputStream output = new FileOutputStream(file)) {
            written = part.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } catch (IOException e) {
            written = false;
        }
        if (!written) {
            file.delete();
            return null;
        }
        return Uri.fromFile(file);
    }
}
