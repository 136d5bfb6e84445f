/*
 * Checks the permissions passed in the "permissions" string-array extra, asks for them on API 23
 * and above when any is missing, and starts push through PushManager. The activity shows nothing
 * of its own; it finishes either at once or when the result for request code 1 arrives.
 */
package com.dortarex.mixin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dortarex.mixin.otherpush.PushManager;

public class PermissionActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int sdkInt = Build.VERSION.SDK_INT;

        // Below API 23 permissions are granted at install time, so push is started immediately.
        if (sdkInt >= Build.VERSION_CODES.M) {
            Intent intent = getIntent();
            String[] permissions = intent.getStringArrayExtra("permissions");
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // One missing permission is enough to request the whole array; the method returns
                // without finishing, so the activity stays open for the result callback.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    //权限没有获取到
                    requestPermissions(permissions, 1);
                    return;
                }
                //已经获取到了权限
            }
        }
        PushManager.INSTANCE.initPush(getApplication());
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            boolean success = false;
            // At least one granted entry counts as success: results of granted and denied still
            // start push. The activity finishes whether or not push was started.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    success = true;
                }
            }
            if(success){
                Log.w("PermissionActivity", "Permissions granted:");
                PushManager.INSTANCE.initPush(getApplication());
            }
            finish();
        }
    }
}
