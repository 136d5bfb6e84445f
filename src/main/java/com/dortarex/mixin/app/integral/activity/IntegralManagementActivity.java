/*
 * Points hub that shows the user's current total and the credit rules page, and links to
 * transaction history, the exchange catalog, donating and serial key entry. The total comes from
 * PersonalService.syncIntegral. After the sync, showIntegral reads the stored IntegralInfo from
 * UserDataDB off the main thread, and both success and failure end in that read. A local broadcast
 * with action_integral_point reruns the load, and a donation result sets the total directly.
 * onCreate must bind views in refresh before hideEmpty creates the database helper and starts the
 * load.
 */
package com.dortarex.mixin.app.integral.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.IntegralInfo;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.dbhelper.UserDataDB;
import com.dortarex.mixin.lib.okgo.OkGo;
import com.dortarex.mixin.lib.okgo.request.GetRequest;
import com.dortarex.mixin.utils.ICallBack;
import com.dortarex.mixin.utils.ThreadPoolManager;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 *  积分管理
 *
 */
public class IntegralManagementActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for DonateIntegralActivity. onActivityResult accepts only results that carry
     * this code.
     */
    private final int requestCode = 1;
    private TextView integralView = null;
    private EditText accountInput = null;
    private LinearLayout inviteLayout;
    private TextView ruleView;
    //用户信息操作
    private UserDataDB userDataDb;
    /**
     * Last total shown, and the value passed to IntegralTransactionActivity. It stays 0 until the
     * first load or a donation result sets it.
     */
    private long integral;

    /**
     * Holds only the syncIntegral subscription. The database read and the invitation feedback
     * calls are not stored.
     */
    private Subscription subscription;
    //更新积分变化广播操作
    private LocalBroadcastManager broadcastManager;
    private LocalReceiver receiver;

    //启动
    public static void start(Context context) {
        Intent intent = new Intent(context, IntegralManagementActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integral_management);

        refresh();
        hideEmpty();
        loadRule();
        // Registered here and unregistered in onDestroy, so broadcast refreshes arrive only while
        // the activity exists.
        registerReceiver2();
    }

    private void registerReceiver2(){
        //注册广播,作用-- 更新积分
        broadcastManager = LocalBroadcastManager.getInstance(this);
        receiver = new LocalReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_integral_point");
        //注册本地广播监听器。
        broadcastManager.registerReceiver(receiver,intentFilter);
    }

    public void refresh() {
        setupToolbar(getString(R.string.integral_management_title));

        integralView = (TextView) this.findViewById(R.id.tv_integral);
        accountInput = (EditText) this.findViewById(R.id.et_account);
        inviteLayout = (LinearLayout) this.findViewById(R.id.ll_feedback_invitation);
        ruleView = (TextView) this.findViewById(R.id.integral_tv_rule);
        //积分交易
        this.findViewById(R.id.ll_integral_transaction).setOnClickListener(this);
        //积分兑换
        this.findViewById(R.id.ll_integral_exchange).setOnClickListener(this);
        //赠送积分
        this.findViewById(R.id.ll_donate_integral).setOnClickListener(this);
        //反馈邀请关系
        this.findViewById(R.id.btn_confirm).setOnClickListener(this);
        //重复输入序列号
        this.findViewById(R.id.integral_tv_serial).setOnClickListener(this);
    }

    public void hideEmpty() {
        // Skipped while finishing, since a broadcast can call this after the screen starts to
        // close.
        if (isFinishing()) {
            return;
        }
        // The helper must exist before fetchIntegral runs, because showIntegral reads from it.
        userDataDb = new UserDataDB(IntegralManagementActivity.this);
        fetchIntegral();
    }

    //获取当前可用积分
    public void fetchIntegral() {
        // The subscription is stored so onDestroy can cancel the sync. Either callback falls
        // through to showIntegral, so a failed sync still shows the locally stored value, and that
        // read is what dismisses the progress dialog.
        showProgress(R.string.dialog_loading);
        //同步积分
        subscription = PersonalService.getInstance(appContext).syncIntegral(new ICallBack() {
            @Override
            public void onSuccess() {
                showIntegral();
            }

            @Override
            public void onError(String msg) {
                showIntegral();
            }
        });
    }

    public void showIntegral() {
        // The database read runs on an io thread, and the result is delivered on the main thread,
        // where the views are updated.
        Observable<IntegralInfo> observable = Observable.create((Observable.OnSubscribe<IntegralInfo>) subscriber -> {
            subscriber.onNext(userDataDb.getIntegralInfo(appContext.getUserId()));
            subscriber.onCompleted();
        });
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<IntegralInfo>() {
                @Override
                public void onCompleted() {
                    hideProgress();
                }

                @Override
                public void onNext(IntegralInfo info) {
                    // The total is both displayed and kept in the integral field for later
                    // navigation.
                    integralView.setText(String.valueOf(info.getTotalCredits()));
                    integral = info.getTotalCredits();
                    //尚未使用邀请码时显示反馈邀请模块
                    if (info.getRank() == EnumType.InviteCode.UNUSE.code) {
                        // The invite block is only made visible here. It is hidden again after a
                        // successful invitation feedback.
                        inviteLayout.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    hideProgress();
                    Logger.e("error:" + e.toString());
                }
            });
    }

    public void loadRule(){
        final String url = Urls.getInstance().getCreditRuleUrl();
        // Fetches the rules page with a blocking call on a pool thread, parses it as HTML, and
        // posts the text to the main thread. On IOException the rule text is left as it was.
        ThreadPoolManager.execute(() -> {
            GetRequest getRequest = OkGo.get(url);
            try {
                String rules = getRequest.execute().body().string();
                final Spanned spanned;
                // From Android N the fromHtml overload with a flag is used in legacy mode. Older
                // versions only have the single-argument form.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    spanned = Html.fromHtml(rules, Html.FROM_HTML_MODE_LEGACY);
                }else {
                    spanned = Html.fromHtml(rules);
                }

                runOnUiThread(() -> ruleView.setText(spanned));
            } catch (IOException e) {
                e.printStackTrace();
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_integral_transaction:
                //积分交易
                IntegralTransactionActivity.start(IntegralManagementActivity.this, integral);
                break;
            case R.id.ll_integral_exchange:
                //积分兑换
                IntegralExchangeListActivity.start(IntegralManagementActivity.this);
                break;
            // The donation's new total comes back in onActivityResult under this request code.
            case R.id.ll_donate_integral:
                //赠送积分
                DonateIntegralActivity.start(this, requestCode);
                break;
            case R.id.btn_confirm:
                // The input is trimmed, so an account made only of spaces counts as empty.
                String account = accountInput.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    showToast(getString(R.string.account_is_required));
                    return;
                }
                showProgress(R.string.dialog_loading);
                UserModelImpl userModel = new UserModelImpl();
                userModel.feedbackInvitation(account)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Result>() {
                        @Override
                        public void onCompleted() {
                            hideProgress();
                        }

                        @Override
                        public void onNext(Result result) {
                            // Success is an error code of "0". Any other code shows the server's
                            // message.
                            if ("0".equals(result.getErrorCode())) {
                                //隐藏反馈邀请模块
                                inviteLayout.setVisibility(View.INVISIBLE);
                                //邀请成功后, 重新同步 "邀请码"信息
                                refreshPersonal();
                                showStatus(R.string.integral_management_bind_inviter_success);
                            } else {
                                showToast(result.getErrorMsg());
                            }
                        }

                        // onError hides the progress dialog itself, since onCompleted is not
                        // called after an error.
                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            showStatus(R.string.app_exception);
                            Logger.e(e.toString());
                        }
                    });
                break;
            case R.id.integral_tv_serial://重复输入序列号
                SerialKeyActivity.start(this);
                break;
            default:
                break;
        }
    }

    //邀请成功后, 重新同步 "邀请码"信息
    public void refreshPersonal(){
        // Resetting the invite code runs on a pool thread to keep it off the main thread.
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                PersonalService.getInstance(appContext).resetInviteCode(appContext.getUserId());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // Needs an OK result, this request code and an INTEGRAL extra. The default of -1 and any
        // negative value are ignored. For example, a result of 250 sets the field, the text and
        // the stored user value to 250.
        if (requestCode == this.requestCode && null != data && data.hasExtra("INTEGRAL")) {
            Long integral = data.getLongExtra("INTEGRAL", -1);
            if (integral < 0) {
                return;
            }

            this.integral = integral;
            integralView.setText(String.valueOf(this.integral));

            PersonalService.getInstance(appContext).setUserDataValue(appContext.getUserId(), this.integral);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver, and cancels the integral sync if it is still running.
        if (null != broadcastManager && null != receiver) {
            broadcastManager.unregisterReceiver(receiver);
        }

        if (null != subscription && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    //更新积分变化通知
    final class LocalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter only admits
            // action_integral_point. A match reloads the total through hideEmpty.
            if ("action_integral_point".equals(intent.getAction())){
                //刷新
                hideEmpty();
            }
        }
    }
}
