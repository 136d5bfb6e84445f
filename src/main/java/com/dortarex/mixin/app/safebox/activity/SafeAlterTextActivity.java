/*
 * Edits the text of one SafeFile received through the intent and saves it encrypted. The stored
 * text is shown with emoji spans; for link files it is the joined content and URL from their JSON.
 * On save, the input is classified as plain text or link JSON and reshaped. It is then encrypted
 * with a key derived from the file's encrypt key and the user name, and written back through
 * SafeService on an IO thread. Success returns RESULT_OK to the caller and closes the screen.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.utils.encdec.EncDecUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SafeAlterTextActivity extends BaseActivity implements View.OnClickListener {

    private EditText textInput;
    private SafeFile safeFile;

    public static void startForResult(Activity activity, int requestCode,SafeFile safeFile) {

        Intent intent = new Intent(activity, SafeAlterTextActivity.class);
        intent.putExtra("safe_file",safeFile);
        activity.startActivityForResult(intent, requestCode);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_alter_text);
        // refresh must run first, because hideEmpty writes into textInput.
        refresh();
        hideEmpty();


    }

    public void refresh() {
        textInput = (EditText) findViewById(R.id.et_input);
        textInput.setWidth(getWindow().getDecorView().getWidth());  // 设置最大宽度是全屏
        setupToolbarFull(getString(R.string.safe_new_text), -1, null, -1, R.string.save, this);

    }

    public void hideEmpty() {
        safeFile = (SafeFile) getIntent().getSerializableExtra("safe_file");
        // buildContent runs twice; the second call only supplies the length used to place the
        // cursor at the end.
        textInput.setText(buildContent());
        textInput.setSelection(buildContent().length());
    }

    /**
     * For link files the text content is JSON, and its "content" and "linkUrl" values are joined:
     * content "abc" with linkUrl "def" shows as "abcdef", and a missing key appears as the text
     * "null". The emoji-span version replaces the plain string only when the content holds an
     * expression.
     */
    public SpannableString buildContent() {
        String content =safeFile.getTextContent();

        if (safeFile.getFileType() == EnumType.SafeFileType.LINK.code ){
            Map map = JsonUtil.stringJson2Map(content);
            content = (String) map.get("content")+(String) map.get("linkUrl");
        }
        SpannableString spannableString = new SpannableString(content);
        if (FacesDataPageUtil.hasExpression(content)) {
            spannableString = FacesDataPageUtil.buildEmojiSpannable(EnumType.DisPlayContentType.SMALL.code, this, content);
        }

        return spannableString;
    }

    @Override
    public void onClick(View v) {
        // The progress dialog appears before validation, so the empty-input branch has to hide it
        // again.
        showProgress(R.string.dialog_loading);
        if (TextUtils.isEmpty(textInput.getText().toString().trim())) {
            showToast(getString(R.string.safe_text_content_is_required));
            hideProgress();
            return;

        }

        Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        // Any exception in this block, including from key derivation, encryption
                        // or the database insert, goes to onError and no onNext is emitted.
                        try {
                            //加密内容并保存到数据库
                            String input = textInput.getText().toString().trim(); //输入的内容
                            String userName = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());
                            String key = EncDecUtil.deriveKey(safeFile.getEncryptKey(), userName);
                            StringUtils.isLinkJson(input);
                            String jsIn = StringUtils.toPlainJson(input);
                            boolean looksGood;
                            // Input counts as link JSON only when toPlainJson returns a non-empty
                            // string of the same length as the trimmed input; otherwise it is
                            // saved as plain text.
                            if(!TextUtils.isEmpty(jsIn) && jsIn.length()==input.length())
                                looksGood = true;
                            else
                                looksGood = false;
                            if(!looksGood){

                                    safeFile.setFileType(EnumType.SafeFileType.TEXT.code);
                                    // The size is the byte count of the trimmed text in the
                                    // platform default charset.
                                    safeFile.setFileSize(input.trim().getBytes().length);

                            } else {

                                try {
                                    if (!looksGood) {

                                        throw new IOException();
                                    }
                                    StringUtils.toPlainJson(input);
                                    Map<String, String> map = JsonUtil.stringJson2Map(input);//转换为Map

                                    safeFile.setFileType(EnumType.SafeFileType.LINK.code);

                                    // Keys text, title and url are renamed to content, title and
                                    // linkUrl, with "" for any that are missing, which is the
                                    // shape buildContent reads back.
                                    String content = map.containsKey("text") ? map.get("text") : "";
                                    String title = map.containsKey("title") ? map.get("title") : "";
                                    String linkUrl = map.containsKey("url") ? map.get("url") : "";

                                    Map<String, Object> map2 = new HashMap<>();
                                    map2.put("content", content);
                                    map2.put("title", title);
                                    map2.put("linkUrl", linkUrl);

                                    input = JsonUtil.map2Json(map2);
                                } catch (IOException e) {
                                    // 解析失败时按原内容保存
                                }
                            }

                            // Plain and link input alike end up encrypted and stored through
                            // setLinkUrl, and the create time is reset to now.
                            input = EncDecUtil.encrypt(input, key);//加密后内容

                            safeFile.setLinkUrl(input);
                            safeFile.setCreateTime(System.currentTimeMillis());
                            SafeService.getInstance(appContext).addFile(safeFile);  //插入信息

                        } catch (Exception e) {
                            subscriber.onError(e);
                            return;
                        }
                        subscriber.onNext(true);
                        subscriber.onCompleted();

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {
                        hideProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideProgress();
                        // A failure only shows a status message; the screen stays open and keeps
                        // the input.
                        showStatus(R.string.app_exception);
                        Logger.e("save safe text error:" + e.toString());

                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (!aBoolean){
                            return;
                        }

                        // onNext runs before onCompleted, so the activity finishes first and
                        // onCompleted then hides the progress dialog.
                        SafeAlterTextActivity.this.setResult(RESULT_OK);
                        SafeAlterTextActivity.this.finish();
                    }
                });


    }
}
