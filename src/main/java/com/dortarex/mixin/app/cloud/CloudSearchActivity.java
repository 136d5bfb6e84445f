/*
 * Searches the cached cloud files under one parent folder as the user types, with a radio choice
 * between exact and fuzzy matching. Each text change or rule change runs a query through
 * CloudService on the io scheduler and delivers the list on the main thread, where it replaces the
 * contents of the results list that the adapter renders. Tapping a folder opens CloudActivity for
 * it; tapping a file either decrypts an existing local copy and opens it, or opens
 * CloudFileDetailActivity to fetch it, and in both cases this screen finishes. onDestroy cancels
 * the latest search and clears the cloud cache.
 */
package com.dortarex.mixin.app.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.utils.CloudFileUtil;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.openfile.FileFormatToOpen;
import com.dortarex.mixin.base.openfile.bean.ShowFileInfo;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.ImageUtils;
import com.dortarex.mixin.utils.StatusBarUtil;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CloudSearchActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView recyclerView;

    private CommonAdapter<CloudBaseInfo> adapter;

    private EditText searchEdit;
    private RadioGroup ruleGroup;
    private RadioButton ruleRadio1;
    private RadioButton ruleRadio2;
    private TextView noDataView;
    /**
     * Folder the search is scoped to; stays 0 when the "pid" extra is missing.
     */
    private long parentId;
    /**
     * The adapter is built over this same list instance, so results are swapped with clear/addAll
     * plus notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private List<CloudBaseInfo> results = new ArrayList<>();
    /**
     * Last typed text, kept so a rule change can re-run the search without new input.
     */
    private String keyword = "";
    /**
     * False for rule 1, true for rule 2; read inside the background query when it runs.
     */
    private boolean fuzzyMatch = false;
    /**
     * Holds only the most recent search; each new search overwrites it.
     */
    private Subscription subscription;
    TextView cancelButton;


    public static void start(Activity activity, View view, long pid) {
        Intent intent = new Intent(activity, CloudSearchActivity.class);
        intent.putExtra("pid", pid);
        activity.startActivity(intent);
        // Passing 0 for both animations opens the screen with no transition.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor2(this, R.color.gray_dark);
        setContentView(R.layout.activity_cloud_search);
        Intent intent = getIntent();
        if (intent.hasExtra("pid")) {
            parentId = intent.getLongExtra("pid", 0);
        }
        // Views must be bound before hideEmpty uses recyclerView and before initListeners uses
        // cancelButton, and the adapter must exist before its click listener is set.
        refresh();
        hideEmpty();
        initListeners();
    }

    private void refresh() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        searchEdit = (EditText) findViewById(R.id.et_cloud_search);
        ruleGroup = (RadioGroup) findViewById(R.id.rg_search_rule);
        ruleRadio1 = (RadioButton) findViewById(R.id.rb_search_rule_1);
        ruleRadio2 = (RadioButton) findViewById(R.id.rb_search_rule_2);
        noDataView = (TextView) findViewById(R.id.cloud_search_no_data);
        cancelButton = (TextView) findViewById(R.id.tv_cloud_search_cancel);
    }

    private void hideEmpty() {
        adapter = new CommonAdapter<CloudBaseInfo>(this, R.layout.item_cloud_search, results) {
            @Override
            protected void convert(ViewHolder holder, CloudBaseInfo item, final int position) {
                // Folders show the folder icon and a blank size; files show a thumbnail when one
                // exists, otherwise their type icon, plus the formatted size. Name and update time
                // are set for every row.
                if (item.getFileType() == EnumType.CloudFolderFile.Folder.code) {
                    holder.setImageResource2(R.id.iv_cloud_search_item, R.drawable.type_dir);
                    holder.setText2(R.id.tv_cloud_search_item_size, "");
                } else if (item.getFileType() == EnumType.CloudFolderFile.File.code) {
                    ImageView iconView = (ImageView) holder.getView(R.id.iv_cloud_search_item);

                    String thumb = item.getThumb();
                    int iconRes = item.getIconRes();
                    if (TextUtils.isEmpty(thumb)) {
                        ImageLoader.getInstance().loadIconResource(context, iconView, iconRes);
                    } else {
                        ImageLoader.getInstance().loadIcon(context, iconView, thumb, iconRes);
                    }
                    holder.setText2(R.id.tv_cloud_search_item_size, UnitConversion.formatFileSize(item.getFileSize()));
                }
                holder.setText2(R.id.tv_cloud_search_item_name, item.getFileName());
                holder.setText2(R.id.tv_cloud_search_item_time, UnitConversion.formatTime(item.getUpdateTime(), null));
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(
                this, 1));
        recyclerView.setAdapter(adapter);
    }

    private void initListeners() {
        cancelButton.setOnClickListener(this);
        ruleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_search_rule_1) {
                    fuzzyMatch = false;
                    // Re-runs the current keyword under the new rule; with an empty keyword search
                    // returns at once.
                    search(keyword);
                } else if (checkedId == R.id.rb_search_rule_2) {
                    fuzzyMatch = true;
                    search(keyword);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke, so each edit starts a separate background query.
                keyword = s.toString();
                search(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // position indexes results, the same list the adapter draws from.
                CloudBaseInfo file = results.get(position);
                if (file.getFileType() == EnumType.CloudFolderFile.Folder.code) {
                    CloudActivity.start(CloudSearchActivity.this, file.getFileId(), file.getFileName());
                } else {
                    openFile(file);
                }
                // Runs right after either branch, so for a local file the screen finishes before
                // the asynchronous decrypt has delivered its path.
                finish();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
    }

    public void openFile(CloudBaseInfo file) {
        // A local copy counts only if the path is non-empty and the file exists; otherwise the
        // detail screen is opened with the id converted to a String for its extra.
        boolean fileExist = false;
        final String path = file.getLocalPath();
        if (!TextUtils.isEmpty(path)) {
            File localFile = new File(path);
            if (localFile.exists()) {
                decryptAndOpen(file);
                fileExist = true;
            }
        }
        if (fileExist == false) {
            CloudFileDetailActivity.start(this, Long.toString(file.getFileId()), file.getFileName());
        }
    }

    private void search(final String keyword) {
        // An empty keyword starts no query, so clearing the field leaves the last results on
        // screen.
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        subscription = Observable.create(new Observable.OnSubscribe<List<CloudBaseInfo>>() {
            @Override
            public void call(Subscriber<? super List<CloudBaseInfo>> observer) {
                observer.onNext(CloudService.getInstance(appContext).searchFiles(Long.toString(CloudSearchActivity.this.parentId), keyword, fuzzyMatch));
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<CloudBaseInfo>>() {
                    @Override
                    public void onNext(List<CloudBaseInfo> fileInfos) {
                        // An empty result hides the list and shows the no-data view but leaves
                        // results untouched; a non-empty one replaces results and shows the list.
                        if (fileInfos.size() > 0) {
                            results.clear();
                            results.addAll(fileInfos);
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A failed query changes nothing on screen.
                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a pending result from reaching the views of a destroyed activity.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        // The cloud cache is cleared on every exit from this screen.
        CloudFileUtil.clearCloudCache(appContext);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cloud_search_cancel) {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    public void decryptAndOpen(final CloudBaseInfo info) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> observer) {
                final String encryptFile = info.getLocalPath();
                String key = info.getKey();

                String dir = PathConfig.getCloudDecryptDir(appContext);
                // The decrypted name is "decrypt" plus the last path segment: for
                // ".../files/a.jpg" the output is the decrypt dir followed by "decrypta.jpg".
                String fileName = "decrypt" + encryptFile.substring(encryptFile.lastIndexOf("/") + 1);
                String decryptFile = dir + fileName;
                File file = new File(decryptFile);
                //文件不存在或者文件内容为空，解密一次
                if (!file.exists() || file.length() == 0) {
                    // The decryption key is derived from the file's stored key together with the
                    // current user's name, looked up by user id.
                    String phoneNumber = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
                    try {
                        EncDecUtil.aesDecryptFixedMode(encryptFile, decryptFile, EncDecUtil.aesDecryptDefault(key, phoneNumber));
                    } catch (Exception e) {
                        observer.onError(e);
                    }
                }
                observer.onNext(decryptFile);
                observer.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onNext(String decryptedPath) {
                        openDecrypted(decryptedPath);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    public void openDecrypted(String decryptedPath) {
                        // 宽高信息
                        int[] size = ImageUtils.getImageSize(decryptedPath);
                        info.setWidth(size[0]);
                        info.setHeight(size[1]);
                        // Opens the plaintext copy tagged as coming from cloud files, then closes
                        // the search screen.
                        FileFormatToOpen.open(CloudSearchActivity.this, decryptedPath, buildShowFileInfo(info), EnumType.SafeFileFromType.CloudFiles.code, true);
                        finish();
                    }
                });
    }

    /**
     * Fills ShowFileInfo from the file info, formatting time and size values as strings; width and
     * height are narrowed to int, so openDecrypted must have set them first.
     */
    private ShowFileInfo buildShowFileInfo(CloudBaseInfo info) {
        ShowFileInfo showFileInfo = new ShowFileInfo();
        showFileInfo.setFileName(info.getFileName());
        showFileInfo.setType(info.getFromType());
        showFileInfo.setFilePath(UnitConversion.formatTime(info.getUpdateTime(), null));
        showFileInfo.setLabel(UnitConversion.formatFileSize(info.getFileSize()));
        showFileInfo.setDuration((int) info.getWidth());
        showFileInfo.setSize((int) info.getHeight());
        showFileInfo.setUrl(UnitConversion.formatFileSize(info.getDuration()));
        return showFileInfo;
    }
}
