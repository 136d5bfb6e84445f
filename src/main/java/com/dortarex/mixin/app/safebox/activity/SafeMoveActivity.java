/*
 * Lets the user pick a destination folder for a set of safe files and moves them there. The caller
 * passes the files and the id of a folder to leave out. The folder list is fetched off the main
 * thread and shown in a RecyclerView. Tapping a folder asks for confirmation, then reassigns each
 * file through SafeService and returns RESULT_OK with REMOVED_SUCCESS set to true.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.adapter.SafeFolderAdapter;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeMoveActivity extends BaseActivity implements OnItemClickListener {

    private RecyclerView recyclerView;
    private SafeFolderAdapter adapter;
    /**
     * Backing list shared with the adapter. It is refilled in place, so the adapter sees the new
     * data after notifyDataSetChanged.
     */
    private List<Folder> folders = new ArrayList<>();
    private ArrayList<SafeFile> safeFiles = new ArrayList<>();
    private SafeService safeService = SafeService.getInstance(appContext);
    private int exceptFolderId;

    /**
     * The files and the excluded folder id are read back in refresh; a missing id becomes -1
     * there.
     */
    public static void launch(Activity sourceActivity, int requestCode, ArrayList<SafeFile> safeFiles, int exceptFolderId) {
        Intent intent = new Intent(sourceActivity, SafeMoveActivity.class);
        intent.putExtra("SAFE_FILES", safeFiles);
        intent.putExtra("EXCEPT_FOLDER_ID", exceptFolderId);
        sourceActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_move);
        // initViews must run before refresh, which attaches the layout manager and adapter to
        // recyclerView.
        initViews();

        refresh();
    }

    public void refresh() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the intent is null, the empty list and the field's default id of 0 stay in place.
            safeFiles = (ArrayList<SafeFile>) intent.getSerializableExtra("SAFE_FILES");
            exceptFolderId = intent.getIntExtra("EXCEPT_FOLDER_ID", -1);
        }

        // The query starts before the adapter exists. This works because results are delivered
        // through the main-thread scheduler, which can only run them after this method and
        // onCreate return.
        hideEmpty();
        adapter = new SafeFolderAdapter(this, R.layout.recycler_view_item_safe_folder, folders);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

        adapter.setOnItemClickListener(this);
    }

    public void hideEmpty() {
        // The progress dialog is closed again in onCompleted or onError.
        showProgress(R.string.dialog_loading);

        Observable.create(new Observable.OnSubscribe<List<Folder>>() {
            @Override
            public void call(Subscriber<? super List<Folder>> subscriber) {
                // Runs on an io thread. The folder list comes from listFilesByFilter, using the
                // current user id, the password type, the files being moved and the excluded id.
                List<Folder> response = safeService.listFilesByFilter(appContext.getUserId(), appContext.getPasswordType(), safeFiles, exceptFolderId);
                subscriber.onNext(response);
                subscriber.onCompleted();
            }
        })
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<List<Folder>>() {
                    @Override
                    public void onNext(List<Folder> safeFolders) {
                        showFolders(safeFolders);
                    }

                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideProgress();
                        showCount(R.string.app_exception);
                        Logger.e("getFolders error:" + throwable.toString());
                    }

                    // Defined on the subscriber, so it runs on the main thread with the adapter
                    // already set.
                    public void showFolders(List<Folder> response) {
                        folders.clear();
                        folders.addAll(response);
                        adapter.notifyDataSetChanged();

                        // Divider offsets are recomputed because the number of rows may have
                        // changed.
                        recyclerView.invalidateItemDecorations();
                    }
                });
    }

    public void initViews() {
        recyclerView = findViewById(R.id.recyclerView);

        setupToolbar(getString(R.string.safe_move_title));
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        // The position indexes the same folders list that the adapter displays.
        final Folder folder = folders.get(position);

        showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_content_move_file), new IDialogCallBack() {
            @Override
            public void onResult(Object result) {
                // Each file is updated in turn, on the main thread, with the target folder's id
                // and name.
                for (SafeFile safeFile : safeFiles) {
                    safeService.updateFile(safeFile, folder.getFolderId(), folder.getName());
                }


                showCount(R.string.safe_move_success);

                // The caller reloads its list when this request code returns. The REMOVED_SUCCESS
                // flag is set to true for every confirmed move.
                Intent intent = new Intent();
                intent.putExtra("REMOVED_SUCCESS", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }, null);
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
        // Long presses are not consumed and have no effect here.
        return false;
    }
}
