/*
 * Composes a group notice with a title and content, and submits it through a presenter, either as
 * a new notice for a group or as an edit of an existing one with a pinned flag. start opens an
 * empty form, while startForEdit prefills the form and launches it for a result. onCreate binds
 * the views and the pin switch listener first, then copies the extras into fields and inputs. The
 * toolbar confirm checks the text lengths and calls the presenter, and the presenter's reply
 * arrives in onAfficheSent.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.presenter.SendAffichePersenterImpl;
import com.dortarex.mixin.app.message.view.SendAfficheView;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;

public class SendAfficheActivity extends BaseMvpActivity<SendAffichePersenterImpl, SendAfficheView>
        implements View.OnClickListener,SendAfficheView{

    private EditText titleInput;
    private EditText contentInput;
    private RelativeLayout modifyLayout;
    private SwitchCompat topSwitch;
    private long groupId;
    /**
     * Holds 1 when the pin switch is on and 0 when it is off; it is sent only on the edit path.
     */
    private int topState = 0;
    private boolean isModify = false;
    private long afficheId = 0L;
    /**
     * Any nonzero value counts as pinned when the form is filled.
     */
    private long isStick = 0L;

    public static void start(Activity activity,long groupId){
        Intent starter = new Intent(activity,SendAfficheActivity.class);
        starter.putExtra("groupID",groupId);
        activity.startActivity(starter);
    }

    /**
     * The "titile" key is read back with the same spelling in refresh, so both spellings must stay
     * identical.
     */
    public static void startForEdit(Activity activity,long groupId,String title,String content,boolean ismodify,long afficheId,long isStick){
        Intent starter = new Intent(activity,SendAfficheActivity.class);
        starter.putExtra("groupID", groupId);
        starter.putExtra("titile", title);
        starter.putExtra("content", content);
        starter.putExtra("modify", ismodify);
        starter.putExtra("afficheID", afficheId);
        starter.putExtra("isStick", isStick);
        // After a successful edit, the caller receives result code -1 (Activity.RESULT_OK) under
        // request code 1503.
        activity.startActivityForResult(starter,1503);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_affiche);
        setupToolbarFull(getString(R.string.edit_affiche), -1, null, -1, R.string.confirm, this);
        // hideEmpty must run before refresh, because refresh writes into the inputs and switch
        // that hideEmpty binds.
        hideEmpty();
        refresh();
    }
    @NonNull
    @Override
    public Loader<SendAffichePersenterImpl> onCreateLoader(int id, Bundle args) {
        return new PresenterLoader<>(this, new PresenterFactory<SendAffichePersenterImpl>() {
            @Override
            public SendAffichePersenterImpl createPresenter() {
                // The presenter is built with this activity as its view, which is how
                // onAfficheSent gets called.
                return new SendAffichePersenterImpl(SendAfficheActivity.this);
            }
        });
    }

    private void refresh() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("groupID")) {
            // When the extra is absent, groupId keeps its default of 0.
            groupId = intent.getLongExtra("groupID",0);
        }
        if(intent.hasExtra("titile")){
            titleInput.setText(intent.getStringExtra("titile"));
        }
        if(intent.hasExtra("content")){
            contentInput.setText(intent.getStringExtra("content"));
        }
        if(intent.hasExtra("modify")){
            isModify = intent.getBooleanExtra("modify",false);
        }
        if(intent.hasExtra("afficheID")){
            afficheId = intent.getLongExtra("afficheID",0);
        }
        if(intent.hasExtra("isStick")){
            isStick = intent.getLongExtra("isStick",0);
        }
        // The modify layout is visible only in edit mode; for a new notice it is hidden.
        if(isModify){
            modifyLayout.setVisibility(View.VISIBLE);
        }else{
            modifyLayout.setVisibility(View.GONE);
        }
        // For example, isStick 1 checks the switch and sets topState to 1, and isStick 0 leaves
        // both off. topState is set directly here as well as by the listener.
        if(isStick == 0) {
            topSwitch.setChecked(false);
            topState = 0;
        }else{
            topSwitch.setChecked(true);
            topState = 1;
        }
    }

    private void hideEmpty() {
        titleInput = (EditText) findViewById(R.id.send_affiche_title);
        contentInput = (EditText) findViewById(R.id.send_affiche_content);
        modifyLayout = (RelativeLayout) findViewById(R.id.modify_rl);
        topSwitch = (SwitchCompat) findViewById(R.id.sc_affiche_top);
        // The switch is reset before the listener is attached, so this initial reset does not go
        // through the listener.
        topSwitch.setChecked(false);
        topSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    topState = 1;
                }else{
                    topState = 0;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_toolbar ){
            String title = titleInput.getText().toString();
            String  content = contentInput.getText().toString();
            // Lengths are inclusive ranges: a title needs 4 to 40 characters and content needs 15
            // to 500. For example, a 3-character title is rejected here, and the presenter is not
            // called.
            if(title.length()<4||title.length()>40){
                showStatus(R.string.affiche_title_length_err);
                return;
            }
            if(content.length()<15||content.length()>500){
                showStatus(R.string.affiche_context_length_err);
                return;
            }
            // Editing sends afficheId and topState, while a new notice sends only groupId, so the
            // pin switch has no effect on the new-notice path.
            if(isModify) {
                presenter.sendAfficheWithType(titleInput.getText().toString(),contentInput.getText().toString(),afficheId,topState);
            }else{
                presenter.sendAffiche(titleInput.getText().toString(), contentInput.getText().toString(), groupId);
            }


        }
    }

    @Override
    public void onAfficheSent(String errCode,String content) {

        // errCode is compared as the string "0". On success, edit mode also reports -1 (RESULT_OK)
        // before closing. On failure, the server's content text is shown and the form stays open.
        if(errCode.equals("0")){
            if(isModify) {
                setResult(-1);
            }
            finish();
        }else{
            showToast(content);
        }
    }
}
