/*
 * Lets the user walk the cloud folder tree and pick a destination for the entries being moved,
 * then returns its id to the caller. Each step sets folderId and folderName as the target and
 * calls loadFolder, which fetches that folder's listing, caches it in CloudService, hides the
 * moved ids and shows the rest on the main thread. shownFolderId and shownFolderName keep the last
 * listing that loaded, so a failed load falls back to it. The right toolbar button returns the
 * target; back climbs to the parent through the cache, or at the root asks before leaving.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.bean.CloudBeanList;
import com.dortarex.mixin.app.cloud.model.CloudModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class MoveFileActivity extends BaseActivity implements View.OnClickListener{
    private RecyclerView recyclerView;
    /**
     * Target folder, meaning the one being loaded or just loaded; onBackPressed treats 0 as the
     * root, and the caller receives this value as newFolderId.
     */
    long folderId;
    String folderName;
    /**
     * Folder whose listing is on screen; it changes only after a load succeeds and is copied back
     * into folderId and folderName when one fails.
     */
    long shownFolderId;
    String shownFolderName;
    /**
     * Ids, as text, of the entries being moved; they are left out of every listing, so none of
     * them can be picked as the destination.
     */
    ArrayList<String> checkList;
    CommonAdapter<CloudBaseInfo> adapter;
    List<CloudBaseInfo> items = new ArrayList<>();

    private Subscription subscription;
    private Subscription loadSubscription;

    public static void start(Activity activity, long pid, String folderName, ArrayList<String> strings) {
        Intent intent = new Intent(activity, MoveFileActivity.class);
        intent.putExtra("pid", pid);
        intent.putExtra("folderName", folderName);
        intent.putStringArrayListExtra("checklist", strings);
        // The caller's onActivityResult must match request code 1402 and read the newFolderId
        // extra.
        activity.startActivityForResult(intent, 1402);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_file);
        // Order matters: hideEmpty binds recyclerView, which initData configures, and initData
        // builds the adapter that setListeners needs.
        hideEmpty();
        initData();
        reload();
        setListeners();
    }

    private void hideEmpty() {
        setupToolbarFull(getString(R.string.cloud_move_root_name), -1, this, -1,
                R.string.cloud_remove_title_right, this);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
    }

    private void initData(){
        Intent intent = getIntent();
        if(intent.hasExtra("pid")){
            folderId = intent.getLongExtra("pid", 0);
        }if(intent.hasExtra("folderName")){
            folderName = intent.getStringExtra("folderName");
        }
        if(intent.hasExtra("checklist")){
            checkList = intent.getStringArrayListExtra("checklist");
        }
        // The target and the shown folder both start as the folder passed in, so an early failure
        // falls back to it.
        shownFolderId = folderId;
        shownFolderName = folderName;
        adapter = new CommonAdapter<CloudBaseInfo>(this, R.layout.item_move_file, items) {
            @Override
            protected void convert(ViewHolder holder, CloudBaseInfo item, int position) {
                int type = (int)item.getFileType();
                // Folder and file type codes get different icons; any other code sets no icon on
                // the row.
                if(type == EnumType.CloudFolderFile.Folder.code){
                    holder.setImageResource2(R.id.iv_cloud_file_type, R.drawable.type_dir);
                }else if(type == EnumType.CloudFolderFile.File.code){
                    holder.setImageResource2(R.id.iv_cloud_file_type, R.drawable.cloud_file_dir);
                }
                holder.setText2(R.id.iv_cloud_file_name, item.getFileName());
                holder.setText2(R.id.ic_cloud_file_time, UnitConversion.formatTime(item.getUpdateTime(), null));
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));//添加分隔线
        recyclerView.setAdapter(adapter);
    }

    private void reload() { loadFolder();}

    private void setListeners() {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The tapped entry becomes the target; the title and the shown folder change only
                // once loadFolder succeeds.
                CloudBaseInfo info = items.get(position);
                folderId = info.getFileId();
                folderName = info.getFileName();
                loadFolder();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    private void loadFolder(){
        CloudModelImpl cloudModel = new CloudModelImpl();
        showProgress(R.string.dialog_loading);
        // Only entries of the folder type inside folderId are requested; the loading dialog stays
        // up until showFolder or onError hides it.
        loadSubscription = cloudModel.getCloudDataList(appContext, folderId, EnumType.CloudFolderFile.Folder.code)
                .map(new Func1<CloudBeanList, List<CloudBaseInfo>>() {
                    @Override
                    public List<CloudBaseInfo> call(CloudBeanList cloudBeanList) {
                        String ret = cloudBeanList.getErrorCode();
                        // A response counts as success only with error code "0"; a null or any
                        // other code maps to null, which onNext turns into onError.
                        if(ret != null && ret.equals("0")){
                            List<CloudBaseInfo> cloudItems = cloudBeanList.getItems();
                            // The full listing, moved entries included, is cached under folderId
                            // before filtering; onBackPressed reads parent ids from this cache.
                            CloudService.getInstance(appContext).saveFiles(cloudItems, folderId, appContext.getUserId(), false);
                            List<CloudBaseInfo> arrays = new ArrayList<CloudBaseInfo>();
                            if(cloudItems != null && cloudItems.size() != 0) {
                                // leave out the entries that are being moved
                                // An entry is dropped when its id, as text, equals an entry of
                                // checkList.
                                for (int i = 0; i < cloudItems.size(); i++) {
                                    CloudBaseInfo cloudFileInfo = cloudItems.get(i);
                                    // For example, checkList ["12","15"] with entries 12, 13 and
                                    // 15 leaves only 13; String.valueOf gives the numeric id the
                                    // text form that checkList holds.
                                    String fileId = String.valueOf(cloudFileInfo.getFileId());
                                    if (!checkList.contains(fileId)) {
                                        arrays.add(cloudFileInfo);
                                    }
                                }
                                return arrays;
                            }else {
                                // An empty list is shown as an empty folder, but a null list with
                                // code "0" still ends in onError.
                                return cloudItems;
                            }
                        }else {
                            return null;
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(Object item) {
                        if (item == null) {
                            // Null marks a failed response from the map step; sending it through
                            // onError hides the spinner and rolls the target back.
                            onError(new IllegalStateException());
                            return;
                        }
                        showFolder((List)item);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the spinner is cleared and the target returns to the folder
                        // still shown. The previous listing and title stay on screen.
                        hideProgress();
                        folderId = shownFolderId;
                        folderName = shownFolderName;
                    }

                    // The adapter was built on items, so the list is refilled in place; the shown
                    // folder then catches up with the target.
                    public void showFolder(List<CloudBaseInfo> list){
                        hideProgress();
                        items.clear();
                        items.addAll(list);
                        adapter.notifyDataSetChanged();
                        shownFolderId = folderId;
                        shownFolderName = folderName;
                        setTitle(folderName);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // A view with id -1 takes the back path.
            case -1:
                onBackPressed();
                break;
            case R.id.btn_toolbar:
                // Returns folderId with RESULT_OK; this is the last requested folder, which
                // matches the shown one once its load has ended.
                Intent intent = new Intent();
                intent.putExtra("newFolderId",folderId);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending load before teardown, so no callback updates the views of a finished
        // activity.
        refresh();
        super.onDestroy();
    }

    public void refresh() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        if(loadSubscription != null && !loadSubscription.isUnsubscribed()){
            loadSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // The cached entry of the current folder supplies its parent id; only the non-root branch
        // uses it.
        CloudBaseInfo cloudBaseInfo = CloudService.getInstance(appContext).findFile((int) folderId, appContext.getUserId());
        // At the root, leaving needs confirmation and finishes without setting a result.
        if(folderId == 0) {
            showConfirmCancelDialog(this, "", getString(R.string.cloud_remove_file_prompt), new IDialogCallBack() {
                @Override
                public void onResult(Object value) {
                    MoveFileActivity.this.finish();
                }
            }, null);
        } else {
            // A folder missing from the cache, or one whose parent is "0", sends the user to the
            // root under the root name.
            if(cloudBaseInfo == null || "0".equals(cloudBaseInfo.getParentId())){
                folderId = 0;
                folderName = getString(R.string.cloud_move_root_name);
            } else {
                // Otherwise the parent id is parsed from text, its name is read from the same
                // cache, and the parent is loaded.
                folderId = Long.parseLong(cloudBaseInfo.getParentId());
                folderName = CloudService.getInstance(appContext).findFile((int) folderId, appContext.getUserId()).getFileName();
                loadFolder();
            }
            reload();
        }
    }
}
