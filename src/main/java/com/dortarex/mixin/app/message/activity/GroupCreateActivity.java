/*
 * Lets the user pick contacts and create a group from them. onCreate runs its steps in a fixed
 * order. refresh adds a floating letter overlay to the window. hideEmpty sets up the toolbar and
 * hands that overlay and the list to the side bar. initRecycler attaches the presenter and builds
 * the adapter. loadContacts asks the presenter for contacts, which come back through
 * showSelectedContacts. Row taps toggle membership in selectedContacts, and the toolbar button
 * confirms and passes that list to presenter.createGroup, whose result arrives in onGroupCreated.
 */
package com.dortarex.mixin.app.message.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.adapter.ContactHeader;
import com.dortarex.mixin.app.message.bean.Contact;
import com.dortarex.mixin.app.message.presenter.CreateGroupPresenterImpl;
import com.dortarex.mixin.app.message.view.CreateGroupView;
import com.dortarex.mixin.app.message.widget.ItemDecorationContact;
import com.dortarex.mixin.app.message.widget.SideBar;
import com.dortarex.mixin.base.BaseMvpActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.base.mvp.presenter.Presenter;
import com.dortarex.mixin.base.mvp.presenter.PresenterFactory;
import com.dortarex.mixin.base.mvp.presenter.PresenterLoader;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.IDialogCallBack;

import java.util.ArrayList;
import java.util.List;

public class GroupCreateActivity extends BaseMvpActivity<CreateGroupPresenterImpl, CreateGroupView> implements  View.OnClickListener,CreateGroupView {

    private TextView selectionView;
    /**
     * Kept so onDestroy can remove the overlay through the same manager that added it in refresh.
     */
    private WindowManager windowManager;

    private EditText searchInput;
    private RecyclerView recyclerView;
    private ContactHeader header ;
    private CommonAdapter<Contact> adapter;
    /**
     * One list instance is shared by the adapter, the item decoration and the header wrapper, so
     * it must be changed in place and never reassigned.
     */
    private List<Contact> contacts=new ArrayList<>();
    /**
     * Filled by row taps; convert reads it to restore checkbox state on reused rows, and onClick
     * passes it to createGroup.
     */
    private List<Contact> selectedContacts=new ArrayList<>();

    /**
     * Starts the screen with no extras; the screen loads its own contacts.
     */
    public static void start(Activity context) {
        Intent intent = new Intent(context,GroupCreateActivity.class);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        refresh();
        hideEmpty();
        initRecycler();
        loadContacts();
        bindListeners();
    }

    @Override
    public Loader<CreateGroupPresenterImpl> onCreateLoader(int id, Bundle args) {
        // The loader's factory builds a fresh CreateGroupPresenterImpl on each createPresenter
        // call.
        return new PresenterLoader<>(this, new PresenterFactory() {
            @Override
            public Presenter createPresenter() {

                return buildPresenter();
            }

            public CreateGroupPresenterImpl buildPresenter() {
                return new CreateGroupPresenterImpl();
            }
        });
    }

    /**
     * Must run before hideEmpty, because the side bar is given selectionView there and would
     * otherwise receive null.
     */
    private void refresh(){

        // Floating letter overlay shown while dragging the side bar
        selectionView = (TextView) LayoutInflater.from(this).inflate(R.layout.contact_list_selection, null);
        selectionView.setVisibility(View.INVISIBLE);
        windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Wrap-content application window that is neither touchable nor focusable, so touches and
        // key input pass to the activity below while the letter shows.
        WindowManager.LayoutParams lparams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The view stays attached to the window until onDestroy removes it with
        // removeViewImmediate.
        windowManager.addView(selectionView, lparams);
    }

    private void hideEmpty() {

        setupToolbarFull(getString(R.string.group_new_title), -1,
                null, -1, R.string.confirm, this);

        searchInput = (EditText) findViewById(R.id.et_create_group_search);
        recyclerView = (RecyclerView) findViewById(R.id.rv_create_group);
        SideBar sideBar = (SideBar) findViewById(R.id.sb_create_group);
        // The side bar needs both the overlay and the list: the overlay to display the letter and
        // the list to scroll.
        sideBar.setTextView(selectionView);
        sideBar.setRecyclerView(recyclerView);
    }

    private void initRecycler() {
        // The presenter is created and attached here, so loadContacts, which runs next in
        // onCreate, can call it.
        presenter = new CreateGroupPresenterImpl();
        presenter.attachView(this);
        adapter = new CommonAdapter<Contact>(this,R.layout.recycler_view_item_contact,contacts) {
            @Override
            protected void convert(ViewHolder holder, Contact contact, int position) {
                holder.setVisible(R.id.check_contact,true);

                ImageView ivAvatar = holder.getView(R.id.iv_avatar);
                // Friend ids -2 and -3 get fixed bundled drawables; every other contact loads its
                // image from getDisplayName as the main source and getAvatar as the thumbnail.
                if(contact.getFriendId() == -2L){
                    ImageLoader.getInstance().loadRoundedResource(GroupCreateActivity.this, ivAvatar, R.drawable.app_avatar_small_secretary);
                } else if(contact.getFriendId() == -3){
                    ImageLoader.getInstance().loadRoundedResource(GroupCreateActivity.this, ivAvatar, R.drawable.icon_my_pc);
                } else {
                    String genuineAvatar = contact.getDisplayName();
                    String thumbnailAvatar = contact.getAvatar();
                    ImageLoader.getInstance().loadWithThumbnail(GroupCreateActivity.this,ivAvatar,genuineAvatar,thumbnailAvatar);
                }

                holder.setText2(R.id.tv_name,contact.getAlias());
                // Both branches are needed because view holders are reused; a row last bound to a
                // checked contact would otherwise keep the tick. contains relies on
                // Contact.equals.
                if (selectedContacts.contains(contact)){
                    holder.setChecked(R.id.check_contact,true);
                }else {
                    holder.setChecked(R.id.check_contact,false);
                }
            }
        };
        recyclerView.addItemDecoration(new ItemDecorationContact(this,this.contacts));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The header wraps the adapter and is what the RecyclerView actually uses, so data changes
        // are signalled through header rather than adapter.
        header = new ContactHeader(adapter,this.contacts);
        recyclerView.setAdapter(header);
    }

    private void loadContacts() {
        presenter.loadContacts();
    }

    @Override
    public void showSelectedContacts(List<Contact> contacts){
         // Clears and refills the shared list instead of replacing it, so the decoration and
         // header keep seeing the current data.
         this.contacts.clear();
         this.contacts.addAll(contacts);
         header.notifyDataSetChanged();
    }




    private void bindListeners(){
        MyTextWatcher textWatcher = new MyTextWatcher();
        searchInput.addTextChangedListener(textWatcher);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                Contact contact = contacts.get(position);
                AppCompatCheckBox checkBox = (AppCompatCheckBox) view.findViewById(R.id.check_contact);
                // The box is flipped first, and its new state then decides whether the contact is
                // added or removed. A second tap therefore undoes the first and adds no duplicate.
                checkBox.setChecked(!checkBox.isChecked());

                if (checkBox.isChecked()){
                    selectedContacts.add(contacts.get(position));
                }else {
                    selectedContacts.remove(contacts.get(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }

        });
    }



    private class MyTextWatcher implements TextWatcher {


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() <= 0) {
                s.length();
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_toolbar:

                // With nothing selected, a toast is shown and no dialog opens.
                if (selectedContacts.size() < 1 ){
                    showToast(getString(R.string.contact_is_required));
                    return;
                }

                showConfirmCancelDialog(GroupCreateActivity.this, null,
                        getString(R.string.group_create_tips), new IDialogCallBack() {
                            @Override
                            public void onResult(Object var) {
                                // Runs only on confirm; the cancel callback is null, so cancelling
                                // leaves the selection unchanged.
                                presenter.createGroup(appContext, selectedContacts);
                            }
                        }, null);
                break;
        }
    }

    @Override
    public void onGroupCreated(long groupId, String name) {
        // Opens the new group's message screen with its id and name, passing the FROM_NOTIFICATION
        // entry code.
        MessageGroupDetail.startWithGroupId(this,groupId,name, EnumType.EntryMessageType.FROM_NOTIFICATION.code);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        // Removing the overlay here matters because windowManager.addView placed it outside the
        // activity's own view tree.
        windowManager.removeViewImmediate(selectionView);
        super.onDestroy();
    }
}
