/*
 * Lets the user draw a gesture pattern twice and saves it encrypted as either the owner ("super")
 * or the visitor gesture, chosen by the GESTURE_TYPE extra. On creation it decrypts any stored
 * patterns through a per-user key chain, so a new pattern can be checked against the other kind.
 * LockPatterView drawings arrive in onPatternComplete, where firstPattern tracks whether this is
 * the first or the confirming draw. A matching second draw runs the database write on an RxJava io
 * thread. On success it returns RESULT_OK with IS_SUCCESS=true and finishes.
 */
package com.dortarex.mixin.app.setting.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.dbhelper.GuestDb;
import com.dortarex.mixin.utils.encdec.EncDecUtil;
import com.dortarex.mixin.widget.LockPatterView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetGesturePwdActivity extends BaseActivity implements LockPatterView.OnPatterChangeLister {
    /**
     * Null while waiting for the first draw. It holds that draw until the second one arrives, and
     * goes back to null after a mismatch or a failed save.
     */
    private String firstPattern = null;
    /**
     * The confirmed pattern, kept in a field so the background save can read it.
     */
    private String confirmPattern = null;
    /**
     * superPattern and visitorPattern stay empty when nothing is stored. onPatternComplete returns
     * early on an empty pattern, so an empty stored value never matches a drawing.
     */
    private String superPattern = "";
    private String visitorPattern = "";
    /**
     * Set from the GESTURE_TYPE extra in hideEmpty, and -1 when the extra is absent. A value equal
     * to neither GestureType code makes onPatternComplete ignore every drawing, and initTitle
     * shows the visitor title for it.
     */
    private int gestureType = -1;

    private GuestDb guestDb;
    private String personalKey;
    private TextView promptText;

    /**
     * Starts the screen without a transition and without asking for a result, so the IS_SUCCESS
     * extra is never delivered to the caller.
     */
    public static void launch(Context context, int gestureType) {
        Intent intent = new Intent(context, SetGesturePwdActivity.class);
        intent.putExtra("GESTURE_TYPE", gestureType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Needs an Activity because the IS_SUCCESS result comes back to the caller's onActivityResult
     * under requestCode.
     */
    public static void launchForResult(Activity context, int gestureType, int requestCode) {
        Intent intent = new Intent(context, SetGesturePwdActivity.class);
        intent.putExtra("GESTURE_TYPE", gestureType);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_gesture_pwd);
        // Order matters: refresh sets promptText and hideEmpty sets gestureType, and initTitle
        // uses both.
        refresh();
        hideEmpty();
        initTitle();
    }

    public void refresh() {
        promptText = (TextView) findViewById(R.id.tv_prompt);
        LockPatterView lpv = (LockPatterView) findViewById(R.id.lockPatterView);
        // Registers this activity so finished drawings reach onPatternComplete.
        lpv.setOnPatterChangeLister(this);
    }

    public void hideEmpty() {
        gestureType = getIntent().getIntExtra("GESTURE_TYPE", -1);
        guestDb = new GuestDb(this);
        // personalKey is this user's name. It is used only to encrypt and decrypt the stored
        // random key.
        personalKey = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
        try {
            // Key chain: the stored random key is decrypted with personalKey into privateDeKey,
            // and privateDeKey decrypts each stored gesture. With no random key, no gesture has
            // been saved, and both patterns stay empty.
            String randomKey = guestDb.queryRandomKey(appContext.getUserId());
            if (!TextUtils.isEmpty(randomKey)) {
                String privateDeKey = EncDecUtil.aesDecryptDefault(randomKey, personalKey);
                String encSuperGesture = guestDb.querySupperPwd(appContext.getUserId());
                if (!TextUtils.isEmpty(encSuperGesture)) {
                    superPattern = EncDecUtil.aesDecryptDefault(encSuperGesture, privateDeKey);
                }
                String encVisitorGesture = guestDb.queryVisitPwd(appContext.getUserId());
                // Either gesture is optional, so each stored value is read only when present.
                if (!TextUtils.isEmpty(encVisitorGesture)) {
                    visitorPattern = EncDecUtil.aesDecryptDefault(encVisitorGesture, privateDeKey);
                }
            }
        } catch (Exception e) {
            // On any decryption or query failure, the user's stored gestures are deleted through
            // deleteGesture. A pattern decrypted before the failure stays in its field.
            showToast(getString(R.string.set_gesture_pwd_failed));
            guestDb.deleteGesture(appContext.getUserId());
        }
    }

    private void initTitle() {
        String title = "";
        // Only the super code gets the owner title. Every other value, including -1, gets the
        // visitor title.
        if (EnumType.GestureType.GESTURE_SUPER.code == gestureType) {
            title = getString(R.string.set_gesture_title_super);
        } else {
            title = getString(R.string.set_gesture_title_visitor);
        }
        setupToolbar(title);
        promptText.setText(R.string.set_gesture_point_limit);

    }

    @Override
    public void onPatternComplete(String pattern) {
        // Example with the owner type: drawing A sets firstPattern=A and asks to draw again.
        // Drawing B then shows "different" and resets firstPattern, so the next draw counts as a
        // first draw again. Drawing A then A starts the save.
        if (TextUtils.isEmpty(pattern)) {
            showStatus(R.string.set_gesture_point_limit);
            return;
        }
        if (EnumType.GestureType.GESTURE_SUPER.code == gestureType) {
            // An owner pattern equal to the stored visitor pattern is rejected without touching
            // firstPattern, so the rejected draw counts as neither first nor second.
            if (pattern.equals(visitorPattern)) {
                promptText.setText(R.string.super_gesture_pwd_same_to_visitor_gesture_pwd);
                return;
            }
            if (null == firstPattern) {
                firstPattern = pattern;
                promptText.setText(R.string.set_gesture_draw_again);
            } else if (!pattern.equals(firstPattern)) {
                promptText.setText(R.string.set_gesture_two_pwd_are_different);
                firstPattern = null;
            } else {
                confirmPattern = pattern;
                Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            // If the user already has a random key, it is reused: the new pattern
                            // is encrypted with the decrypted privateDeKey and the record is
                            // updated. Otherwise a fresh AES key encrypts the pattern, is itself
                            // stored encrypted with personalKey, and a new record is inserted.
                            boolean b = guestDb.hasRandomKey(appContext.getUserId());
                            if (b) {
                                String randomKey = guestDb.queryRandomKey(appContext.getUserId());
                                String privateDeKey = EncDecUtil.aesDecryptDefault(randomKey, personalKey);

                                String encSuperPwd = EncDecUtil.aesEncrypt(confirmPattern, privateDeKey);//超级密码进行加密
                                // The visitor column is read back and passed through still
                                // encrypted, so only the owner column changes.
                                guestDb.updateGesture(Long.valueOf(appContext.getUserId()), "on", encSuperPwd, guestDb.queryVisitPwd(appContext.getUserId()));//更新超级密码

                            } else {
                                String randomKey = EncDecUtil.generateAesKey();
                                String encSuperPwd = EncDecUtil.aesEncrypt(confirmPattern, randomKey);
                                String encRandomKey = EncDecUtil.aesEncrypt(randomKey, personalKey);
                                guestDb.insertGesture(Long.valueOf(appContext.getUserId()), "on", encSuperPwd, guestDb.queryVisitPwd(appContext.getUserId()), encRandomKey);
                            }
                            // Marks the owner gesture as set. SettingActivity reads this through
                            // isGesturePasswordSet to decide which screen its gesture rows open.
                            appContext.setGesturePasswordSet(true);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                        subscriber.onNext(confirmPattern);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // After a failed save both patterns are cleared and the flag is reset, so
                        // the user starts over with a first draw.
                        firstPattern = null;
                        confirmPattern = null;
                        appContext.setGesturePasswordSet(false);
                        showToast(getString(R.string.set_gesture_fail));
                    }

                    @Override
                    public void onNext(String s) {
                        Intent intent = new Intent();
                        // The IS_SUCCESS extra and RESULT_OK are read only by callers that used
                        // launchForResult.
                        intent.putExtra("IS_SUCCESS", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
            }
        } else if (EnumType.GestureType.GESTURE_VISITOR.code == gestureType) {
            // The mirror of the owner branch: a visitor pattern equal to the stored owner pattern
            // is rejected.
            if (pattern.equals(superPattern)) {
                promptText.setText(R.string.visitor_gesture_pwd_same_to_super_gesture_pwd);
                return;
            }
            if (null == firstPattern) {
                firstPattern = pattern;
                promptText.setText(R.string.set_gesture_draw_again);
            } else if (!pattern.equals(firstPattern)) {
                promptText.setText(R.string.set_gesture_two_pwd_are_different);
                firstPattern = null;
            } else {
                confirmPattern = pattern;
                Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        try {
                            boolean b = guestDb.hasRandomKey(appContext.getUserId());
                            if (b) {
                                String randomKey = guestDb.queryRandomKey(appContext.getUserId());
                                String privateDeKey = EncDecUtil.aesDecryptDefault(randomKey, personalKey);

                                String encSuperPwd = EncDecUtil.aesEncrypt(confirmPattern, privateDeKey);//访客密码进行加密
                                // Here the owner column is passed through still encrypted, and
                                // only the visitor column gets the new value.
                                guestDb.updateGesture(Long.valueOf(appContext.getUserId()), "on", guestDb.querySupperPwd(appContext.getUserId()), encSuperPwd);//更新访客密码
                            } else {
                                String randomKey = EncDecUtil.generateAesKey();
                                String encSuperPwd = EncDecUtil.aesEncrypt(confirmPattern, randomKey);
                                String encRandomKey = EncDecUtil.aesEncrypt(randomKey, personalKey);
                                guestDb.insertGesture(Long.valueOf(appContext.getUserId()), "on", guestDb.querySupperPwd(appContext.getUserId()), encSuperPwd, encRandomKey);
                            }
                            // A successful visitor save sets the pin flag rather than the gesture
                            // flag. onError clears this same flag.
                            appContext.setPinSet(true);
                        } catch (Exception e) {
                            subscriber.onError(e);
                        }
                        subscriber.onNext(confirmPattern);
                        subscriber.onCompleted();
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        firstPattern = null;
                        confirmPattern = null;
                        appContext.setPinSet(false);
                        showToast(getString(R.string.set_gesture_fail));
                        // Unlike the owner branch, the visitor failure is also logged.
                        Logger.e(e.toString());
                    }

                    @Override
                    public void onNext(String s) {
                        Intent intent = new Intent();
                        intent.putExtra("IS_SUCCESS", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });

            }
        }
    }

    @Override
    public void onTouchStateChanged(boolean isTouch) {
    }

}
