/*
 * Shows a system notice handed in as a Serializable extra, then tells the server it has been read.
 * onCreate binds the views in refresh, and only when the "systemNoticeBean" extra is present does
 * it set up the toolbar and call showNotice. showNotice fills the title, text, times and
 * attachment label, then sends the read mark with MessageModelImpl.noticeRead. The screen does not
 * wait for that call.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.SystemNoticeBean;
import com.dortarex.mixin.app.message.model.MessageModelImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AffichePersonDetailActivity extends BaseActivity {

    private TextView titleView;
    private TextView contentView;
    private TextView createTimeView;
    private TextView attachmentView;
    private TextView publishTimeView;

    public static void start(Activity activity, SystemNoticeBean systemNoticeBean) {
        Intent intent = new Intent(activity, AffichePersonDetailActivity.class);
        intent.putExtra("systemNoticeBean", systemNoticeBean);
        // Opened with request code 1503, so the caller can listen for this screen's result.
        activity.startActivityForResult(intent, 1503);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affiche_person_detail);
        // Views must be looked up before showNotice writes into them.
        refresh();

        Intent intent = getIntent();

        // Without the extra, no toolbar is set up and the fields stay empty.
        if (intent.hasExtra("systemNoticeBean")) {
            setupToolbar(getString(R.string.affiche_detail));
            showNotice((SystemNoticeBean) intent.getSerializableExtra("systemNoticeBean"));
        }
    }

    private void refresh() {
        titleView = (TextView) findViewById(R.id.ad_affiche_title);
        contentView = (TextView) findViewById(R.id.ad_affiche_context);
        createTimeView = (TextView) findViewById(R.id.ad_affiche_creatime);
        attachmentView = (TextView) findViewById(R.id.affiche_attachment);
        publishTimeView = (TextView) findViewById(R.id.affiche_publishTime);
    }


    private void showNotice(SystemNoticeBean systemNoticeBean) {
        titleView.setText(systemNoticeBean.getTitle());
        contentView.setText(systemNoticeBean.getDisplayText());
        // The send time is turned into a Date, formatted, then shown in friendly form.
        createTimeView.setText(StringUtils.getFriendlyTime(this, StringUtils.formatDate(new Date(systemNoticeBean.getSendTime()))));
        // The attribute name goes into the attachment label format, and the label, which may start
        // hidden, is made visible.
        attachmentView.setText(getString(R.string.affiche_attachment_label, systemNoticeBean.getAttributeName()));
        attachmentView.setVisibility(View.VISIBLE);
        publishTimeView.setText(getString(R.string.affiche_publish_time, systemNoticeBean.getPublishTime()));

        //已读
        MessageModelImpl messageModel = new MessageModelImpl();
        // The notice is marked read by its source id and notice id; the call runs on the io
        // scheduler and its callbacks come back on the main thread.
        messageModel.noticeRead(appContext, systemNoticeBean.getSourceId(), systemNoticeBean.getNoticeId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Result>() {
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onNext(Result result) {
                        handleResult(result);
                    }

                    private void handleResult(Result result) {


                    }
                });

    }


}
