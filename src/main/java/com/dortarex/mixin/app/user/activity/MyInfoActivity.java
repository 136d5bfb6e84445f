/*
 * Shows and edits the user's profile. onCreate asks the presenter to load the user, and
 * showUserInfo stores the UserBean and IntegralInfo that later edits read, then fills the rows.
 * Rows open a nickname or email editor for a result, the QR code screen, or, once storage
 * permission is granted, an album picker. onActivityResult writes returned values into the stored
 * UserBean and refreshes the rows. Back or the toolbar returns RESULT_OK only when the nickname or
 * avatar changed.
 */
package com.dortarex.mixin.app.user.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.bean.IntegralInfo;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.presenter.InputNickNamePresenterImpl;
import com.dortarex.mixin.app.user.presenter.MyInfoPresenterImpl;
import com.dortarex.mixin.app.user.view.MyInfoView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.album.ImageSelectActivity2;
import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;

import java.util.ArrayList;

import rx.Subscriber;

public class MyInfoActivity extends BaseMvpActivity<MyInfoPresenterImpl, MyInfoView> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MyInfoView {

    private ImageView ivAvatar;
    private TextView tvNickName;
    private RelativeLayout rlNickName;
    private TextView tvAccount;
    private RelativeLayout rlQrCode;
    private TextView tvEmail;
    private RelativeLayout rlEmail;
    private TextView tvTel;
    private RelativeLayout rlTelVisible;
    private LinearLayout llTel;
    private ToggleButton tbTelVisible;

    /**
     * Null until showUserInfo runs; setEmail, showAvatar, the row clicks and onActivityResult read
     * these without null checks, so they depend on the load having finished.
     */
    private UserBean userBean;
    private IntegralInfo integralInfo;

    /**
     * Set by a nickname or avatar change; only then does the caller, which used request code 100,
     * receive RESULT_OK.
     */
    private boolean modified;
    /**
     * Request codes for the editors; they differ from 66, the code onActivityResult handles as the
     * picked image.
     */
    private final int REQUEST_EMAIL = 0x01;
    private final int REQUEST_NICK_NAME = 0x02;
    private final int REQUEST_TEL = 0x03;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);
        initViews();
        // The presenter is assigned directly before loadData, so loadUserInfo runs on a non-null
        // presenter during onCreate; the loader factory also builds a MyInfoPresenterImpl.
        initPresenter();
        loadData();
        bindListeners();
    }

    @Override
    public Loader<MyInfoPresenterImpl> onCreateLoader(int id, Bundle args) {
        return new PresenterLoader<>(this, new PresenterFactory() {
            @Override
            public Presenter createPresenter() {
                return newPresenter();
            }

            public MyInfoPresenterImpl newPresenter() {
                return new MyInfoPresenterImpl(MyInfoActivity.this);
            }
        });
    }

    /**
     * Started for a result with request code 100; the caller gets RESULT_OK only when modified is
     * true.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, MyInfoActivity.class);
        activity.startActivityForResult(intent, 100);
    }

    public void initViews() {
        setupToolbarFull(getString(R.string.my_info_tittle),-1,this,-1,-1,null);

        tbTelVisible = (ToggleButton) findViewById(R.id.tb_tel_visible);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
        tvTel = (TextView) findViewById(R.id.tv_tel);
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvAccount = (TextView) findViewById(R.id.tv_account);
        rlNickName = (RelativeLayout) findViewById(R.id.rl_nick_name);
        rlEmail = (RelativeLayout) findViewById(R.id.rl_email);
        rlQrCode = (RelativeLayout) findViewById(R.id.rl_qr_code);
        rlTelVisible = (RelativeLayout) findViewById(R.id.rl_tel_visible);
        llTel = (LinearLayout) findViewById(R.id.ll_tel);
    }

    private void initPresenter() {
        presenter = new MyInfoPresenterImpl(this);
    }

    public void loadData() {
        presenter.loadUserInfo();
    }

    private void bindListeners() {
        tbTelVisible.setOnCheckedChangeListener(this);
        ivAvatar.setOnClickListener(this);
        rlNickName.setOnClickListener(this);
        rlEmail.setOnClickListener(this);
        rlQrCode.setOnClickListener(this);
        rlTelVisible.setOnClickListener(this);
        llTel.setOnClickListener(this);
    }

    @Override
    public void showUserInfo(UserBean userBean, IntegralInfo integralInfo) {
        this.userBean = userBean;
        this.integralInfo = integralInfo;

        fillUserInfo(userBean, integralInfo);
    }

    /**
     * integralInfo must be set whenever the email is non-empty, because setEmail reads its bind
     * status. An empty mobile hides the phone-visibility row.
     */
    public void fillUserInfo(UserBean userBean, IntegralInfo integralInfo) {
        setNickName(userBean.getNickname());
        setAccount(userBean.getUsername());
        setEmail(userBean.getEmail());
        setTel(userBean.getMobile());
        showAvatar(userBean.getAvatar());
        if (TextUtils.isEmpty(userBean.getMobile())) {
            rlTelVisible.setVisibility(View.GONE);
        } else {
            setTel(userBean.getMobile());
        }

    }

    public void setNickName(String nickName) {
        tvNickName.setText(nickName);
    }

    public void setAccount(String account) {
        tvAccount.setText(account);
    }

    public void setTel(String tel) {
        // A null tel, or the literal text "null" in any letter case, shows as empty.
        if (tel == null || tel.equalsIgnoreCase("null")) {
            tvTel.setText("");
        } else {
            tvTel.setText(tel);
        }
    }

    @Override
    public void showTelVisible(int telVisible) {
        // The tag marks a programmatic change so the listener does not send an update
        tbTelVisible.setTag(telVisible);
        // Only the value 1 checks the toggle; 0 or any other value leaves it unchecked.
        tbTelVisible.setChecked(telVisible == 1);
        tbTelVisible.setTag(null);
    }

    public void setEmail(String email) {
        // No email shows the unbound text, an email whose bind status equals the UNBIND code shows
        // the not-verified text, and any other status shows the address itself.
        if (TextUtils.isEmpty(email)) {
            tvEmail.setText(R.string.my_info_email_unbounded);
        } else {
            if (integralInfo.getEmailBindStatus() == EnumType.EMAILBINDRSTATUS.UNBIND.code) {
                tvEmail.setText(R.string.my_info_not_verify_email_yet);
            } else {
                tvEmail.setText(email);
            }
        }
    }

    @Override
    public void showAvatar(String avatarUrl) {
        // The URL is written back into userBean so a later fillUserInfo shows the same avatar;
        // userBean must already be set.
        userBean.setAvatar(avatarUrl);
        ImageLoader.getInstance().loadAvatar(this, ivAvatar, avatarUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // -1 is treated as toolbar navigation and finishes with the same result rule as
            // onBackPressed.
            case -1:
                if (modified) {
                    setResult(RESULT_OK);
                }
                finish();
                break;
            case R.id.rl_nick_name:
                // The answer for REQUEST_NICK_NAME is read from the "RESULT_DATA" extra in
                // onActivityResult.
                InputActivity.start(this, REQUEST_NICK_NAME, userBean.getNickname(), getString(R.string.nick_name),
                        new InputNickNamePresenterImpl());
                break;
            case R.id.rl_email:
                if ("person".equalsIgnoreCase("bank")) {
                    return;
                }
                // Results return under REQUEST_EMAIL, with optional "email" and "bind_state"
                // extras.
                AlterEmailActivity.start(this, REQUEST_EMAIL, userBean.getEmail(), integralInfo.getEmailBindStatus());
                break;
            case R.id.rl_qr_code:
                QRCodeActivity.start(this);
                break;
            case R.id.iv_avatar:
                // The album picker opens only after storage permission is granted; on denial only
                // a message is shown.
                RxPermissions rxPermissions = new RxPermissions(this);

                rxPermissions.request(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                        .subscribe(new Subscriber<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onNext(Boolean granted) {
                                if (granted) {
                                    ImageSelectActivity2.launchVideo(MyInfoActivity.this, true);
                                } else {
                                    showStatus(R.string.permission_storage);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {

                            }
                        });
                break;
            default:
                break;
            case R.id.rl_tel_visible:
                // Tapping the row flips the toggle, which goes through onCheckedChanged like a
                // direct tap and therefore sends the update.
                tbTelVisible.setChecked(!tbTelVisible.isChecked());
                break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // User changes send 1 for checked and 0 for unchecked.
        if (buttonView.getTag() == null) {
            presenter.updateTelVisible((isChecked ? 1 : 0));
        }
        // The checked and unchecked states set two different input types on the phone number view,
        // whoever made the change, which changes how the number is displayed.
        int i = isChecked ? 129 : 144;
        tvTel.setInputType(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_EMAIL:
                    // Each extra is applied only when present, and then every row is refilled from
                    // the updated beans; an email change does not set modified.
                    if (data.hasExtra("email")) {
                        String email = data.getStringExtra("email");
                        userBean.setEmail(email);
                    }
                    if (data.hasExtra("bind_state")) {
                        int bindState = data.getExtras().getInt("bind_state");
                        integralInfo.setEmailBindStatus(bindState);
                    }

                    fillUserInfo(userBean, integralInfo);
                    break;

                case REQUEST_NICK_NAME:
                    // A missing intent or extra leaves the nickname unchanged; a new nickname
                    // updates both the bean and the row and sets modified.
                    if (data == null) {
                        return;
                    }
                    String nickName = data.getStringExtra("RESULT_DATA");
                    if (nickName == null) {
                        return;
                    }
                    userBean.setNickname(nickName);
                    setNickName(nickName);
                    modified = true;
                    break;
                case REQUEST_TEL:
                    if (data == null) {
                        return;
                    }
                    String tell = data.getStringExtra("RESULT_DATA");
                    if (tell == null) {
                        return;
                    }
                    // A new phone number updates the bean and the row but does not set modified,
                    // so on its own it does not give the caller RESULT_OK.
                    userBean.setMobile(tell);

                    setTel(tell);
                    break;
                default:
                    break;
                case 66:
                    // Avatar picked from the album
                    ArrayList<String> list = (ArrayList<String>) data.getSerializableExtra("outputList");
                    // Only the first path in the returned list is used; it is decoded for an
                    // immediate preview while the presenter uploads the same file.
                    String headPath = list.get(0);

                    Bitmap bitmap = BitmapFactory.decodeFile(headPath);
                    ivAvatar.setImageBitmap(bitmap);

                    presenter.uploadAvatar(headPath);
                    modified = true;
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the activity finishes itself after setting RESULT_OK
        // if the nickname or avatar changed.
        if (modified) {
            setResult(RESULT_OK);
        }
        finish();
    }
}
