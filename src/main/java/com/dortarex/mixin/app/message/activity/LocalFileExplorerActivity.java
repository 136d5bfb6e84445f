/*
 * Hosts the file picker that collects files for sending and hands their paths back to the activity
 * that started it. Two fragments share one container, a category view shown first and a storage
 * browser, and the two tab buttons switch between them with show and hide transactions. Picks live
 * in the static SelectFileFragment.selectedFiles map. The toolbar button shows how many there are.
 * The map's keys become the "outputList" string list when the user confirms here, or when onResume
 * finds returnResult set by the category item screen.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SelectFileListItem;
import com.dortarex.mixin.app.message.fragment.LocalFileCateoryFragment;
import com.dortarex.mixin.app.message.fragment.SelectFileFragment;
import com.dortarex.mixin.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocalFileExplorerActivity extends BaseActivity implements View.OnClickListener{
	private Button categoryButton, storageButton;
	
	private FragmentManager fragmentManager = null;
	private FragmentTransaction transaction = null;
	private SelectFileFragment selectFragment;
	private LocalFileCateoryFragment categoryFragment;
	/**
	 * returnResult is set by the item screen's confirm and read in onResume; backupMode adds a
	 * status message when the fragments are set up.
	 */
	public static boolean returnResult, backupMode;
	/**
	 * Set in onCreate and cleared in onDestroy.
	 */
	public static LocalFileExplorerActivity instance = null;
	public static void start(Activity activity) {
		Intent intent = new Intent(activity,LocalFileExplorerActivity.class);
		// Request code 2000; the caller receives RESULT_OK with the "outputList" extra.
		activity.startActivityForResult(intent, 2000);
		activity.overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_file);
		instance = this;
		// Reset so that a flag left from an earlier visit cannot finish this screen on its first
		// resume.
		returnResult = false;
		refresh();
		setupToolbarFull(getString(R.string.send_file_title), -1, null, -1,
				R.string.send,this);
		
		hideEmpty();
	}
	
	private void refresh() {
        storageButton = (Button) findViewById(R.id.btn_storage);
        categoryButton = (Button) findViewById(R.id.btn_category);
        
        categoryButton.setOnClickListener(this);
        storageButton.setOnClickListener(this);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("onResume","onResume");
		// Recounts the shared selection, which may have changed on the category item screen while
		// this one was paused.
		if (SelectFileFragment.selectedFiles.size() == 0) {
			toolbarButton.setVisibility(View.INVISIBLE);
		} else {
			toolbarButton.setText(getString(R.string.send)
					+ "(" + SelectFileFragment.selectedFiles.size() + ")");
			toolbarButton.setVisibility(View.VISIBLE);
		}
		
		
		// Keys of the shared map are the file path strings, added in the map's iteration order.
		if(returnResult){
			ArrayList<String> arrayList = new ArrayList<String>();
			HashMap<String,SelectFileListItem> selectedItemMap = new HashMap<String, SelectFileListItem>();
			 for(Map.Entry<String, SelectFileListItem> entry : SelectFileFragment.selectedFiles.entrySet()){  
				 arrayList.add(entry.getKey());
			  }  
			 setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("outputList", arrayList));
			 finish();
		}
	}

	@Override
	protected void onDestroy() {
		selectFragment.hideEmpty();
		super.onDestroy();
		if (instance != null) {
			instance = null;
		}
	}


	@Override
	public void onBackPressed() {
		// Back closes this screen only when the fragment returns true; otherwise the fragment
		// keeps the press and the screen stays open.
		if (selectFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_category:
			showCategoryFragment();
			toolbar.setTitle(getString(R.string.send_file_category));
			
			categoryButton.setBackgroundResource(R.drawable.btn_select_press);
			storageButton.setBackgroundResource(R.drawable.btn_select_unpress);
			break;
		case R.id.btn_storage:
			showStorageFragment();
			toolbar.setTitle(getString(R.string.send_file_external));
			storageButton.setBackgroundResource(R.drawable.btn_select_press);
			categoryButton.setBackgroundResource(R.drawable.btn_select_unpress);
			break;
		// Same result as the onResume path: every key of the shared selection goes back in
		// "outputList".
		case R.id.btn_toolbar:
			ArrayList<String> arrayList = new ArrayList<String>();
			
			 for(Map.Entry<String, SelectFileListItem> entry : SelectFileFragment.selectedFiles.entrySet()){  
				 arrayList.add(entry.getKey());
			  }  
			 setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("outputList", arrayList));
			 finish();
			
			break;
		}
	}

	/**初始化数据*/
	private void hideEmpty() {
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// Fragments restored into the container after recreation are removed in the same
		// transaction, so the fresh pair below does not stack on top of them.
		if (fragmentManager.getFragments() != null) {
			for (Fragment restored : fragmentManager.getFragments()) {
				if (restored != null && restored.getId() == R.id.file_content) {
					transaction.remove(restored);
				}
			}
		}
		selectFragment = new SelectFileFragment();
		categoryFragment = new LocalFileCateoryFragment();
		selectFragment.setDelegate(new SelectFileFragment.DocumentSelectActivityDelegate() {
			@Override
			public void onSelectionChanged(SelectFileFragment fragment, HashMap<String,SelectFileListItem> selectedItemMap) {
				
				// With nothing picked, the button is removed from the layout, not merely hidden as
				// in onResume.
				if (selectedItemMap.size() == 0) {
					toolbarButton.setVisibility(View.GONE);
				} else {
					toolbarButton
							.setText(getString(R.string.send)
									+ "(" + selectedItemMap.size() + ")");
					toolbarButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onTitleChanged(String title) {
				// An empty title falls back to the external storage heading.
				if (title.equals("")) {
					toolbar.setTitle(getString(R.string.send_file_external));
				} else {
					toolbar.setTitle(title);
				}
			}
		});
		// Both fragments are added once and afterwards only shown or hidden, so each keeps its
		// state when the tabs switch; the category view is shown first.
		transaction.add(R.id.file_content, selectFragment,
				"" + selectFragment.toString());
		transaction.add(R.id.file_content, categoryFragment,
				"" + categoryFragment.toString());
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.hide(selectFragment);
		transaction.show(categoryFragment);
		transaction.commit();
		if (backupMode) {
			showStatus(R.string.backup_select_backfile);
		}
	}

	/**选择文件浏览模式-分类浏览*/
	private void showCategoryFragment() {
		if(categoryFragment.isAdded()){
			// A committed transaction cannot be reused, so each switch begins a new one.
			transaction=fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.show(categoryFragment);
			
			transaction.hide(selectFragment);
			transaction.commit();
		}else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.file_content, categoryFragment);
			transaction.commit();
		}
		
	}
	
	/**选择文件浏览模式-遍历浏览*/
	private void showStorageFragment() {
		if (selectFragment.isAdded()){
			transaction=fragmentManager.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.show(selectFragment);
			
			transaction.hide(categoryFragment);
			transaction.commit();
		}else {
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.file_content, selectFragment);
			transaction.commit();
		}
	}

}
