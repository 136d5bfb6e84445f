/*
 * Signs a user in either offline, by comparing an MD5 hex of the typed password with a locally
 * stored value, or online through a chained RxJava pipeline. The online path creates an RSA key
 * pair, requests a server certificate, installs the resulting P12 client certificate in the OkGo
 * client, requests an encryption certificate and finally calls the login endpoint. A step that
 * does not return error code "0" passes its UserBean straight through to the end, so the view
 * shows that bean's error message. Fields filled along the chain are read later by saveLoginData,
 * so the chain must finish before saving. detachView cancels a running chain.
 */
package com.dortarex.mixin.app.user.presenter;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.message.BusinessService;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.model.UserModelImpl;
import com.dortarex.mixin.app.user.view.LoginView;
import com.dortarex.mixin.base.mvp.presenter.BaseMvpPresenter;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.service.ContractService;
import com.dortarex.mixin.utils.CertUtil;
import com.dortarex.mixin.utils.FileDecryptManager;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.utils.encdec.RSA;
import com.dortarex.mixin.voip.VoipUtil;

import java.io.ByteArrayInputStream;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LoginPresenterImpl extends BaseMvpPresenter<LoginView> implements LoginPresenter {

    private UserModelImpl userModel;

    /**
     * Generated anew on every fetchServerCert attempt; its public key is combined with the server
     * certificate to build certBytes.
     */
    private RSA.KeyPair keyPair;

    /**
     * P12 bytes built after a successful server-certificate request, installed in the HTTP client
     * at once and written to storage by saveLoginData under the user id.
     */
    private byte[] certBytes;

    /**
     * certificate, encCert and privateKey are set inside fetchEncCert and only read by
     * saveLoginData, which runs after the login response arrives.
     */
    private String certificate;

    private String encCert;

    private String privateKey;

    /**
     * account and password are captured by validateInput and used by the rest of the login flow,
     * including requestLogin, which reads the field rather than a parameter.
     */
    private String account;

    private String password;

    /**
     * Held only so detachView can cancel an in-flight online login.
     */
    private Subscription loginSubscription;


    /**
     * The HTTP client is initialised here and re-initialised in performLogin's error path, which
     * drops any client certificate set during a failed attempt.
     */
    public LoginPresenterImpl() {
        userModel = new UserModelImpl();
        //initialize the okgo http client
        OkGoUtils.initHttpClient(appContext);
    }

    /**
     * Checks account first, then password, and shows a status for the first empty one; both values
     * stay in fields even when it returns false.
     */
    public boolean validateInput() {

        LoginView view = getView();

        account = view.getAccount();

        if (TextUtils.isEmpty(account)) {
            view.showStatus(R.string.account_not_null_tips);
            return false;
        }

        password = view.getPassword();

        if (TextUtils.isEmpty(password)) {
            view.showStatus(R.string.password_not_null_tips);
            return false;
        }

        return true;
    }

    public void login() {

        LoginView view = getView();

        // validateInput returns true when both inputs are present, so a false result stops the
        // login before any progress is shown.
        boolean invalid = validateInput();

        if (!invalid) {
            return;
        }

        view.showProgress(R.string.login_loading);

        // eum (md5Digest) and eums (md5Hex) are two encodings of the same password; eums is what
        // the offline check compares and what saveLoginData stores.
        String eum = EncDecUtil.md5Digest(password);

        String eums = EncDecUtil.md5Hex(password);

        // When offline, tryOfflineLogin always handles the attempt itself and returns true, so the
        // network path runs only with a connection.
        if(tryOfflineLogin(eums, account, view))
            return;
        performLogin(eum, eums, "", view);
    }

    /**
     * eum1 here is the md5Hex value, and eum2 is not used; this method only subscribes to the
     * chain and turns its final UserBean into view updates on the main thread.
     */
    private void performLogin(String eum, String eum1, String eum2, LoginView view) {
        loginSubscription = fetchServerCert(account,eum, eum1)
                .map(user -> {
                    // Saving runs before observeOn, so it happens off the main thread and before
                    // handleUser reports success.
                    if (user.getErrorCode().equals("0")){
                        saveLoginData(user, eum1);
                    }
                    return user;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    // Any exception in the chain lands here; the certificates are reset and the
                    // client rebuilt so the next attempt starts without the partially installed
                    // client certificate.
                    @Override
                    public void onError(Throwable e) {
                        Logger.e(e.toString());
                        LogUtil.logDebug("dds_net","出现错误，" + e.toString());
                        view.hideProgress();
                        view.showToast(appContext.getString(R.string.app_error_socket_exception));
                        CertUtil.resetCerts(appContext);
                        OkGoUtils.initHttpClient(appContext);
                    }

                    @Override
                    public void onNext(Object obj) {
                        handleUser((UserBean) obj);
                    }

                    // Success also starts VoIP; any other error code shows the server's message,
                    // which may come from the certificate steps rather than the login call itself.
                    public void handleUser(UserBean user) {
                        view.hideProgress();
                        if (user.getErrorCode().equals("0")) {
                            LogUtil.logDebug("dds_net","登录码，" + user.getErrorCode());
                            VoipUtil.initVoip(appContext);
                            view.onLoginSuccess("");
                            // 登陆成功
                        } else {
                            view.showToast(user.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * Parameters are named differently from the caller: eum1 receives the md5Digest value and eums
     * the md5Hex value.
     */
    private Observable<UserBean> fetchServerCert(String account, String eum1, String eums) {
        return Observable.create((Observable.OnSubscribe<Object>)(subscriber) -> {
                    // The key pair and the p10 request are built on the io scheduler, because
                    // subscribeOn applies to this create block.
                    this.keyPair = EncDecUtil.getKeyPair();
                    String p10 = EncDecUtil.rsaCertEncryptBase64(keyPair, account, eums, appContext.getSessionKey());
                    LogUtil.logDebug("dds_net","p10:" + p10);
                    subscriber.onNext(p10);
        })
                .subscribeOn(Schedulers.io())
                .flatMap((Func1<Object, Observable<UserBean>>) p10 -> userModel.getSCert(account, (String) p10)
                        .flatMap(user -> {
                            LogUtil.logDebug("dds_net","getSCert:" + user.getErrorCode());
                            // 请求证书
                            if (user.getErrorCode().equals("0")) {

                                LogUtil.logError("dds_test",user.getErrorCode());
                                // 解析证书写入
                                certBytes = CertUtil.buildP12Cert(user.getScert(), keyPair.publicKey);

                                // certBytes combines the returned server certificate with this
                                // attempt's public key; handing it to OkGo makes the following
                                // certificate and login requests use it as the client certificate.
                                ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);

                                //update the okgo http client
                                OkGoUtils.setClientCert(appContext, bis);

                                // Moves on to the encryption certificate only after the client
                                // certificate is in place.
                                return fetchEncCert(eum1, eums, user.getScert());
                            } else if(user.getErrorCode().equals("1019")) {
                                // On code 1019 the whole step repeats, including a new key pair
                                // and p10, for as long as the server keeps answering 1019.
                                return fetchServerCert(account, eum1, eums);
                            }
                            // Any other code ends this stage and is carried unchanged to
                            // performLogin.
                            return Observable.just(user);
                        }));
    }

    /**
     * encCert is computed when this method is called, which is inside the server-certificate
     * flatMap, so it is ready before saveLoginData reads it.
     */
    private Observable<UserBean> fetchEncCert(String eum1, String eums, String scert) {
        this.encCert = EncDecUtil.aesEncryptBase64(eum1);

        LogUtil.logError("TAG_MY", "getEncCert");
        return userModel.getECert(encCert, 2, eums, scert)
                .flatMap(user -> {
                    // The request is first made with type 2; code 1017 triggers exactly one retry
                    // with type 1, and that second answer is used whatever its code.
                    if (user.getErrorCode().equals("1017")) {
                        return userModel.getECert(encCert, 1, eums, scert);
                    }
                    return Observable.just(user);

                }).flatMap(user -> {
                    // 请求加密证书
                    if (user.getErrorCode().equals("0")) {
                        // 登录
                        certificate = user.getEcert();
                        // Stored for saveLoginData, which writes certificate, encCert and
                        // privateKey into the saved user record.
                        privateKey = user.getPrivateKey();
                        // Only a "0" from the encryption-certificate step reaches the actual login
                        // call.
                        return requestLogin(account, eums, certificate);
                    }
                    return Observable.just(user);
                });
    }

    /**
     * The signature is the md5Digest of the certificate string passed in, and the session key is
     * sent as the mobi value.
     */
    public Observable<UserBean> requestLogin(String account, String eums, String encCert) {
        String signature = EncDecUtil.md5Digest(encCert);
        String screen = WindowUtils.getScreenSize();
        String mobi = appContext.getSessionKey();
        return userModel.login(appContext, account, eums, mobi, signature, screen, EnumType.LoginType.LOGIN.code);
    }

    /**
     * Runs only for a successful login and persists everything the chain gathered; it must follow
     * setUserId-dependent order because later calls read appContext.getUserId().
     */
    private void saveLoginData(UserBean bean, String eums) {
        PersonalService ps = PersonalService.getInstance(appContext);
        int login_pw_type = bean.getIdentity();

        bean.setPassword(eums);
        // The value returned for this user id is treated as the previously stored password; if one
        // exists and differs, local messages are re-encrypted with the new eums.
        String oldLocalPw = ps.getUserName(bean.getUserId());
        if (!TextUtils.isEmpty(oldLocalPw) && !eums.equals(oldLocalPw)) {
            MessageService.getInstance(appContext).reencryptLocalData(bean.getUserId(), eums);
        }
        // The certificate is kept in the tagline field and encCert in the ecert-private field of
        // the saved bean.
        bean.setTagline(certificate);
        bean.setEcertPrivate(encCert);
        bean.setPrivateKey(privateKey);
        ps.saveUser(bean);
        // 保存会员
        ps.insertUserDataRecord(bean.getUserId(), bean.getVip(), bean.getDeadline(), bean.getInvited());
        SPConfig.setNotifyCount(appContext, "group_notify_count", bean.getGroupCount());
        SPConfig.setNotifyCount(appContext, "friend_notify_count", bean.getNewFriendCount());
        // User id, account and display name (taken from the avatar value) are set before saving
        // the P12 file and refreshing user data, which both read the user id from appContext.
        appContext.setUserId(bean.getUserId());
        appContext.setAccount(bean.getUsername());
        appContext.setDisplayName(bean.getAvatar());
        CertUtil.saveP12Cert(appContext, certBytes, String.valueOf(appContext.getUserId()));
        // The password type comes from the bean's identity value, and the login state is marked as
        // logged in only after user and certificate data are stored.
        SPConfig.setLoginPasswordType(appContext, login_pw_type);
        SPConfig.setLoginState(appContext, EnumType.IsExit.LOGIN.code);
        //文件加密管理
        FileDecryptManager.getInstance(appContext).refreshKey();
        //添加小助手
        BusinessService.getInstance(appContext).addAssistantContact();
        // Local contacts, emoticon data and contact refresh are started after the user is saved so
        // they work against the new account.
        BusinessService.getInstance(appContext).addMyPcContact();
        FacesDataPageUtil.getInstance(appContext).initData();

        ContractService.startRefreshAll(appContext);

        PersonalService.getInstance(appContext).fillUserData(appContext.getUserId(), System.currentTimeMillis());
        appContext.syncLockState();
    }

    /**
     * Only acts without a network; the stored value for the account is compared with eums, and the
     * three outcomes are match, mismatch and no stored value.
     */
    private boolean tryOfflineLogin(String eums, String account, LoginView view) {
        PersonalService ps = PersonalService.getInstance(appContext);
        if (!NetworkHelper.isNetworkAvailable(appContext)) {
            String oldPassword = ps.findUserId(account);
            // On a match the view is told of success first, then session id is cleared, state
            // reset and the password type set to the base type; progress is not hidden on this
            // branch.
            if (!TextUtils.isEmpty(eums) && !TextUtils.isEmpty(oldPassword) && eums.equals(oldPassword)) {
                // 离线登陆
                view.onLoginSuccess("");
                SPConfig.setMixinSessionId(appContext, "");
                appContext.resetState();
                appContext.syncLockState();
                FacesDataPageUtil.getInstance(appContext).initData();
                SPConfig.setLoginPasswordType(appContext, EnumType.PasswordType.BASE_PASSWORD.code);
                SPConfig.setLoginState(appContext, EnumType.IsExit.LOGIN.code);
            } else if (!TextUtils.isEmpty(eums) && !TextUtils.isEmpty(oldPassword) && !eums.equals(oldPassword)) {
                // A stored value that differs from eums means the typed password is wrong.
                view.showToast(appContext.getString(R.string.password_wrong));
                view.hideProgress();
            } else {
                // No stored value for this account means offline login is impossible, so a
                // time-out message is shown.
                view.showStatus(R.string.app_error_http_time_out);
                view.hideProgress();
            }
            // Returns true for every offline outcome so login() never starts network calls in that
            // case.
            return true;
        }
        return false;
    }

    /**
     * Cancels an unfinished login chain so no results reach a detached view.
     */
    @Override
    public void detachView() {
        super.detachView();
        if (loginSubscription != null && !loginSubscription.isUnsubscribed()) {
            loginSubscription.unsubscribe();
        }
    }
}
