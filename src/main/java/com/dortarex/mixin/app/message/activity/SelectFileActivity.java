/*
 * Hosts a SelectFileFragment for browsing and picking files and returns the chosen paths to the
 * caller. The fragment reports selection changes, which set the confirm button's label and
 * visibility, and folder changes, which set the toolbar title. Pressing confirm copies the keys of
 * the fragment's static selectedFiles map into the outputList extra and finishes with RESULT_OK.
 */
package com.dortarex.mixin.app.message.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SelectFileListItem;
import com.dortarex.mixin.app.message.fragment.SelectFileFragment;
import com.dortarex.mixin.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectFileActivity extends BaseActivity implements View.OnClickListener {
	private FragmentTransaction fragmentTransaction=null;
	private FragmentManager fragmentManager=null;
	private SelectFileFragment fileFragment;

	/**
	 * Static and rewritten on each onCreate from the isSelectBackupFile extra (false when absent),
	 * so it holds the value of the latest instance.
	 */
	public static boolean backupSelectMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		backupSelectMode = getIntent().getBooleanExtra("isSelectBackupFile",false);
		setContentView(R.layout.activity_select_file);

		setupToolbarFull(getString(R.string.send_file),-1,null,-1,R.string.confirm,this);
		// The confirm button stays hidden until a selection change shows it.
		toolbarButton.setVisibility(View.INVISIBLE);

		fragmentManager=getSupportFragmentManager();
		fragmentTransaction=fragmentManager.beginTransaction(); // 调用事务管理类

		fileFragment = new SelectFileFragment();
		fileFragment.setDelegate(new SelectFileFragment.DocumentSelectActivityDelegate() {

			@Override
			public void onSelectionChanged(SelectFileFragment fragment, HashMap<String,SelectFileListItem> files) {
				// With three files selected the button reads the confirm text followed by "(3)";
				// with none it is hidden again.
				if (files.size()==0) {
					toolbarButton.setVisibility(View.GONE);
				} else {
					toolbarButton.setText(getString(R.string.confirm) + "(" + files.size() + ")");
					toolbarButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPathChanged(String path) {
				toolbar.setTitle(path);
			}
		});
		fragmentTransaction.add(R.id.fragment_container, fileFragment, "" + fileFragment.toString());
		fragmentTransaction.commit();
		if(backupSelectMode){
			showStatus(R.string.backup_select_backfile);
		}
	}

	@Override
	protected void onDestroy() {
		// The fragment is released before the activity's own teardown.
		fileFragment.release();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The fragment handles back first; the activity closes only when the fragment returns
		// true.
		if (fileFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.btn_toolbar) {
			ArrayList<String> paths = new ArrayList<>();
			HashMap<String,SelectFileListItem> map = new HashMap<>();

			// Paths come from the keys of the static selection map, in the map's iteration order.
			for (Map.Entry<String,SelectFileListItem> entry: SelectFileFragment.selectedFiles.entrySet()) {
				paths.add(entry.getKey());
			}
			setResult(RESULT_OK,new Intent().
					putStringArrayListExtra("outputList", paths));
			finish();
		}
	}

	private class SerializableHashMap implements Serializable {
	}
}
