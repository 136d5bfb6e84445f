/*
 * Lists the voice files of one folder, plays one at a time, and offers a selection mode for info,
 * move, forward, delete and export. The activity is the presenter's view: it asks the presenter to
 * load, decrypt, delete or export, and the presenter answers through showFiles, showFile or
 * showEmpty. Tapping an item outside selection mode stops any playback and asks for decryption;
 * showFile then passes the decrypted path to the inner MediaController, whose timer posts to
 * progressHandler so the play bar is redrawn on the main thread. fileList is shared with the
 * adapter, and selectedFiles follows the items' checked flags.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.ForwardActivity;
import com.dortarex.mixin.app.safebox.adapter.SafeVoiceListAdapter;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.presenter.SafeVoiceListPresenter;
import com.dortarex.mixin.app.safebox.presenter.SafeVoiceListPresenterImpl;
import com.dortarex.mixin.app.safebox.view.ISafeVoiceListView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.UnitConversion;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SafeVoiceListActivity
        extends BaseActivity
        implements View.OnClickListener, ISafeVoiceListView, OnItemClickListener {

    private RecyclerView recyclerView;
    private LinearLayout playBarLayout;
    private LinearLayout operationBarLayout;
    private Button fileInfoButton;
    private Button forwardButton;
    private Button moveButton;
    private Button deleteButton;
    private Button exportButton;
    private SeekBar seekBar;
    private TextView playedLengthText;
    private TextView durationText;
    private ImageView playImage;

    // fields
    private SafeVoiceListAdapter adapter;

    /**
     * Read from the "folder_id" extra, -1 when absent; it is passed to the presenter, the recorder
     * and the move screen.
     */
    private int folderId;
    private String title;
    /**
     * This same instance is handed to the adapter in initData, so it is only changed in place
     * (clear, addAll, removeAll); assigning a new list would leave the adapter showing the old
     * one.
     */
    private List<SafeFile> fileList = new ArrayList<>();
    /**
     * Files checked in selection mode, kept as ArrayList because it is passed to SafeMoveActivity
     * and ForwardActivity; emptied when a long click starts a selection and when
     * updateOperationBar runs outside selection mode.
     */
    private ArrayList<SafeFile> selectedFiles = new ArrayList<>();

    /**
     * The file whose preview is playing, paused or being prepared, drawn highlighted; stop and
     * onCompletion clear the highlight and set this back to null.
     */
    private SafeFile playingFile;
    private SafeVoiceListPresenter presenter;
    private MediaController mediaController;

    /**
     * Both are kept so onDestroy can unregister the exact receiver registered in
     * registerFileNameReceiver.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    private UpdateFileNameBroadcastReceiver updateFileNameReceiver = null;

    /**
     * The extra keys here must match the ones read in initData; the title is shown in the toolbar
     * and passed on to the recorder.
     */
    public static void start(
            Context context, int folderId, String title) {

        Intent i = new Intent(context, SafeVoiceListActivity.class);
        i.putExtra("folder_id", folderId);
        i.putExtra("title", title);
        context.startActivity(i);
    }

    // override functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Order matters: views are bound first, initData then needs recyclerView and creates the
        // presenter and adapter, which hideEmpty and bindListeners use.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_safe_voice_list);

        refresh();

        initData();

        hideEmpty();

        bindListeners();

        registerFileNameReceiver();
    } // onCreate() ends

    // init functions
    public void refresh() {

        // Only binds the layout's views to fields; it loads no data.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        playBarLayout = (LinearLayout) findViewById(R.id.ll_play_bar);
        operationBarLayout = (LinearLayout) findViewById(R.id.ll_operation_bar);
        fileInfoButton = (Button) findViewById(R.id.btn_file_info);
        forwardButton = (Button) findViewById(R.id.btn_forward);
        moveButton = (Button) findViewById(R.id.btn_move);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        exportButton = (Button) findViewById(R.id.btn_export);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playedLengthText = (TextView) findViewById(R.id.tv_played_length);
        durationText = (TextView) findViewById(R.id.tv_duration);
        playImage = (ImageView) findViewById(R.id.iv_play);
    } // refresh() ends

    private void initData() {

        folderId = getIntent().getIntExtra("folder_id", -1);
        title = getIntent().getStringExtra("title");
        presenter = new SafeVoiceListPresenterImpl(this, folderId);
        // The adapter gets the fileList reference itself, which is why showFiles and showEmpty
        // edit that list and then notify the adapter.
        adapter = new SafeVoiceListAdapter(this, R.layout.recycler_view_item_safe_voice, fileList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        // Created before any click or lifecycle callback, since onClick, onPause and onDestroy all
        // call getState on it.
        mediaController = new MediaController();

        setupToolbarFull(title, -1, this, -1,
                R.string.toolbar_btn_add, this);
    } // initData() ends

    private void bindListeners() {

        playImage.setOnClickListener(this);
        fileInfoButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        moveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
    } // bindListeners() ends

    public void hideEmpty() {

        // Asks the presenter to load the folder's voice files; the result comes back through
        // showFiles.
        presenter.loadSafeVoiceList();
    } // hideEmpty() ends

    // ISafeVoiceListView functions
    @Override
    public void showFiles(List<SafeFile> fileList) {

        // Replaces the contents of the shared list rather than the list itself, then redraws every
        // row.
        this.fileList.clear();
        this.fileList.addAll(fileList);
        adapter.notifyDataSetChanged();
    } // showFiles() ends

    private void registerFileNameReceiver() {

        updateFileNameReceiver = new UpdateFileNameBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only broadcasts with this action reach the receiver; onReceive decides between renaming
        // one row and reloading.
        IntentFilter receiverFilter = new IntentFilter("action_update_file_name");
        localBroadcastManager.registerReceiver(updateFileNameReceiver, receiverFilter);
    } // registerFileNameReceiver() ends

    @Override
    public void onClick(View v) {

        // A view without an id (View.NO_ID is -1) acts like the back key: it leaves selection
        // mode, or closes the screen when not selecting.
        if (v.getId() == -1) {
            exitSelectionMode();
        }
        else if (v.getId() == R.id.btn_toolbar) {
            // Playback is stopped and any selection dropped before opening the recorder; request
            // code 1 makes onActivityResult reload the list when the recorder returns RESULT_OK.
            if (mediaController.getState() != MediaController.STATE_STOP) {
                mediaController.stop();
            }
            if (adapter.isSelectMode()) {
                exitSelectionMode();
            }
            SafeRecorderActivity.startForResult(this, 1, folderId, title);
        }
        else if (v.getId() == R.id.iv_play) {
            // Toggles between pause and resume; the play bar holding this icon is hidden while the
            // state is STATE_STOP.
            if (mediaController.getState() == MediaController.STATE_PLAY) {
                mediaController.pause();
            }
            else {
                mediaController.resume();
            }
        }
        else if (v.getId() == R.id.btn_file_info) {
            // Uses the first selected file; this button is enabled only while exactly one file is
            // selected, as set in onItemClick and onItemLongClick.
            SafeFileInfoActivity.startWithId(this, selectedFiles.get(0).getLocalId());
            exitSelectionMode();
        }
        else if (v.getId() == R.id.btn_move) {
            // Request code 2 makes onActivityResult reload the list after a successful move.
            SafeMoveActivity.launch(this, 2, selectedFiles, folderId);
            exitSelectionMode();
        }
        else if (v.getId() == R.id.btn_forward) {
            // Forwarding goes ahead only when appContext.shouldShowLock() returns true; otherwise
            // a message is shown and selection mode stays on.
            if (!appContext.shouldShowLock()) {
                showCount(R.string.general_userInfolimit);
                return;
            }
            ForwardActivity.forwardAllOptions(this, selectedFiles);
            exitSelectionMode();
        }
        else if (v.getId() == R.id.btn_delete) {
            // Deletion runs only after confirmation; on success the presenter calls showEmpty,
            // which drops the files from the list.
            showConfirmCancelDialog(this, null,
                    appContext.getString(R.string.safe_dialog_content_delete_file),
                    new IDialogCallBack() {
                        @Override
                        public void onResult(Object value) {
                            presenter.deleteSafeFiles(selectedFiles);
                        }
                    }, null);
        }
        else if (v.getId() == R.id.btn_export) {
            // Export also waits for confirmation; selectedFiles is read when the user confirms,
            // not when the dialog opens.
            showConfirmCancelDialog(this, null, getString(R.string.safe_dialog_exportFromSafe),
                    new IDialogCallBack() {
                        @Override
                        public void onResult(Object value) {
                            presenter.exportSafeFiles(selectedFiles);
                        }
                    }, null);
        }
    } // onClick() ends

    @Override
    public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {

        // In selection mode a tap flips the checked flag and adds or removes the file so
        // selectedFiles matches the flags. Example: checking A then B gives size 2 and disables
        // file info; unchecking B brings it back to 1 and enables it again.
        SafeFile file = fileList.get(position);
        if (adapter.isSelectMode()) {
            file.setChecked(!file.isChecked());
            adapter.notifyItemChanged(position);
            if (file.isChecked()) {
                selectedFiles.add(file);
            }
            else {
                selectedFiles.remove(file);
            }
            if (selectedFiles.size() == 1) {
                fileInfoButton.setEnabled(true);
            }
            else {
                fileInfoButton.setEnabled(false);
            }
        }
        else {
            onFileClicked(file);
        }
    } // onItemClick() ends

    private void onFileClicked(SafeFile file) {

        // Any decryption still under way is cancelled before a new one may start.
        presenter.cancelDecrypt();

        // Compared before stopping, because stop sets playingFile to null; tapping the file that
        // is already playing therefore only stops it.
        boolean fileIsClickedBefore = file.equals(playingFile);

        if (mediaController.getState() != MediaController.STATE_STOP) {
            mediaController.stop();
        }

        if (fileIsClickedBefore) {
            return;
        }

        presenter.decryptFile(file);
    } // onFileClicked() ends

    @Override
    public void showFile(SafeFile file) {

        // The preview file must exist on disk; otherwise a toast is shown and the highlight and
        // playback stay as they were.
        File decryptedVoiceFile = new File(file.getPreviewPath());
        if (!decryptedVoiceFile.exists()) {
            showToast(getString(R.string.file_does_not_exist));
            return;
        }
        // Clears the highlight of the previous file, if any, so only one row is highlighted.
        if (playingFile != null) {
            playingFile.setHighlighted(false);
            adapter.notifyItemChanged(fileList.indexOf(playingFile));
        }
        file.setHighlighted(true);
        int position = fileList.indexOf(file);
        adapter.notifyItemChanged(position);
        // Set before play so stop and onCompletion can find the row to unhighlight.
        playingFile = file;
        mediaController.play(decryptedVoiceFile.getAbsolutePath());
    } // showFile() ends

    @Override
    public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {

        // A long click is ignored while already selecting or while audio is playing or paused;
        // returning false reports it as not handled.
        if (adapter.isSelectMode() || mediaController.getState() != MediaController.STATE_STOP) {
            return false;
        }
        selectedFiles.clear();
        // Checked flags are reset here because leaving selection mode clears selectedFiles but
        // leaves the flags as they were.
        for (SafeFile file : fileList) {
            file.setChecked(false);
        }
        adapter.setSelectMode(true);
        SafeFile file = fileList.get(position);
        file.setChecked(true);
        selectedFiles.add(file);
        fileInfoButton.setEnabled(true);
        // Shows the operation bar and redraws all rows in selection mode.
        updateOperationBar();

        return true;
    } // onItemLongClick() ends

    // inner class
    public class MediaController
            implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
            SeekBar.OnSeekBarChangeListener {

        /**
         * STATE_STOP means no player exists, so the getters below return "" or 0 instead of
         * touching it. play leaves the state unchanged until onPrepared sets STATE_PLAY, so timer
         * ticks during preparation still draw the stopped view; pause, resume, stop and
         * onCompletion set the other transitions.
         */
        static final int STATE_PLAY = 2;
        static final int STATE_PAUSE = 1;
        static final int STATE_STOP = 0;

        private int playState = STATE_STOP;

        private MediaPlayer mediaPlayer = null;
        /**
         * One Timer lives as long as the controller; each play or resume schedules a new TimerTask
         * every 100 ms, and pause, stop and completion cancel it.
         */
        private Timer timer = null;
        private TimerTask timerTask = null;

        MediaController() {

            timer = new Timer();
        }

        void play(String path) {

            try {
                // The old player and its task are released first so that only one file plays at a
                // time.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                if (timerTask != null) {
                    timerTask.cancel();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                // Preparation runs asynchronously; playback starts in onPrepared, not here.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                // The seek bar callbacks below are empty, so moving the bar does not change the
                // playback position.
                seekBar.setOnSeekBarChangeListener(this);

                timerTask = new TimerTask() {
                    @Override
                    public void run() {

                        // The Timer runs on its own thread, so each tick only posts a message and
                        // progressHandler reads the player and updates the views on the main
                        // thread.
                        progressHandler.obtainMessage().sendToTarget();
                    }
                };
                timer.schedule(timerTask, 0, 100);

            } catch (Exception e) {
                // Any failure while setting up the player shows a generic status and is logged.
                SafeVoiceListActivity.this.showStatus(R.string.app_exception);
                Logger.e("play error:" + e.toString());
            }
        } // play() ends

        public void pause() {

            playState = STATE_PAUSE;
            mediaPlayer.pause();
            // One last message redraws the bar with the play icon, since the ticks stop once the
            // task is cancelled.
            progressHandler.obtainMessage().sendToTarget();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = null;
        }

        void resume() {

            // Restarts the player and the 100 ms ticks; the immediate message switches the icon to
            // pause at once.
            playState = STATE_PLAY;
            mediaPlayer.start();
            progressHandler.obtainMessage().sendToTarget();
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    progressHandler.obtainMessage().sendToTarget();
                }
            };
            timer.schedule(timerTask, 0, 100);
        }

        public void stop() {

            // Every caller checks the state first, so the player and playingFile exist here. The
            // state is set to STATE_STOP before the message is handled, so the handler gets "" and
            // 0 and never queries the released, nulled player.
            playState = STATE_STOP;
            mediaPlayer.stop();
            mediaPlayer.release();
            progressHandler.obtainMessage().sendToTarget();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = null;
            mediaPlayer = null;
            playingFile.setHighlighted(false);
            adapter.notifyItemChanged(fileList.indexOf(playingFile));
            playingFile = null;
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            // Does the same teardown as stop, without calling stop on the finished player; the
            // field is used because the parameter shadows it.
            playState = STATE_STOP;
            this.mediaPlayer.release();
            progressHandler.obtainMessage().sendToTarget();
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = null;
            this.mediaPlayer = null;
            playingFile.setHighlighted(false);
            adapter.notifyItemChanged(fileList.indexOf(playingFile));
            playingFile = null;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {

            // The first point at which the state becomes STATE_PLAY and the play bar appears.
            playState = STATE_PLAY;
            this.mediaPlayer.start();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        int getState() {

            return playState;
        }

        public String getCurrentTimeText() {

            // The player is null while stopped, so empty text is returned instead.
            if (playState == MediaController.STATE_STOP) {
                return "";
            }
            int currentTime = mediaPlayer.getCurrentPosition();

            return UnitConversion.formatDuration(currentTime);
        }

        public String getDurationText() {

            if (playState == MediaController.STATE_STOP) {
                return "";
            }
            int totalTime = mediaPlayer.getDuration();

            return UnitConversion.formatDuration(totalTime);
        }

        public int getProgressPercent() {

            if (playState == MediaController.STATE_STOP) {
                return 0;
            }
            int currentTime = mediaPlayer.getCurrentPosition();
            int totalTime = mediaPlayer.getDuration();

            // Float division gives the fraction before scaling: 15000 ms of 60000 ms gives 0.25 ×
            // 100 = 25, where integer division would give 0.
            return (int) (((float)currentTime / totalTime) * 100);
        }
    } // MediaController ends

    @SuppressLint("HandlerLeak")
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            updatePlayerView(
                    mediaController.getState(),
                    mediaController.getProgressPercent(),
                    mediaController.getCurrentTimeText(),
                    mediaController.getDurationText()
            );
        }
    }; // progressHandler ends

    public void updatePlayerView(
            int state, int seekBarProgress, String currentTimeText, String totalTimeText) {

        // Shows the pause icon only while playing, and hides the whole bar when stopped.
        if (state == MediaController.STATE_PLAY) {
            playImage.setImageResource(R.drawable.ic_safe_voice_pause);
        }
        else {
            playImage.setImageResource(R.drawable.ic_safe_voice_play);
        }
        playBarLayout.setVisibility(state == MediaController.STATE_STOP ? View.GONE : View.VISIBLE);
        seekBar.setProgress(seekBarProgress);
        playedLengthText.setText(currentTimeText);
        durationText.setText(totalTimeText);
    } // updatePlayerView() ends

    // ISafeVoiceListView functions
    @Override
    public void showEmpty() {

        // Called by the presenter after deletion. removeAll must come before exitSelectionMode,
        // because updateOperationBar clears selectedFiles; the redraw there also shows the
        // shortened list.
        showStatus(R.string.delete_success);
        fileList.removeAll(selectedFiles);
        exitSelectionMode();
    } // showEmpty() ends

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only successful results change anything: code 1 is the recorder and code 2 the move
        // screen, and both reload the list.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (1 == requestCode) {
            presenter.loadSafeVoiceList();
        }
        else if (2 == requestCode) {
            if (adapter.isSelectMode()) {
                exitSelectionMode();
            }
            presenter.loadSafeVoiceList();
        }
    } // onActivityResult() ends

    @Override
    public void onBackPressed() {

        // Back first leaves selection mode; a second back closes the screen.
        exitSelectionMode();
    } // onBackPressed() ends

    public void exitSelectionMode() {

        // Outside selection mode this closes the activity, which is why the back key and the id -1
        // view both go through here.
        if (!adapter.isSelectMode()) {
            finish();
            return;
        }
        adapter.setSelectMode(false);
        updateOperationBar();
    } // exitSelectionMode() ends

    public void updateOperationBar() {

        operationBarLayout.setVisibility(
                adapter.isSelectMode() ? View.VISIBLE : View.GONE);
        // Leaving selection mode empties selectedFiles; notifyDataSetChanged redraws every row for
        // the mode change.
        if (!adapter.isSelectMode()) {
            selectedFiles.clear();
        }
        adapter.notifyDataSetChanged();
    } // updateOperationBar() ends

    public void updateFileName(long fileId, String fileName) {

        // Every row with a matching id is renamed and redrawn, since the loop does not stop at the
        // first match.
        for (int i = 0; i < fileList.size(); i++) {
            SafeFile file = fileList.get(i);
            if (file.getLocalId() == fileId) {
                file.setFileName(fileName);
                adapter.notifyItemChanged(i);
            }
        }
    } // updateFileName() ends

    @Override
    protected void onDestroy() {

        // Playback is stopped and the receiver and view detached before the activity is torn down.
        if (mediaController.getState() != MediaController.STATE_STOP) {
            mediaController.stop();
        }
        localBroadcastManager.unregisterReceiver(updateFileNameReceiver);
        presenter.detachView();
        super.onDestroy();
        // After the activity is destroyed, the directory returned by
        // PathConfig.getSafeDecryptedDir is deleted.
        FilesUtil.deletePath(PathConfig.getSafeDecryptedDir());
    } // onDestroy() ends

    @Override
    protected void onPause() {

        super.onPause();
        // Only active playback is stopped when the screen pauses; paused audio keeps its player.
        if (mediaController.getState() == MediaController.STATE_PLAY) {
            mediaController.stop();
        }
    } // onPause() ends

    // inner class
    public class UpdateFileNameBroadcastReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A usable id (0 or more) with a non-empty name renames one row in place; anything
            // else, such as a broadcast without extras giving -1, reloads the whole list.
            long fileId = intent.getLongExtra("file_id", -1);
            String fileName = intent.getStringExtra("file_name");
            if (fileId >= 0 && !TextUtils.isEmpty(fileName)) {
                updateFileName(fileId, fileName);
            }
            else {
                presenter.loadSafeVoiceList();
            }
        }
    } // UpdateFileNameBroadcastReceiver ends
} // SafeVoiceListActivity ends
