/*
 * Shows one contact's profile page and the actions on it: chat, voice call, dialling the mobile
 * number, editing the remark name, deleting the contact and toggling a per-contact password-type
 * switch. onCreate binds the views, reads the launch extras, hooks up the listeners and asks
 * FriendDetailPresenterImpl to load the user. The presenter answers through the FriendDetailView
 * callbacks showUser, showFriendStatus and hideEmpty. The ids -2 and -3 mark two built-in entries
 * that get bundled avatars and lose the remark and delete rows. The switch's tag is shared state:
 * while it is non-null, onCheckedChanged sends nothing, so code can set the switch without sending
 * a request.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.bean.Chat;
import com.dortarex.mixin.app.message.presenter.FriendDetailPresenterImpl;
import com.dortarex.mixin.app.message.view.FriendDetailView;
import com.dortarex.mixin.app.user.activity.InputActivity;
import com.dortarex.mixin.app.user.bean.UserBean;
import com.dortarex.mixin.app.user.presenter.InputMarkPresenterImpl;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.utils.GenerateRandomUtils;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.NetworkHelper;
import com.dortarex.mixin.utils.UIHelper;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.utils.slideback.SwipeHelper;
import com.dortarex.mixin.voip.VoipUtil;

import java.util.Queue;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FriendDetailActivity extends BaseMvpActivity<FriendDetailPresenterImpl, FriendDetailView> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FriendDetailView {
    /**
     * Id of the contact shown. readIntentExtras sets isSecretary for -2 and isMyPc for -3, and the
     * id stays 0 when the extra is absent.
     */
    long friendId;
    /**
     * Passed to deleteFriend and switchPasswordType. It is 0 unless the caller used
     * startDetailForResult.
     */
    long contactId;

    private ImageView avatarView;
    private TextView firstNameView;
    private TextView secondNameView;
    private TextView thirdNameView;
    private ImageView callView;
    private Button chatButton;
    private Button voipButton;
    private RelativeLayout markContactLayout;
    private RelativeLayout deleteLayout;
    private RelativeLayout myPcIntroLayout;
    private TextView phoneView;
    private SwitchCompat visibilitySwitch;
    private RelativeLayout visitorVisibleLayout;
    private RelativeLayout mobileLayout;
    private RelativeLayout assistantIntroLayout;
    private UserBean user;
    /**
     * Mobile number after showUser has decrypted it. The call icon dials this value, so it stays
     * null until a user has been shown.
     */
    private String phone = null;

    private boolean isSecretary;//是否是小秘书
    private boolean isMyPc;//是否是我的电脑
    /**
     * Request code for the remark editor; onActivityResult only handles results that carry it.
     */
    private final int inputRequestCode = 1;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an Activity, such as a
     * service or the application.
     */
    public static void startDetail(Context context, long friendId) {
        Intent intent = new Intent(context, FriendDetailActivity.class);
        intent.putExtra("friendId", friendId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The result comes back to the caller under request code 2005. identity is stored under the
     * key "identify", which is the key readIntentExtras reads.
     */
    public static void startDetailForResult(Activity activity, long friendId, int identity, long constactId) {
        Intent intent = new Intent(activity, FriendDetailActivity.class);
        intent.putExtra("friendId", friendId);
        intent.putExtra("identify", identity);
        intent.putExtra("contactId", constactId);
        activity.startActivityForResult(intent, 2005);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order matters: the views must exist before readIntentExtras sets the switch, and
        // friendId must be read before refresh loads that user.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_detail);
        initViews();
        readIntentExtras();
        bindClickListeners();
        refresh();
    }

    @NonNull
    @Override
    public Loader<FriendDetailPresenterImpl> onCreateLoader(int id, Bundle bundle) {
        return new PresenterLoader<>(this, new PresenterFactory() {
            @Override
            public FriendDetailPresenterImpl createPresenter() {
                return new FriendDetailPresenterImpl(FriendDetailActivity.this);
            }
        });
    }

    private void initViews() {
        setupToolbarFull(getString(R.string.friend_detail_title), -1, null, -1, -1, null);
        avatarView = (ImageView) findViewById(R.id.iv_friend_account_pic);
        firstNameView = (TextView) findViewById(R.id.tv_first_name);
        secondNameView = (TextView) findViewById(R.id.tv_second_name);
        thirdNameView = (TextView) findViewById(R.id.tv_third_name);
        mobileLayout = (RelativeLayout) findViewById(R.id.rl_friend_detail_mobile);
        callView = (ImageView) findViewById(R.id.iv_friend_call);
        phoneView = (TextView) findViewById(R.id.tv_friend_phone);
        visibilitySwitch = (SwitchCompat) findViewById(R.id.sc_visitor_invisible);
        chatButton = (Button) findViewById(R.id.btn_friend_chat);
        voipButton = (Button) findViewById(R.id.btn_friend_voip);
        markContactLayout = (RelativeLayout) findViewById(R.id.rl_mark_contact);
        deleteLayout = (RelativeLayout) findViewById(R.id.rl_friend_delete);
        assistantIntroLayout = (RelativeLayout) findViewById(R.id.rl_assistant_introduce);
        myPcIntroLayout = (RelativeLayout) findViewById(R.id.rl_my_pc_introduce);
        visitorVisibleLayout = (RelativeLayout) findViewById(R.id.rl_set_visitor_visible);
        if ("person".equals("bank")) {
            markContactLayout.setVisibility(View.GONE);
        }
    }

    private void readIntentExtras() {
        // The presenter is built here so that refresh, which runs right after, has one to call.
        presenter = new FriendDetailPresenterImpl(this);
        Intent intent = getIntent();
        if (intent.hasExtra("friendId")) {
            friendId = intent.getLongExtra("friendId", 0);
        }
        if (intent.hasExtra("identify")) {
            // Defaults to BASE_PASSWORD, which leaves the switch checked; any other code leaves it
            // unchecked.
            int identify = intent.getIntExtra("identify", EnumType.PasswordType.BASE_PASSWORD.code);
            // A non-null tag makes onCheckedChanged return early. The tag is then set to false,
            // not null, so the switch stays muted until showFriendStatus clears it.
            visibilitySwitch.setTag(identify);
            visibilitySwitch.setChecked((EnumType.PasswordType.BASE_PASSWORD.code == identify) ? true : false);
            visibilitySwitch.setTag(false);
        }
        if (intent.hasExtra("contactId")) {
            contactId = intent.getLongExtra("contactId", 0);
        }
        // These two ids are the built-in entries that showUser and onClick treat specially.
        if (friendId == -2L) {
            isSecretary = true;
        }
        if (friendId == -3L) {
            isMyPc = true;
        }
    }

    public void refresh() {
        presenter.loadUser(appContext.getUserId(), friendId);
        // The second argument is false for the two built-in entries and true for every other
        // contact.
        presenter.blockFriend(friendId, isSecretary || isMyPc ? false : true);
    }

    private void bindClickListeners() {
        avatarView.setOnClickListener(this);
        callView.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        markContactLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        visibilitySwitch.setOnCheckedChangeListener(this);
        voipButton.setOnClickListener(this);
    }

    @Override
    public void showUser(UserBean user) {
        this.user = user;
        // Built-in entries use bundled images. Other contacts load the signature value as a
        // thumbnail before the avatar URL.
        if (friendId == -2) {
            ImageLoader.getInstance().loadRoundedResource(FriendDetailActivity.this, avatarView, R.drawable.app_avatar_small_secretary);
        } else if (friendId == -3) {
            ImageLoader.getInstance().loadRoundedResource(FriendDetailActivity.this, avatarView, R.drawable.icon_my_pc);
        } else {
            String thumbnail = user.getSignature();
            String url = user.getAvatar();
            ImageLoader.getInstance().loadWithThumbnail(FriendDetailActivity.this, avatarView, thumbnail, url);
        }
        // Fills up to three name lines. Each TextView takes the next name only if one remains, so
        // with two names the third line is blank.
        Queue<String> queue = user.getDisplayNames(this, true);
        firstNameView.setText(queue.peek() == null ? "" : queue.poll());
        secondNameView.setText(queue.peek() == null ? "" : queue.poll());
        thirdNameView.setText(queue.peek() == null ? "" : queue.poll());
        // Built-in entries can't be renamed or deleted. Their second name line is hidden and an
        // introduction row is shown instead.
        if (friendId == -2) {
            markContactLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            secondNameView.setVisibility(View.GONE);
            assistantIntroLayout.setVisibility(View.VISIBLE);
        }
        if (friendId == -3) {
            markContactLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            secondNameView.setVisibility(View.GONE);
            myPcIntroLayout.setVisibility(View.VISIBLE);
        }
        // An empty mobile hides the row. Otherwise the text shown is the value returned by
        // aesDecryptDefault, and that value is also written back to user.
        phone = user.getMobile();
        if (TextUtils.isEmpty(phone)) {
            mobileLayout.setVisibility(View.GONE);
        } else {
            // the page is shown twice (stored, then fetched): a number fetched shows the row hidden before
            mobileLayout.setVisibility(View.VISIBLE);
            try {
                // If decryption throws, phone keeps the stored value. That text is then displayed
                // and dialled, and the user bean is not updated.
                phone = EncDecUtil.aesDecryptDefault(phone, "YOUR_32_CHAR_ENCRYPTION_KEY_HERE");
                // A value that decrypts to empty hides the row again, though the label below is
                // still set.
                if (TextUtils.isEmpty(phone)) {
                    mobileLayout.setVisibility(View.GONE);
                }
                user.setMobile(phone);
            } catch (Exception e) {

            }
            phoneView.setText(getString(R.string.tel_label_colon, phone));
        }
        // The switch follows the stored contact flag; showFriendStatus keeps this from sending a switch
        // request.
        showFriendStatus(user.getIdentity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_friend_chat:
                if (user == null) return;
                // Opens the chat keyed by both user ids, with a single space as the name when the
                // first name line is blank. The page then finishes, so going back doesn't return
                // here.
                String chatKey = Chat.buildKey(appContext.getUserId(), friendId);
                String chatName = TextUtils.isEmpty(firstNameView.getText().toString().trim()) ? " " : firstNameView.getText().toString().trim();
                MessageDetail.openChatNamed(this, friendId, chatKey, chatName, EnumType.EntryMessageType.FROM_NOTIFICATION.code);
                finish();
                break;
            case R.id.btn_friend_voip:
                callVoip(false);
                break;
            case R.id.iv_friend_account_pic:
                // Built-in entries enlarge their bundled image. Other contacts need a loaded user
                // for the avatar URL.
                if (friendId == -2) {
                    ShowBigImageActivity.startWithRes(this, v, R.drawable.app_avatar_small_secretary);
                } else if (friendId == -3) {
                    ShowBigImageActivity.startWithRes(this, v, R.drawable.icon_my_pc);
                } else {
                    if (user == null) return;
                    ShowBigImageActivity.startWithUrl(this, v, user.getAvatar());
                }
                break;
            case R.id.iv_friend_call:
                UIHelper.callPhone(FriendDetailActivity.this, phone);
                break;
            case R.id.rl_friend_delete:
                confirmDelete();
                break;
            case R.id.rl_mark_contact:
                if (user == null) return;
                // The editor starts with the current remark, or with the nickname when there is
                // none. It receives an InputMarkPresenterImpl for this contact, which handles the
                // entered text.
                InputActivity.startForResult(this, inputRequestCode,
                        TextUtils.isEmpty(user.getRemark()) ? user.getNickname() : user.getRemark(),
                        getString(R.string.input_title_mark_name),
                        new InputMarkPresenterImpl(user.getContactId(),
                                friendId,
                                true));
                // A contact id of zero or less is only logged; the editor has already been opened
                // by then.
                if (user.getContactId() <= 0) {
                    LogUtil.logError("dds", user.toString(), "contact_local");
                }
                break;
        }
    }

    //删除好友
    private void confirmDelete() {
        if (user == null) return;
        // false requests the short name list. Its first entry fills the confirmation text.
        Queue<String> queue = user.getDisplayNames(this, false);
        showConfirmCancelDialog(FriendDetailActivity.this, getString(R.string.dialog_title),
                getString(R.string.friend_detail_delete_tips, queue.poll()),
                new IDialogCallBack() {
                    @Override
                    public void onResult(Object data) {
                        // Runs only after the user confirms. It uses contactId from the launch
                        // extras, not the one on the user bean.
                        presenter.deleteFriend(contactId, friendId);
                    }
                }, null);
    }

    @Override
    public void hideEmpty() {
        // Part of the view contract; here it simply closes the page.
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Skipped while the tag is set (see readIntentExtras and showFriendStatus). Checked sends
        // BASE_PASSWORD, unchecked sends DISGUISE_PASSWORD, along with both built-in flags.
        if (buttonView.getTag() != null) return;
        presenter.switchPasswordType((isChecked ? EnumType.PasswordType.BASE_PASSWORD : EnumType.PasswordType.DISGUISE_PASSWORD).code, friendId, isSecretary, isMyPc, contactId);
    }

    @Override
    public void showFriendStatus(int level) {
        // The tag is set first so that setChecked below reaches onCheckedChanged but returns
        // early. Clearing it last lets the user's own toggles send requests again.
        visibilitySwitch.setTag(getClass().getSimpleName());
        visibilitySwitch.setVisibility(View.INVISIBLE);
        visibilitySwitch.setChecked((EnumType.PasswordType.BASE_PASSWORD.code == level) ? true : false);
        visibilitySwitch.setVisibility(View.VISIBLE);
        visibilitySwitch.setTag(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so a cancelled editor leaves the page as it was.
        if (resultCode != Activity.RESULT_OK) return;
        if (inputRequestCode == requestCode && data.hasExtra("RESULT_DATA")) {
            String mark = data.getStringExtra("RESULT_DATA");
            if (mark != null) {
                // The new remark is applied locally and the page is redrawn through showUser. The
                // contact list is then told to refresh.
                user.setRemark(mark);
                showUser(user);
                UIHelper.refreshContactList(appContext);
            }
        }
    }

    @Override
    public int[] getHiddenViewIds() {
        return new int[]{R.id.rl_set_visitor_visible};
    }

    @Override
    public void showProgress(int showedTextResId) {
        super.showProgress(showedTextResId);
        // While a request runs, the progress dialog can't be dismissed with back or an outside
        // touch.
        progressDialog.setCancelable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // SwipeHelper sees every touch first. When it consumes one, the views never receive it.
        if (SwipeHelper.getInstance().onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sends a fresh session key to the server before placing a call, and starts the call only once
     * the server accepts it.
     */
    public void callVoip(final boolean isVideo) {
        // Without a network it shows the same message as a failed request and sends nothing.
        if (!NetworkHelper.isNetworkAvailable(FriendDetailActivity.this)) {
            showStatus(R.string.app_error_http_time_out);
        } else {
            showProgress(R.string.voip);
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    try {

                        // A 40-character random key, RSA-encrypted with the key text
                        // MessageService returns for this pair of users.
                        String randomKey = GenerateRandomUtils.generateRandomString(40);

                        String friendPublicKey = MessageService.getInstance(AppContext.getInstance()).getBusinessText(AppContext.getInstance().getUserId(), friendId);
                        String encryKey = EncDecUtil.rsaEncrypt(randomKey, friendPublicKey);
                        String url = Urls.getInstance().getSendMasterKeyUrl();
                        HttpParams params = new HttpParams();
                        params.put("toID", friendId);
                        params.put("key", encryKey);
                        // This is a blocking POST. It runs on the io scheduler set below, not on
                        // the main thread.
                        String s = OkGoUtils.postRequestSync(url, params);
                        JSONObject jsonObject = new JSONObject(s);
                        String errCode = jsonObject.getString("errCode");
                        // errCode "0" emits the plain key. Any other code, a JSON parse failure or
                        // a network error goes to onError.
                        if (errCode.equals("0")) {
                            subscriber.onNext(randomKey);
                        } else {
                            subscriber.onError(new IllegalStateException("errCode " + errCode));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
                        @Override
                        public void onError(Throwable e) {
                            // Every failure hides the progress dialog and shows the timeout
                            // message, whatever the cause.
                            hideProgress();
                            showStatus(R.string.app_error_http_time_out);
                        }

                        @Override
                        public void onNext(Object object) {
                            onKeyReady((String) object);
                        }

                        public void onKeyReady(String key) {
                            hideProgress();
                            // Starts a voice or video call depending on isVideo; the voip button
                            // passes false.
                            VoipUtil.startCall(FriendDetailActivity.this, String.valueOf(friendId), isVideo);
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }
    }
}
