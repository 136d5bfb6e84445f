/*
 * Base activity for all screens: it restarts through the start screen when the process status is
 * unset, and listens for home and recent-apps presses to stop polling. On each resume it hides
 * marked views in disguise mode and sets or clears the request user id, starting the long
 * connection when logged in. It also offers a progress spinner, a reused toast, and a family of
 * AlertDialog helpers. Most of these helpers delegate to buildCallbackDialog or
 * showEditTextDialog, which replace the positive button's listener after show so each callback
 * controls dismissal. setupToolbarFull wires the layout's toolbar and optional action button.
 */
package com.dortarex.mixin.base;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.integral.activity.MyVipActivity;
import com.dortarex.mixin.app.main.AppStartActivity;
import com.dortarex.mixin.base.mvp.view.BaseMvpView;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.service.PollingUtils;
import com.dortarex.mixin.utils.IDialogBtnClickListener;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.IDialogCallbackWithoutDismiss;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

/**
 * 对所有Activity的生命周期管理、及加载动画 、Dialog提示等的基类
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseMvpView {

    /**
     * Only one spinner is kept; showProgress reuses nothing but replaces this reference when none
     * is showing.
     */
    protected ProgressDialog progressDialog;
    /**
     * Holds the most recent dialog from showEditTextDialog; its positive handler dismisses through
     * this field.
     */
    protected AlertDialog alertDialog;
    /**
     * A single Toast is created lazily and then only has its text replaced, so rapid messages
     * overwrite each other instead of queueing.
     */
    protected Toast toast = null;

    /**
     * Both are looked up in setupToolbarFull and stay null until it runs.
     */
    public TextView toolbarButton;
    public Toolbar toolbar;

    public AppContext appContext; // 全局
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
     * activity.
     */
    private HomeReceiver homeReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 状态未初始化（如被系统杀死后恢复）时重新走启动页
        if(AppStatusManager.getInstance().getStatus() == -1){
            // The start screen receives key_home_action=1, which the lifecycle callback reads to
            // force the lock; this activity still completes its own creation.
            launchAppStart();
        }

        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.white_dark);
        appContext = AppContext.getInstance();
        // appContext is assigned before registration, so the receiver can read it as soon as
        // broadcasts arrive.
        registerHomeReceiver();
    }

    private void launchAppStart() {
        Intent intent = new Intent(this, AppStartActivity.class);
        // NEW_TASK is set on the intent for this start.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_home_action", 1);
        startActivity(intent);
    }

    /**
     * 注册监听HOME键的广播
     */
    private void registerHomeReceiver() {
        homeReceiver = new HomeReceiver();
        // The system sends this broadcast when system dialogs should close, with a "reason" extra
        // naming what triggered it.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(homeReceiver, intentFilter);
    }

    /**
     * Inner class, so it reaches appContext and the enclosing activity for stopping polling.
     */
    class HomeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) return;

            String reason = intent.getStringExtra("reason");
            // Broadcasts without a reason are ignored rather than treated as a home press.
            if (reason == null) return;
            LogUtil.logDebug("dds_base", "reason " + reason);
            // Both capitalisations of the recent-apps reason are accepted, along with the home key
            // and full-screen gesture reasons.
            if (reason.equals("homekey") || reason.equals("fs_gesture")
                    || reason.equals("recentapps") || reason.equals("recentApps")) {
                // Logged in: polling stops and UIHelper is told; logged out: only the badge count
                // is reset to 0.
                if (SPConfig.isLoggedIn(appContext)) {
                    PollingUtils.stopPolling(BaseActivity.this);
                    UIHelper.onHomeKeyPressed(appContext);
                } else {  // 未登录
                    UIHelper.setBadgeCount(appContext, 0);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart fires only when an already created activity comes back from stopped, so
        // offline messages are synced on return, not on first launch.
        ContractService.startOfflineMessageSync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume so that views are hidden even if disguise mode was switched on while
        // this screen was in the background.
        hideHiddenViews();
        // The user id sent with requests follows login state on every resume: it is set and the
        // long connection started when logged in, and cleared otherwise.
        if (SPConfig.isLoggedIn(this)) {
            OkGoUtils.setUserId(appContext, String.valueOf(appContext.getUserId()));
            // 开启长轮询
            PollingUtils.startLongConnection(appContext);
        } else {
            OkGoUtils.clearUserId(appContext);
        }
    }

    /**
     * 隐藏页面中会留下用户痕迹的控件
     */
    public void hideHiddenViews() {
        int[] ids = getHiddenViewIds();
        // Views are hidden only when appContext.isDisguisePassword() is true; null or empty ids
        // hide nothing.
        if (appContext.isDisguisePassword() && ids != null && ids.length > 0) {
            int[] viewIds = getHiddenViewIds();
            for (int id : viewIds) {
                View view = findViewById(id);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers onDestroy running without a registered receiver; unregistering
        // before super keeps the context valid.
        if (homeReceiver != null) unregisterReceiver(homeReceiver);
        super.onDestroy();
    }

    /**
     * Subclasses override this to list view ids to hide in disguise mode; the default null hides
     * nothing.
     */
    public int[] getHiddenViewIds(){
        return null;
    }

    @Override
    public void showProgress(int msgId) {
        // While a spinner is already showing, a new request is ignored, so its message is not
        // updated.
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(msgId));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(true);
        // Back can cancel the spinner, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showCount(int errorMsgId) {
        showMessage(getString(errorMsgId));
    }

    @Override
    public void showMessage(String message) {
        // Confirm opens the VIP screen; cancel has no callback and only closes the dialog.
        IDialogCallBack dialogCallBack = new IDialogCallBack() {
            @Override
            public void onResult(Object object) {
                MyVipActivity.start(BaseActivity.this);
            }
        };
        showConfirmCancelDialog(this, null, message, dialogCallBack, null);
    }

    /**
     * Only a confirm label is passed; cancel and neutral labels are null, and showInput is false,
     * so no field is shown.
     */
    public void showDialog(final Context mContext, final String title, final String msg, final IDialogCallBack callBack) {
        final String btnConfirm = mContext.getString(R.string.confirm);
        buildCallbackDialog(mContext, title, msg, false, true, btnConfirm, null, null, callBack, null, null, null, null);
    }

    public void showConfirmCancelDialog(final Context mContext, final String title, final String msg, IDialogCallBack callBack, IDialogCallBack cancelCallBack) {
        final String btnConfirm = mContext.getString(R.string.confirm);
        final String btnCancel = mContext.getString(R.string.cancel);
        buildCallbackDialog(mContext, title, msg, false, false, btnConfirm, btnCancel, null, callBack, null, cancelCallBack, null, null);
    }

    public void showDetailsDialog(final Context mContext, final String title, final String msg, final String details, IDialogCallBack callBack, IDialogCallBack cancelCallBack) {
        final String btnConfirm = mContext.getString(R.string.View_details);
        final String btnCancel = mContext.getString(R.string.cancel);
        // The confirm button is labelled View_details and calls callBack; cancel calls
        // cancelCallBack.
        buildCallbackDialog(mContext, title, msg, false, false, btnConfirm, btnCancel, null, callBack, null, cancelCallBack, null, null);
    }

    public void showDialogWithDismiss(final Context mContext, final String title, final String msg, IDialogCallBack confirmCallback, IDialogCallBack cancelCallback, DialogInterface.OnDismissListener onDismissListener) {
        final String btnConfirm = mContext.getString(R.string.confirm);
        final String btnCancel = mContext.getString(R.string.cancel);
        final String btnNeutral = null;
        // Same buttons as showConfirmCancelDialog, plus a listener that runs however the dialog
        // closes.
        buildCallbackDialog(mContext, title, msg, false, true, btnConfirm, btnCancel, btnNeutral, confirmCallback, null, cancelCallback, null, onDismissListener);
    }

    /**
     * 可带输入框的dialog
     *
     * @param context            上下文环境
     * @param title              标题
     * @param msgText            提示内容
     * @param showInput          是否显示输入框
     * @param isInputPWD         是否按密码输入
     * @param okCallBack         确定回调
     * @param onDismissListener  消失回调
     */
    public void showFullDialog(Context context, String title, String msgText, boolean showInput, boolean isInputPWD, IDialogCallBack okCallBack, IDialogCallbackWithoutDismiss dialogCallbackWithoutDismiss, IDialogCallBack cancelCallBack, DialogInterface.OnDismissListener onDismissListener) {
        String confirmText = context.getString(R.string.confirm);
        String cancelText = context.getString(R.string.cancel);
        // The confirm button goes to okCallBack when it is non-null; otherwise it goes to
        // dialogCallbackWithoutDismiss, which receives the dialog and must dismiss it itself.
        buildCallbackDialog(context, title, msgText, showInput, isInputPWD, confirmText, cancelText, null, okCallBack, dialogCallbackWithoutDismiss, cancelCallBack, null, onDismissListener);
    }

    public void showThreeButtonDialog(final Context context, String title,String msgText,String neutralBtnText, IDialogCallBack okCallBack,IDialogCallBack okCallBack2,IDialogCallBack okCallBack3) {
        final String btnConfirm = context.getString(R.string.confirm);
        final String btnCancel = context.getString(R.string.cancel);
        // Callbacks map in order to the positive (confirm), negative (cancel) and neutral
        // (neutralBtnText) buttons.
        showCallbackDialog(context, title, msgText, false, btnConfirm, btnCancel, neutralBtnText, okCallBack, okCallBack2, okCallBack3, null);
    }

    public void showCallbackDialog(Context context, String title, String msgText, boolean showInput, String positiveText, String negativeText, String neutralText, IDialogCallBack positiveCallBack, IDialogCallBack negativeCallBack, IDialogCallBack neutralCallBack, DialogInterface.OnDismissListener onDismissListener) {
        // isInputPWD is fixed to true, so the input keeps whatever input type the layout declares.
        buildCallbackDialog(context, title, msgText, showInput, true, positiveText, negativeText, neutralText, positiveCallBack, null, negativeCallBack, neutralCallBack, onDismissListener);
    }

    /**
     * 需要用到返回值的 dialog统一方法
     * @param context          上下文
     * @param title            标题
     * @param msgText          内容
     * @param showInput        是否显示输入框
     * @param isInputPWD       是否按密码输入
     * @param positiveText     positive文字内容
     * @param negativeText     negative文字内容
     * @param neutralText      neutral文字内容
     * @param positiveCallBack positive回调
     * @param negativeCallBack negative回调
     * @param neutralCallBack  neutral回调
     * @param onDismissListener dismiss监听
     */
    public void buildCallbackDialog(final Context context, final String title, final String msgText, boolean showInput, final boolean isInputPWD, String positiveText, String negativeText, String neutralText, final IDialogCallBack positiveCallBack, final IDialogCallbackWithoutDismiss dialogCallbackDismiss, final IDialogCallBack negativeCallBack, final IDialogCallBack neutralCallBack, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated even when showInput is false, so the positive handler can still
        // read the field's text.
        final View layout = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText text = layout.findViewById(R.id.etDialogInput);
        // For non-password input the field becomes plain text; when isInputPWD is true, the type
        // from dialog_edittext is kept.
        if (!isInputPWD) {
            text.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        // The positive listener is null here because the real one is attached in onShow, where it
        // can decide whether to dismiss.
        builder.setTitle(title)
                .setMessage(msgText)
                .setCancelable(false)
                .setPositiveButton(positiveText, null)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (negativeCallBack != null) {
                            negativeCallBack.onResult(null);
                        }
                    }
                })
                .setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (neutralCallBack != null) {
                            neutralCallBack.onResult(null);
                        }
                    }
                })
                .setOnDismissListener(onDismissListener);

        // Without showInput, the field is never attached, yet the text read on confirm still comes
        // from it.
        if (showInput) {
            builder.setView(layout);
        }

        final AlertDialog dialog = builder.create();
        // Buttons exist only once the dialog is shown; replacing the positive button's listener
        // there bypasses AlertDialog's automatic dismiss on click.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button == null) return;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String data = null;
                        if (text != null) {
                            data = text.getText().toString();
                        }
                        // Priority: positiveCallBack gets the text and the dialog closes.
                        // Otherwise, dialogCallbackDismiss gets the text and the dialog and keeps
                        // it open. With neither, the dialog simply closes.
                        if (positiveCallBack != null) {
                            positiveCallBack.onResult(data);
                        } else if (dialogCallbackDismiss != null) {
                            dialogCallbackDismiss.onResultWithDialog(data, dialog);
                            return;
                        }
                        // Dialog 消失
                        dialog.dismiss();
                    }
                });

            }
        });
        dialog.show();
    }

    public void showButtonDialog(Context context, String msgText, String defaultText, IDialogBtnClickListener btnClickListener) {
        // defaultText becomes the hint, not prefilled text; the dialog has no title and closes
        // after confirm.
        showEditTextDialog(context, null, msgText, defaultText, false, context.getString(R.string.confirm), context.getString(R.string.cancel), btnClickListener, true, null);
    }

    /**
     * 弹出输入框的dialog
     *
     * @param context            上下文环境
     * @param msgText            提示内容
     * @param keepInputType      是否保留密码输入类型
     * @param dialogBtnClickListener          按钮回调
     * @param isDismissOnClick   是否点击按钮后消失
     * @param onDismissListener  消失回调
     */
    public void showInputDialog(Context context, String msgText, boolean keepInputType, IDialogBtnClickListener dialogBtnClickListener, boolean isDismissOnClick, DialogInterface.OnDismissListener onDismissListener) {
        // Empty hint and no title; the caller chooses whether confirm closes the dialog.
        showEditTextDialog(context, null, msgText, "", keepInputType, context.getString(R.string.confirm), context.getString(R.string.cancel), dialogBtnClickListener, isDismissOnClick, onDismissListener);
    }

    public void showEditTextDialog(final Context context, final String title, final String msgText, String defaultText, boolean keepInputType, String positiveBtnText, String negativeBtnText, final IDialogBtnClickListener dialogBtnClickListener, final boolean isDismissOnClick, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.dialog_edittext, null);
        final EditText text = layout.findViewById(R.id.etDialogInput);
        // The hint is shown only while the field is empty and is never returned as input.
        text.setHint(defaultText);
        if (!keepInputType) {
            text.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        builder.setTitle(title)
                .setMessage(msgText)
                .setCancelable(false)
                .setPositiveButton(positiveBtnText, null)
                .setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports BUTTON_NEGATIVE with null data, and the dialog closes
                            // through the builder's default handling.
                            dialogBtnClickListener.onClick(dialog, which, null);
                    }
                })
                .setOnDismissListener(onDismissListener);
        builder.setView(layout);
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button button = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                if (button == null) return;
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Input is trimmed here, unlike in buildCallbackDialog, so "  ab " arrives
                        // as "ab".
                        String data = text.getText().toString().trim();
                        if (dialogBtnClickListener != null) {
                            dialogBtnClickListener.onClick(dialogInterface, AlertDialog.BUTTON_POSITIVE, data);
                        }
                        // When isDismissOnClick is false, the listener must dismiss via the
                        // DialogInterface it receives, for example after validating the input.
                        if (isDismissOnClick) {
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        alertDialog.show();
    }

    @Override
    public void showStatus(int errorMsgId) {
        // The toast is created from the application context, so the reused instance outlives this
        // activity's window.
        if (toast == null) {
            toast = Toast.makeText(appContext, getString(errorMsgId), Toast.LENGTH_SHORT);
        } else {
            toast.setText(getString(errorMsgId));
        }
        toast.show();
    }

    @Override
    public void showToast(String errorMsg) {
        if (toast == null) {
            toast = Toast.makeText(appContext, errorMsg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(errorMsg);
        }
        toast.show();
    }

    public void setupToolbar(String title) {
        // -1 means no navigation icon, background or button text; with a null listener, back
        // finishes the activity.
        setupToolbarFull(title, -1, null, -1, -1, null);
    }
    public void setupToolbarWithListener(String title,View.OnClickListener listener) {
        setupToolbarFull(title, -1, null, -1, -1, listener);
    }
    public void setupToolbarFull(String title, int navigationIcon, View.OnClickListener navigationOnClickListener, int btnBg, int btnText, View.OnClickListener onClickListener) {
        toolbar = this.findViewById(R.id.toolbar);
        toolbarButton = findViewById(R.id.btn_toolbar);
        // Screens whose layout has no R.id.toolbar get nothing set up, not even the title.
        if (toolbar == null) return;
        setSupportActionBar(toolbar);
        // Resource ids must be positive; any value of 0 or below keeps the toolbar's current icon.
        if (navigationIcon > 0) toolbar.setNavigationIcon(navigationIcon);

        // Without a listener, the navigation icon just finishes this activity.
        if (navigationOnClickListener == null) {
            navigationOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
        }
        toolbar.setNavigationOnClickListener(navigationOnClickListener);

        // The button is made visible only when a background, text or listener is given; otherwise
        // its layout visibility stays as declared.
        if (btnBg > 0 || btnText > 0 || onClickListener != null) {
            toolbarButton.setVisibility(View.VISIBLE);
        }
        // A background clears the text, but the text step runs afterwards, so with both given,
        // btnText still ends up shown on the background.
        if (btnBg > 0) {
            toolbarButton.setBackgroundResource(btnBg);
            toolbarButton.setText("");
        }
        if (btnText > 0) {
            toolbarButton.setText(btnText);
        }
        if(onClickListener != null){
            toolbarButton.setOnClickListener(onClickListener);
        }
        // A null title keeps whatever title the activity already has.
        if (title != null) setTitle(title);
    }
}
