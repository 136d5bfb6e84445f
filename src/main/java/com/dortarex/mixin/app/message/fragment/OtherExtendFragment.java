/*
 * Shows a paged grid of chat attachment and call actions and turns a tap on one into the matching
 * screen or call. onCreate reads a type and a friend id from the arguments. When the view is
 * created, the fragment builds the item list for that type and registers itself as the adapter's
 * click listener. onClick dispatches on the tapped item's drawable id. Several branches first
 * check an appContext flag and call showCount with a tip string when it fails. The others request
 * runtime permissions through RxPermissions before opening the camera, album picker, file explorer
 * or group member selection.
 */
package com.dortarex.mixin.app.message.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalsanor.gpslib.ShareLocationActivity;
import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.CameraActivity;
import com.dortarex.mixin.app.message.activity.LocalFileExplorerActivity;
import com.dortarex.mixin.app.message.activity.MessageDetail;
import com.dortarex.mixin.app.message.activity.SelectGroupMemberListActivity;
import com.dortarex.mixin.app.message.adapter.ExtendAdapter;
import com.dortarex.mixin.app.message.bean.Extend;
import com.dortarex.mixin.app.message.presenter.SelectGroupMemberListSendVoipPresenterImpl;
import com.dortarex.mixin.app.message.widget.MyPageIndicator;
import com.dortarex.mixin.app.message.widget.PageGridView;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;

import java.util.ArrayList;

import rx.Subscriber;

public class OtherExtendFragment extends BaseFragment implements ExtendAdapter.OnClickListener {

    /**
     * Selects the item set in initExtends and the call path in onClick. Only 1, 2, 3 and 5 add
     * items, so any other value leaves the grid empty, including the 0 that getInt returns when
     * the key is absent.
     */
    private int type;

    private ExtendAdapter adapter;
    /**
     * Owned by this fragment and handed to the adapter; it is cleared at the start of initExtends
     * so a rebuild never appends duplicate items.
     */
    private ArrayList<Extend> extendList = new ArrayList<>();

    /**
     * Read from the arguments and passed only to the VoIP member-selection presenter.
     */
    private long friendId;

    private PageGridView gridView;
    private MyPageIndicator pageIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // Bundle; a missing key yields 0 for either value.
        Bundle args = getArguments();
        type = args.getInt("type");
        friendId = args.getLong("friendId");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_extend, container, false);
        // initViews must run first because initExtends sets the adapter on gridView, which stays
        // null until it is looked up here.
        initViews(view);
        initExtends();
        return view;
    }

    private void initViews(View view) {
        gridView = (PageGridView) view.findViewById(R.id.grid_message_extend);
        pageIndicator = (MyPageIndicator) view.findViewById(R.id.indicator);
    }

    @Override
    public void showProgress(int msgid){
        // Each call builds a new dialog and replaces the inherited progressDialog reference. The
        // spinner is indeterminate and can't be dismissed by touch or back, so it stays until it
        // is dismissed in code.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(msgid));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void initExtends() {
        extendList.clear();
        // Item order here is the order shown in the grid. Types 1 and 2 offer the same core items
        // in different orders, and both add the voice and video call items only when
        // isLargeCacheEnabled returns true.
        if (type == 1) {
            extendList.add(new Extend(getString(R.string.camera), R.drawable.message_extend_camera));
            extendList.add(new Extend(getString(R.string.album), R.drawable.message_extend_album));
            extendList.add(new Extend(getString(R.string.video), R.drawable.message_extend_video));
            extendList.add(new Extend(getString(R.string.message_extend_destory), R.drawable.message_extend_destory));
            extendList.add(new Extend(getString(R.string.file), R.drawable.message_extend_file));
            if (appContext.isLargeCacheEnabled()) {
                extendList.add(new Extend(getString(R.string.voip), R.drawable.message_extend_voip_voice));
            }
            if (appContext.isLargeCacheEnabled()) {
                extendList.add(new Extend(getString(R.string.video_chat), R.drawable.message_extend_voip_video));
            }
            extendList.add(new Extend(getString(R.string.send_location), R.drawable.message_extend_send_location));
        } else if (type == 2) {
            extendList.add(new Extend(getString(R.string.camera), R.drawable.message_extend_camera));
            extendList.add(new Extend(getString(R.string.album), R.drawable.message_extend_album));
            extendList.add(new Extend(getString(R.string.video), R.drawable.message_extend_video));
            extendList.add(new Extend(getString(R.string.file), R.drawable.message_extend_file));
            extendList.add(new Extend(getString(R.string.message_extend_destory), R.drawable.message_extend_destory));
            extendList.add(new Extend(getString(R.string.send_location), R.drawable.message_extend_send_location));
            if (appContext.isLargeCacheEnabled()) {
                extendList.add(new Extend(getString(R.string.voip), R.drawable.message_extend_voip_voice));
                extendList.add(new Extend(getString(R.string.video_chat), R.drawable.message_extend_voip_video));
            }
        } else if (type == 3) {
            extendList.add(new Extend(getString(R.string.camera), R.drawable.message_extend_camera));
            extendList.add(new Extend(getString(R.string.album), R.drawable.message_extend_album));
            extendList.add(new Extend(getString(R.string.video), R.drawable.message_extend_video));
            extendList.add(new Extend(getString(R.string.file), R.drawable.message_extend_file));
        }else if(type == 5){
            extendList.add(new Extend(getString(R.string.camera), R.drawable.message_extend_camera));
            extendList.add(new Extend(getString(R.string.album), R.drawable.message_extend_album));
            extendList.add(new Extend(getString(R.string.video), R.drawable.message_extend_video));
            extendList.add(new Extend(getString(R.string.file), R.drawable.message_extend_file));
        }

        // A new adapter is created on every build, and clicks come back through onClick carrying
        // the tapped item's drawable id.
        adapter = new ExtendAdapter(getActivity(), extendList);
        gridView.setAdapter(adapter);
        adapter.setOnClickListener(this);
    }

    @Override
    public void onClick(int resId) {
        // The drawable id doubles as the action key, so two items sharing an icon would trigger
        // the same action. For example, tapping the album icon while shouldShowLock returns false
        // skips the picker and calls showCount with R.string.general_userInfolimit.
        switch (resId) {
            case R.drawable.message_extend_album:
                if (appContext.shouldShowLock()) {
                    openAlbum();
                } else {
                    showCount(R.string.general_userInfolimit);
                }
                break;
            case R.drawable.message_extend_camera:{
                if (appContext.shouldShowLock()) {
                    // 257: take a photo
                    openCamera(257);
                } else {
                    showCount(R.string.general_userInfolimit);
                }
                break;
            }
            case R.drawable.message_extend_destory:
                // Handed to the host activity via notifyActivity with the message_livetime_open id
                // and no payload; no flag or permission check applies.
                notifyActivity(R.id.message_livetime_open, null);
                break;
            case R.drawable.message_extend_file:
                openFileExplorer();
                break;
            case R.drawable.message_extend_send_location:
                if (appContext.shouldShowLock()) {
                    openLocation();
                } else {
                    showCount(R.string.general_userInfolimit);
                }
                break;
            case R.drawable.message_extend_video:
                if (appContext.shouldShowLock()) {
                    // 258: record a video
                    openCamera(258);
                } else {
                    showCount(R.string.general_userInfolimit);
                }
                break;
            case R.drawable.message_extend_voip_meeting:
                selectVoipMember(EnumType.MeetingType.AUDIO_VIDEO);
                break;
            case R.drawable.message_extend_voip_video:
                // In a type 1 fragment the call starts directly in the host activity; every other
                // type goes through member selection with the matching meeting type.
                if (type == 1) {
                    startVoipInDetail(true);
                } else {
                    selectVoipMember(EnumType.MeetingType.VIDEO);
                }
                break;
            case R.drawable.message_extend_voip_voice:
                if (type == 1) {
                    startVoipInDetail(false);
                } else {
                    selectVoipMember(EnumType.MeetingType.AUDIO);
                }
                break;
        }
    }

    private void startVoipInDetail(boolean isVideo) {
        // The null check skips the call once the fragment is detached. The cast assumes the host
        // is a MessageDetail and throws ClassCastException otherwise.
        if (getActivity() !=null){
            ((MessageDetail)getActivity()).startVoip(isVideo);
        }
    }

    private void selectVoipMember(EnumType.MeetingType type) {
        // Without the flag no screen opens and showCount receives R.string.vip_tips_burn. With it,
        // the presenter carries friendId and the chosen meeting type into the selection screen.
        if (appContext.isLargeCacheEnabled()){
            SelectGroupMemberListActivity.start(getActivity(),
                    getString(R.string.group_detail_select_group) ,
                    0,
                    2222,
                    new SelectGroupMemberListSendVoipPresenterImpl(friendId ,type)
            );
        }else {
            showCount(R.string.vip_tips_burn);
        }
    }

    private void openCamera(final int type) {

        // RxPermissions emits one boolean for the whole request, true only when all four
        // permissions are granted. Denying any one of them shows R.string.permission_tips instead
        // of opening the camera.
        new RxPermissions(getActivity())
            .request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK,Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                }
                @Override
                public void onError(Throwable e) {
                }
                @Override
                public void onNext(Object o) {
                    onPermissionResult((boolean) o);
                }
                public void onPermissionResult(boolean granted) {
                    if (granted) {
                        // The save folder sits under the current account's directory, for example
                        // internalRootDir followed by "abc/UpdateTemp/" for account abc. The type
                        // parameter shadows the field and holds the capture mode chosen in
                        // onClick.
                        String savePath = PathConfig.internalRootDir + AppContext.getInstance().getAccount()+"/UpdateTemp/";
                        CameraActivity.start(getActivity(), type, savePath);
                    } else {
                        showStatus(R.string.permission_tips);
                    }
                }
        });
    }

    private void openAlbum() {
        // Returns before RxPermissions is built, since it needs a live activity; nothing is shown
        // to the user in that case.
        if (getActivity() == null) {
            return;
        }
        new RxPermissions(getActivity())
                .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }
                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(Object o) {
                        onPermissionResult((boolean) o);
                    }
                    public void onPermissionResult(boolean granted) {
                        if (granted) {
                            ImageSelectActivity2.launchSingle(getActivity(), false, 9,true);
                        } else {
                            showStatus(R.string.permission_storage);
                        }
                    }
                });
    }

    private void openFileExplorer() {
        // The flag is checked before any permission prompt, so a user without it sees
        // R.string.vip_tips_file and is never asked for storage access.
        if (appContext.isLargeCacheEnabled()) {
            new RxPermissions(getActivity())
                    .request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(new Subscriber() {
                        @Override
                        public void onCompleted() {
                        }
                        @Override
                        public void onError(Throwable e) {
                        }
                        @Override
                        public void onNext(Object o) {
                            onPermissionResult((boolean) o);
                        }
                        public void onPermissionResult(boolean granted) {
                            if (granted) {
                                LocalFileExplorerActivity.start(getActivity());
                            } else {
                                showStatus(R.string.permission_storage);
                            }
                        }
                    });
        }else {
            showCount(R.string.vip_tips_file);
        }
    }

    private void openLocation() {
        // No runtime permission is requested here; the location screen opens as soon as the
        // shouldShowLock check in onClick passes.
        ShareLocationActivity.start(getActivity(), 3232);
    }


}
