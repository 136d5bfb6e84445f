/*
 * Shows one group announcement, loaded by group id and announcement id, and lets the group's
 * creator edit or delete it. onCreate calls hideEmpty, which binds views, reads the extras, sets
 * up the toolbar by isCreator and calls loadAffiche. The presenter fills the screen through
 * showAffiche and calls refresh once a delete succeeds. Both a successful delete and an OK result
 * from the edit screen return RESULT_OK to the caller and close this screen.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleAffiche;
import com.dortarex.mixin.app.message.presenter.GroupAfficheDetailPresenterImpl;
import com.dortarex.mixin.app.message.view.GroupAfficheDetailView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.StringUtils;

import java.util.Date;

public class AfficheDetailActivity extends BaseMvpActivity<GroupAfficheDetailPresenterImpl, GroupAfficheDetailView>
        implements View.OnClickListener, GroupAfficheDetailView {
    private long groupId; //群聊ID
    private long afficheId;
    private boolean isCreator; //是否为创建者
    /**
     * Holds the stick value of the last loaded announcement, 0 until showAffiche runs, and is
     * passed on to the edit screen.
     */
    private long loadedAfficheId = 0L;

    private TextView modifyButton; //修改群公告
    private TextView titleView;
    private TextView contentView;
    private TextView createTimeView;
    private TextView accountIdView;

    public static void start(Activity activity, long groupId, boolean isCreator, long afficheId) {
        Intent intent = new Intent(activity, AfficheDetailActivity.class);
        intent.putExtra("groupID", groupId);
        intent.putExtra("isCreator", isCreator);
        intent.putExtra("afficheId", afficheId);
        // Opened with request code 1503, so the caller receives this screen's result.
        activity.startActivityForResult(intent, 1503);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affiche_detail);
        hideEmpty();
    }

    @Override
    public Loader<GroupAfficheDetailPresenterImpl> onCreateLoader(int id, Bundle args) {
        return new PresenterLoader<>(this, new PresenterFactory<GroupAfficheDetailPresenterImpl>() {
            @Override
            public GroupAfficheDetailPresenterImpl createPresenter() {
                return createGroupAfficheDetailPresenter();
            }

            public GroupAfficheDetailPresenterImpl createGroupAfficheDetailPresenter() {
                return new GroupAfficheDetailPresenterImpl(AfficheDetailActivity.this);
            }
        });
    }

    private void hideEmpty() {
        modifyButton = (TextView) findViewById(R.id.ad_affiche_modify);
        titleView = (TextView) findViewById(R.id.ad_affiche_title);
        contentView = (TextView) findViewById(R.id.ad_affiche_context);
        accountIdView = (TextView) findViewById(R.id.ad_affiche_accountID);
        createTimeView = (TextView) findViewById(R.id.ad_affiche_creatime);

        //设置监听
        modifyButton.setOnClickListener(this);
        titleView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        Intent intent = getIntent();
        // A missing extra leaves the field at its default: 0 for the ids, false for isCreator.
        if (intent.hasExtra("groupID")) {
            groupId = intent.getLongExtra("groupID", 0L);
        }
        if (intent.hasExtra("isCreator")) {
            isCreator = intent.getBooleanExtra("isCreator", false);
        }
        if (intent.hasExtra("afficheId")) {
            afficheId = intent.getLongExtra("afficheId", 0L);
        }

        //初始化Toolbar
        if (isCreator) {
            // Only the creator gets the delete button in the toolbar and the visible modify
            // button; others get a plain toolbar.
            setupToolbarFull(getString(R.string.affiche_detail), -1, null, -1, R.string.affiche_delete, this);
            modifyButton.setVisibility(View.VISIBLE);
        } else {
            setupToolbar(getString(R.string.affiche_detail));
            modifyButton.setVisibility(View.GONE);
        }
        loadAffiche();
    }

    /**
     * 获取群公告
     */
    private void loadAffiche() {
        // The presenter is built here with this activity as its view, and loading starts right
        // away.
        presenter = new GroupAfficheDetailPresenterImpl(this);
        presenter.loadAffiche(groupId, afficheId);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code; RESULT_OK from the edit screen is
        // passed up and this screen closes. Any other result keeps the screen open.
        switch (resultCode) {
            case Activity.RESULT_OK:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_affiche_modify://修改群公告
                // The edit screen receives the text currently shown, not a fresh copy from the
                // server, along with the ids.
                SendAfficheActivity.startForEdit(this, groupId, titleView.getText().toString(),
                        contentView.getText().toString(), true, afficheId, loadedAfficheId);
                break;

            case R.id.btn_toolbar://删除
                // The delete request goes out only after the user confirms; the confirm callback's
                // data is not used, and cancel has no handler.
                showConfirmCancelDialog(this, "", getString(R.string.safe_dialog_content_delete_file),
                        new IDialogCallBack() {
                            @Override
                            public void onResult(Object data) {
                                presenter.deleteAffiche(afficheId);
                            }
                        }, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void showAffiche(FriendCircleAffiche affiche) {
        // A null announcement leaves the views as they are.
        if (affiche != null) {
            titleView.setText(affiche.getTitle());
            contentView.setText(affiche.getContent());
            accountIdView.setText(affiche.getUsername());
            loadedAfficheId = affiche.getStick();
            // The update time is turned into a Date, formatted, then shown in friendly form.
            createTimeView.setText(StringUtils.getFriendlyTime(this, StringUtils.formatDate(new Date(affiche.getUpdateTime()))));
        }
    }

    @Override
    public void refresh() {
        // Called after a successful delete, so the caller gets RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

}
