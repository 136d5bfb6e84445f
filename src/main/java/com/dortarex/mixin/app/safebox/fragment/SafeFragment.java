/*
 * Shows the safe box folder list and routes the user's actions on it. A presenter created in
 * onCreate fetches the folders and hands them back through showFolders. showFolders refills the
 * one list that the adapter and the item decoration both use, then hides the spinner. A tap opens
 * a browsing screen that depends on the folder's type, and a long press offers info or deletion.
 * The toolbar's new action or a click starts folder creation, and when the creation or info screen
 * returns RESULT_OK the folders load again.
 */
package com.dortarex.mixin.app.safebox.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.activity.SafeCreateFolderActivity;
import com.dortarex.mixin.app.safebox.activity.SafeFolderInfoActivity;
import com.dortarex.mixin.app.safebox.activity.SafeOtherListActivity;
import com.dortarex.mixin.app.safebox.activity.SafePreviewListActivity;
import com.dortarex.mixin.app.safebox.activity.SafeVoiceListActivity;
import com.dortarex.mixin.app.safebox.adapter.SafeFolderAdapter;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.presenter.SafeFolderListPresenterImpl;
import com.dortarex.mixin.app.safebox.presenter.SafePictureListPresenterImpl;
import com.dortarex.mixin.app.safebox.presenter.SafeVideoListPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafeFolderListView;
import com.dortarex.mixin.app.safebox.widget.ItemDecorationSafeBoxFolder;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.BaseLazyFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.util.ArrayList;
import java.util.List;

public class SafeFragment extends BaseLazyFragment implements ISafeFolderListView, View.OnClickListener, OnItemClickListener {

    private RecyclerView recyclerView;
    private SafeFolderAdapter adapter;
    private SafeFolderListPresenterImpl presenter;
    private ProgressBar loadingBar;

    /**
     * These request codes are passed to startActivityForResult and compared again in
     * onActivityResult, where either one coming back with RESULT_OK reloads the folders.
     */
    private int createFolderRequestCode = 1;
    private int folderInfoRequestCode = 2;

    /**
     * The fragment owns this list, and initData hands this same instance to the adapter and the
     * item decoration, so the code changes it only in place.
     */
    private List<Folder> folders = new ArrayList<Folder>();

    @Override
    public void onCreate(Bundle svdInst) {
        super.onCreate(svdInst);
        // Without this flag onOptionsItemSelected would never receive the new-folder action.
        setHasOptionsMenu(true);
        // The presenter gets this fragment as its view and is created once per fragment instance,
        // before createView runs.
        presenter = new SafeFolderListPresenterImpl(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        View v = inflater.inflate(R.layout.fragment_safe, container, false);
        initViews(v);
        return v;
    }

    public void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_safe_folder);
        loadingBar = (ProgressBar) v.findViewById(R.id.pb_friendly_loading);
        // The spinner starts visible and only showFolders hides it, so it stays on screen until
        // the first load delivers data.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {
        // This method dereferences recyclerView, so initViews (called from createView) must have
        // run before it.
        adapter = new SafeFolderAdapter(getActivity(), R.layout.recycler_view_item_safe_folder, folders);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(lm);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        // The decoration also receives the folder list, which is why showFolders invalidates the
        // decorations after refilling it.
        recyclerView.addItemDecoration(new ItemDecorationSafeBoxFolder(getActivity(), folders));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(this);
    }

    @Override
    protected void loadData() {

        // First time load data
        if (folders.isEmpty()) {
            presenter.loadFolders();
        }
    }

    @Override
    public void showFolders(List<Folder> folders) {
        // The list is cleared and refilled rather than reassigned, so the adapter and decoration
        // keep seeing the current data. notifyDataSetChanged then rebinds every row.
        this.folders.clear();
        this.folders.addAll(folders);
        adapter.notifyDataSetChanged();
        // Decoration offsets are recomputed here because they were computed from the old list
        // contents.
        recyclerView.invalidateItemDecorations();
        // Hiding the spinner happens on every delivery, including an empty one.
        loadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any view that has this fragment as its click listener opens folder creation, with the
        // same request code as the toolbar action.
        startActivityForResult(new Intent(getActivity(), SafeCreateFolderActivity.class), createFolderRequestCode);
    }

    @Override
    public void onItemClick(View v, RecyclerView.ViewHolder holder, final int position) {
        // The position indexes the shared list directly, so it must match the order last delivered
        // to showFolders.
        Folder folder = folders.get(position);
        int folderType = folder.getFolderType();
        // Picture and video folders share one preview screen, told apart by the presenter class
        // passed in. Voice folders have their own screen. Text, cloud and friend folders share a
        // generic list screen that also receives the type code. Any other type code does nothing.
        if (EnumType.FolderType.PICTURE.code == folderType) {
            SafePreviewListActivity.start(getActivity(), folder.getFolderId(), SafePictureListPresenterImpl.class, folder.getName());
        } else if (EnumType.FolderType.VIDEO.code == folderType) {
            SafePreviewListActivity.start(getActivity(), folder.getFolderId(), SafeVideoListPresenterImpl.class, folder.getName());
        } else if (EnumType.FolderType.VOICE.code == folderType) {
            SafeVoiceListActivity.start(getActivity(), folder.getFolderId(), folder.getName());
        } else if (EnumType.FolderType.TEXT.code == folderType
                || EnumType.FolderType.CLOUD.code == folderType
                || EnumType.FolderType.FRIEND.code == folderType) {
            SafeOtherListActivity.launch(getActivity(), folder.getName(), folder.getFolderId(), folder.getFolderType());
        }
    }

    @Override
    public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
        final Folder folder = folders.get(position);

        // Entry 0 is always info and entry 1 is delete, which is added only for unlocked folders.
        // For example, a locked folder shows a single item, so case 1 below is reachable only for
        // unlocked ones.
        final ArrayList<String> items = new ArrayList<String>();
        items.add(getString(R.string.info));
        if (folder.getLockType() == EnumType.FolderLockType.UN_LOCKED.code)
            items.add(getString(R.string.delete));

        final OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(getActivity(), items);
        dialog.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The option dialog is dismissed before acting, so the info screen or the
                // confirmation appears without it.
                dialog.dismiss();
                switch (position) {
                    case 0:
                        // The info screen receives the folder id under the key FOLDER_ID and
                        // reports back under folderInfoRequestCode.
                        startActivityForResult(new Intent(getActivity(), SafeFolderInfoActivity.class).putExtra("FOLDER_ID", folder.getFolderId()), folderInfoRequestCode);
                        break;
                    // Deletion asks for confirmation first, and only the confirm callback calls
                    // presenter.deleteFolder. The cast requires the host activity to be a
                    // BaseActivity.
                    case 1:
                        ((BaseActivity) getActivity()).showConfirmCancelDialog(getActivity(),
                                "",
                                getString(R.string.safe_dialog_content_delete_file),
                                new IDialogCallBack() {
                                    @Override
                                    public void onResult(Object result) {
                                        presenter.deleteFolder(folder);
                                    }
                                }, null);
                        break;
                }
            }
        });
        // Returning true consumes the long press so it is not also handled as a tap.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled or failed results leave the current list untouched.
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == createFolderRequestCode) {
            presenter.loadFolders();
        } else if (requestCode == folderInfoRequestCode) {
            presenter.loadFolders();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other menu items lets the rest of the menu handling chain process
        // them.
        if (item.getItemId() != R.id.action_new) {
            return false;
        }

        startActivityForResult(new Intent(getActivity(), SafeCreateFolderActivity.class), createFolderRequestCode);
        return true;
    }
}
