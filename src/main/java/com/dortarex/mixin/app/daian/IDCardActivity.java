/*
 * Walks the user through picking two ID card images from the gallery, front then back, and closes
 * itself when done or as soon as a pick is cancelled. onCreate requests the front with code 201.
 * Each successful result resolves the image path and hands it to onIdCardSelected, which asks for
 * the back with 202 after the front and finishes after the back. A progress indicator is shown
 * while a result is handled and is hidden in onIdCardSelected.
 */
package com.dortarex.mixin.app.daian;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;

/**
 * 身份证验证
 */

public class IDCardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickSide(201);
    }

    /** Asks for a picture of one side of the card: 201 the front, then 202 the back. */
    private void pickSide(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result, such as backing out of the picker, ends the whole flow.
        if (resultCode != RESULT_OK) {
            finish();
            return;
        }
        showProgress(R.string.app_is_checking);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201 && resultCode == RESULT_OK) {
            onIdCardSelected("front", getPathFromUri(data.getData()));
        }
        if (requestCode == 202 && resultCode == RESULT_OK) {
            String filePath = getPathFromUri(data.getData());
            onIdCardSelected("back", filePath);
        }
    }

    /**
     * Resolves a file path from the picker's Uri: with no cursor it falls back to the Uri's own
     * path, and a missing DATA column or an empty cursor returns null.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            path = uri.getPath();
        } else {
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(idx);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Only type decides the next step; path is received but not read here.
     */
    private void onIdCardSelected(String type, String path) {
        hideProgress();
        if ("front".equals(type)) {
            pickSide(202);
        } else {
            finish();
        }
    }


}
