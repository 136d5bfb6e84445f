/*
 * Hosts a CloudFragment for one folder. start puts the folder id and name into the intent,
 * onCreate titles the toolbar from the name and hands the id to the fragment as its argument, and
 * onPostCreate marks the fragment visible. The fragment reports its select mode through
 * onCallback, which swaps the toolbar menu items and makes back leave that mode before closing the
 * screen. Picker results come back to this activity and are passed on to the fragment.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseFragmentCallback;

/**
 * Shows one cloud folder in a CloudFragment: the root from the "more" page, or a sub folder
 * opened from a list or a search, titled with its name.
 */
public class CloudActivity extends BaseActivity implements BaseFragmentCallback {

    private static final String EXTRA_FOLDER_ID = "folderId";
    private static final String EXTRA_FOLDER_NAME = "folderName";

    private CloudFragment cloudFragment;
    private boolean editMode;

    public static void start(Activity activity) {
        // Folder id 0 with no name, so onCreate falls back to the cloud title and the fragment
        // gets id 0.
        start(activity, 0, null);
    }

    public static void start(Activity activity, long folderId, String folderName) {
        Intent intent = new Intent(activity, CloudActivity.class);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        intent.putExtra(EXTRA_FOLDER_NAME, folderName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud);
        String folderName = getIntent().getStringExtra(EXTRA_FOLDER_NAME);
        setupToolbar(TextUtils.isEmpty(folderName) ? getString(R.string.cloud_title) : folderName);

        cloudFragment = new CloudFragment();
        Bundle args = new Bundle();
        // The fragment argument reuses the "folderId" key, and an intent without it gives 0, the
        // same as start(activity).
        args.putLong(EXTRA_FOLDER_ID, getIntent().getLongExtra(EXTRA_FOLDER_ID, 0));
        cloudFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_cloud_content, cloudFragment).commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment loads its data when shown, after its activity-created step has run.
        cloudFragment.setUserVisibleHint(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cloud_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem operate = menu.findItem(R.id.action_cloud_operate);
        MenuItem edit = menu.findItem(R.id.action_edit);
        // Exactly one of the two items shows: operate outside select mode, edit inside it.
        operate.setVisible(!editMode);
        edit.setVisible(editMode);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCallback(String className, int methodName, Object obj) {
        if (methodName == R.id.cloud_edit_mode) {
            // obj must be a non-null Boolean, since null would fail on unboxing.
            editMode = (Boolean) obj;
            // Re-runs onPrepareOptionsMenu so that the visible item follows the new mode.
            invalidateOptionsMenu();
        }
    }

    /**
     * The fragment starts its pickers from this activity, so their results are handed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of requests the fragment started itself carry its index in the high bits and
        // have already reached it through super.
        if ((requestCode >> 16) == 0) {
            // For example, requestCode 5 gives 5 >> 16 = 0 and is passed on, while 0x10005 gives 1
            // and is left alone.
            cloudFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if (editMode) {
            // editMode is not cleared here; it changes only when the fragment reports back through
            // onCallback.
            cloudFragment.setEditMode3(false);
        } else {
            super.onBackPressed();
        }
    }
}
