/*
 * Shows the detail screen for one cloud file, identified by the id and name passed in the
 * launching intent, and lets the user download and open it. onCreate reads the extras, binds the
 * views, writes a network hint, then asks the presenter to load the file info. The presenter
 * answers through the OPenFileView callbacks, which store the file info, update the hint text and
 * progress bar, and finally decrypt and open the file. Tapping the type icon passes the stored
 * info and the network code recorded by the hint to the presenter. The presenter is detached in
 * onDestroy.
 */
package com.dortarex.mixin.app.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.bean.CloudBaseInfo;
import com.dortarex.mixin.app.cloud.presenter.CloudOPenFilePresenterImpl;
import com.dortarex.mixin.app.cloud.view.OPenFileView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.widget.NumberProgressBar;

public class CloudFileDetailActivity extends BaseActivity implements View.OnClickListener, OPenFileView {

    /**
     * Both extras stay null when the launching intent lacks them.
     */
    private String fileId;
    private String fileName;

    /**
     * Null until the presenter calls showFileInfo; the dialog and the deleteFile callback both
     * depend on it being set.
     */
    private CloudBaseInfo fileInfo;
    private ImageView fileTypeIcon;
    private TextView wlanHintView;
    private NumberProgressBar downloadProgress;

    private TextView toolbarButton2;

    private CloudOPenFilePresenterImpl presenter;

    /**
     * Network code written by showNetworkHint (0, 1 or 2) and passed to the presenter when the
     * icon is tapped.
     */
    private int networkType;

    /**
     * The id travels as a String extra under "fileId" and the name under "fileName", the keys
     * initData reads back.
     */
    public static void start(Activity activity, String fileId, String fileName) {
        Intent intent = new Intent(activity, CloudFileDetailActivity.class);
        intent.putExtra("fileId", fileId);
        intent.putExtra("fileName", fileName);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_file_detail);
        // initData must run first because hideEmpty titles the toolbar with fileName, and
        // hideEmpty must run before loadData because showNetworkHint writes into wlanHintView.
        initData();
        hideEmpty();
        loadData();
    }

    private void hideEmpty() {
        setupToolbar(fileName);

        toolbarButton2 = (TextView) findViewById(R.id.btn_toolbar);
        toolbarButton2.setText(R.string.info);
        toolbarButton2.setVisibility(View.VISIBLE);

        downloadProgress = (NumberProgressBar) findViewById(R.id.pb_cloud_down_progress);
        fileTypeIcon = (ImageView) findViewById(R.id.iv_cloud_file_type);
        wlanHintView = (TextView) findViewById(R.id.tv_hint_wlan);

        fileTypeIcon.setOnClickListener(this);
        toolbarButton2.setOnClickListener(this);
    }

    private void initData() {
        presenter = new CloudOPenFilePresenterImpl(this);
        Intent intent = getIntent();
        if (intent.hasExtra("fileId")) {
            fileId = intent.getStringExtra("fileId");
        }
        if (intent.hasExtra("fileName")) {
            fileName = intent.getStringExtra("fileName");
        }
    }

    private void loadData() {
        showNetworkHint();
        presenter.loadFileInfo(fileId);
    }

    private void showNetworkHint() {
        StringBuilder builder = new StringBuilder();
        // networkType: 0 = no network, 1 = Wi-Fi, 2 = mobile network
        int netWorkType = NetworkHelper.getNetworkType(this);
        // Codes 2 and 3 both produce the mobile hint and store 2, so networkType only ever holds
        // 0, 1 or 2; any other code falls to the no-network branch.
        if (netWorkType == 1) {
            builder.append(getString(R.string.cloud_file_open_network_WiFi));
            builder.append(",");
            builder.append(getString(R.string.cloud_file_open_click_icon_download));
            networkType = 1;
        } else if (netWorkType == 2) {
            builder.append(getString(R.string.cloud_file_open_network_3G));
            builder.append(",");
            builder.append(getString(R.string.cloud_file_open_click_icon_download));
            networkType = 2;
        } else if (netWorkType == 3) {
            builder.append(getString(R.string.cloud_file_open_network_3G));
            builder.append(",");
            builder.append(getString(R.string.cloud_file_open_click_icon_download));
            networkType = 2;
        } else {
            builder.append(getString(R.string.cloud_file_open_network_not));
            networkType = 0;
        }
        wlanHintView.setText(builder.toString());
    }

    @Override
    public void showFileInfo(CloudBaseInfo info) {
        this.fileInfo = info;
        // The stored info is kept so later icon taps and the info dialog can use it.
        fileTypeIcon.setImageResource(ImageTypeIcon
                .getIconRes(fileInfo.getIconRes()));
    }

    @Override
    public void refresh() {
        wlanHintView.setText(R.string.cloud_file_downloading);
    }

    @Override
    public void openFile(CloudBaseInfo info) {
        // The progress bar is driven by the upload state value the presenter puts into the info.
        downloadProgress.setProgress(info.getUploadState());
    }

    @Override
    public void shareFile(CloudBaseInfo info) {
        showStatus(R.string.app_error_http_time_out);
    }

    @Override
    public void deleteFile(CloudBaseInfo info) {
        // Broadcasts the change, then copies the downloaded local path into the held fileInfo so
        // decryptAndOpenFile works on the file now on disk; fileInfo must already be set by
        // showFileInfo.
        UIHelper.notifyCloudFileChanged(appContext);
        fileInfo.setLocalPath(info.getLocalPath());
        presenter.decryptAndOpenFile(this, fileInfo);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_toolbar) {
            showFileInfoDialog();
        } else if (viewId == R.id.iv_cloud_file_type) {
            // Passes fileInfo as it stands, which is null if the presenter has not yet called
            // showFileInfo.
            presenter.openCloudFile(fileInfo, networkType);
        }
    }

    @SuppressLint("SetTextI18n")
    private void showFileInfoDialog() {
        // Without loaded info the tap does nothing.
        if (fileInfo != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LinearLayout linearLayout = new LinearLayout(this);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            linearLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.gray));
            // setPadding takes pixels, so this is 32 px on every side regardless of screen
            // density.
            linearLayout.setPadding(0x20, 0x20, 0x20, 0x20);
            linearLayout.setLayoutParams(linearLayoutParams);

            TextView tvXinxi = new TextView(this);
            tvXinxi.setTextSize(16);
            tvXinxi.setTextColor(Color.WHITE);
            // Two lines of text: the file name, then the size label followed by the formatted
            // size.
            String str = fileInfo.getFileName() + "\n" + getString(R.string.cloud_file_size) + UnitConversion.formatFileSize(fileInfo.getFileSize());
            tvXinxi.setText(str);
            linearLayout.addView(tvXinxi);
            builder.setView(linearLayout);
            builder.create().show();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching before super.onDestroy keeps the presenter from calling back into a destroyed
        // screen.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
