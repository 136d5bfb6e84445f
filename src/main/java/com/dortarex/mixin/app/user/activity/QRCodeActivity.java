/*
 * Displays the user's QR code with their avatar and nickname. On an io thread, loadData fetches
 * the user from PersonalService by appContext's user id and runs QRCodeUtil.generateUserQrCode.
 * Back on the main thread, Glide loads the value returned by getSessionToken into the QR view.
 * Errors are only logged, so the views stay empty.
 */
package com.dortarex.mixin.app.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.QRCodeUtil;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class QRCodeActivity extends BaseActivity {

    private ImageView ivQrCode;
    private ImageView ivAvatar;
    private TextView tvNickName;
    private UserBean userBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        setupToolbar(getString(R.string.my_info_qr_code));
        initViews();
        loadData();
    }

    public static void start(Context context) {

        Intent intent = new Intent(context, QRCodeActivity.class);

        context.startActivity(intent);
    }

    public void initViews() {
        ivQrCode = (ImageView) findViewById(R.id.iv_qr_code);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvNickName = (TextView) findViewById(R.id.tv_nick_name);
    }

    public void loadData() {

        Observable.create(new Observable.OnSubscribe<UserBean>() {
            @Override
            public void call(Subscriber<? super UserBean> subscriber) {

                // The field is assigned on the io thread and read on the main thread; observeOn
                // delivers onNext only after this assignment and after generateUserQrCode has
                // returned.
                userBean = PersonalService.getInstance(appContext).getUser(appContext.getUserId());
                QRCodeUtil.generateUserQrCode(userBean, false);
                subscriber.onNext(userBean);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UserBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed lookup or generation is logged, and nothing is displayed.
                        Logger.d(e.toString());
                    }

                    @Override
                    public void onNext(UserBean userBean) {

                        // The emitted bean and the field are the same object here. The QR image
                        // source is the value that getSessionToken holds once generateUserQrCode
                        // has run.
                        Glide.with(appContext).load(QRCodeActivity.this.userBean.getSessionToken()).into(ivQrCode);

                        ImageLoader.getInstance().loadAvatar(QRCodeActivity.this, ivAvatar, QRCodeActivity.this.userBean.getAvatar());
                        tvNickName.setText(QRCodeActivity.this.userBean.getNickname());

                    }
                });

    }

}
