/*
 * Lets the user pick a folder type and enter a name, then asks the presenter to create the folder.
 * Four types are shown in one grid row, each a SafeFolderType holding its icon, label, selection
 * flag and type code. The picture type starts selected, and selectedType points at the one item
 * whose flag is set. The presenter answers through the view callbacks: onFolderCreated returns
 * RESULT_OK and closes the screen, and showStatus shows a centered toast.
 */
package com.dortarex.mixin.app.safebox.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.presenter.SafeCreateFolderImpl;
import com.dortarex.mixin.app.safebox.presenter.SafeCreateFolderPresenter;
import com.dortarex.mixin.app.safebox.view.ISafeCreateFolderView;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.UIConfig;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建安全空间资料夹时的选择界面
 */

public class SafeCreateFolderActivity extends BaseActivity implements View.OnClickListener,ISafeCreateFolderView,OnItemClickListener{

    private RecyclerView recyclerView;
    private List<SafeFolderType> folderTypes;
    private SafeFolderType selectedType;
    private SafeFolderTypeAdapter adapter;
    private EditText folderNameInput;
    private ImageView typeIcon;
    private SafeCreateFolderPresenter presenter;
    private String folderName;

    public static void startForResult(Activity activity, int requestCode){
        Intent intent = new Intent(activity,SafeCreateFolderActivity.class);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_create_folder);
        // The list must exist before hideEmpty fills it and builds the adapter from it.
        folderTypes =  new ArrayList<>();
        refresh();
        hideEmpty();
    }

    public void refresh() {
        setupToolbarWithListener(getString(R.string.create_new_folder_title), this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        typeIcon = (ImageView) findViewById(R.id.iv_new_folder_type);
        folderNameInput = (EditText) findViewById(R.id.et_folder_name);

    }

    public void hideEmpty() {
        presenter = new SafeCreateFolderImpl(this);

        // The first entry is created with its flag set, matching selectedType = folderTypes.get(0)
        // below; keep the two in step if the order changes.
        folderTypes.add(new SafeFolderType(EnumType.FolderType.PICTURE.code,R.drawable.ic_safe_folder_picture,R.string.safe_folder_picture,true));
        folderTypes.add(new SafeFolderType(EnumType.FolderType.VOICE.code,R.drawable.ic_safe_folder_voice,R.string.safe_folder_voice,false));
        folderTypes.add(new SafeFolderType(EnumType.FolderType.VIDEO.code,R.drawable.ic_safe_folder_video,R.string.safe_folder_video,false));
        folderTypes.add(new SafeFolderType(EnumType.FolderType.TEXT.code,R.drawable.ic_safe_folder_other,R.string.safe_folder_other,false));

        adapter = new SafeFolderTypeAdapter(this,R.layout.recycler_view_item_create_folder,folderTypes);
        recyclerView.setAdapter(adapter);
        // The span count equals the number of types, so all four sit in a single row.
        recyclerView.setLayoutManager(new GridLayoutManager(this,folderTypes.size()));
        // With the change animation turned off, the check mark switches at once on
        // notifyItemChanged instead of fading.
        recyclerView.getItemAnimator().setChangeDuration(0);
        adapter.setOnItemClickListener(this);
        selectedType = folderTypes.get(0);

    }

    @Override
    public void onClick(View v) {

        // Only the toolbar button starts creation, sending the selected type code and the trimmed
        // name.
        if (v.getId() == R.id.btn_toolbar){ // create new folder

            folderName = folderNameInput.getText().toString().trim();
            if (TextUtils.isEmpty(folderName)){

                showToast(appContext.getString(R.string.safe_folder_name_is_required));
                return;
            }

            // The name is measured with calculateLength and compared with mediumPadding, while the
            // message shows twice that value as the limit.
            if (StringUtils.calculateLength(folderName)> UIConfig.mediumPadding){

                showToast(appContext.getString(R.string.safe_floder_space_max,UIConfig.mediumPadding*2));
                return;
            }

            presenter.createFolder(selectedType.getTypeValue(),folderName);
        }
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        SafeFolderType folder = folderTypes.get(position);
        // Identity check: tapping the current choice changes nothing.
        if (folder == selectedType) return;  //重复选择selectedType 直接返回
        folder.setSelected(true);
        selectedType.setSelected(false);
        adapter.notifyItemChanged(position);
        // indexOf must still see the old selectedType, so the reassignment comes after both
        // refreshes; the header icon then follows the new choice.
        adapter.notifyItemChanged(folderTypes.indexOf(selectedType));  // 刷新当前选中的相对的未选中
        selectedType = folder;
        typeIcon.setImageResource(selectedType.getIconRes());
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    @Override
    public void onFolderCreated() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showStatus(int messageId) {
        // Built from the application context and shown in the middle of the screen.
        Toast toast = Toast.makeText(appContext, getString(messageId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public class SafeFolderTypeAdapter extends CommonAdapter<SafeFolderType>{

        public SafeFolderTypeAdapter(Context context, int layoutId, List<SafeFolderType> data) {
            super(context, layoutId, data);
        }

        /**
         * Shows the check mark only for the selected type, plus its icon and label.
         */
        @Override
        protected void convert(ViewHolder holder, SafeFolderType safeFolderType, int position) {

            holder.setVisible(R.id.iv_select,safeFolderType.selected);
            holder.setImageResource2(R.id.iv_folder,safeFolderType.iconRes);
            holder.setText2(R.id.tv_folder_name,context2.getString(safeFolderType.nameRes));
        }
    }

    /**
     * A non-static inner class, so the adapter can read its private fields directly.
     */
    public class SafeFolderType{
        private int iconRes;
        private int nameRes;
        private boolean selected;
        private int typeValue;  // 类型的int type

        public SafeFolderType(int typeValue,int iconRes, int nameRes, boolean selected) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.selected = selected;
            this.typeValue = typeValue;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public int getTypeValue() {
            return typeValue;
        }
    }
}
