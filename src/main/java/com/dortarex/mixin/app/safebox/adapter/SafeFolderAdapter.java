/*
 * Binds each safe-box Folder to a list row. convert picks an icon and a localized title by
 * comparing the folder type code against each EnumType.FolderType code in turn. It then writes the
 * icon and the folder's name into the row. For any folder whose lock type is not the unlocked
 * code, the name stored on the Folder object itself is replaced with that title before display, so
 * such folders show the built-in title.
 */
package com.dortarex.mixin.app.safebox.adapter;

import android.content.Context;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.safebox.bean.Folder;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

/**
 * 安全柜文件夹列表适配器
 */
public class SafeFolderAdapter extends CommonAdapter<Folder> {

    public SafeFolderAdapter(Context context, int resId, List<Folder> datas) {
        super(context, resId, datas);
    }

    @Override
    protected void convert(ViewHolder holder, Folder folder, int position) {
        int resId;
        String title;
        if (folder.getFolderType() == EnumType.FolderType.PICTURE.code) {
            resId = R.drawable.ic_safe_folder_picture;
            title = context.getString(R.string.safe_folder_picture);
        } else if (folder.getFolderType() == EnumType.FolderType.VOICE.code) {
            resId = R.drawable.ic_safe_folder_voice;
            title = context.getString(R.string.safe_folder_voice);
        } else if (folder.getFolderType() == EnumType.FolderType.VIDEO.code) {
            resId = R.drawable.ic_safe_folder_video;
            title = context.getString(R.string.safe_folder_video);
        } else if (folder.getFolderType() == EnumType.FolderType.TEXT.code) {
            resId = R.drawable.ic_safe_folder_other;
            title = context.getString(R.string.safe_folder_other);
        } else if (folder.getFolderType() == EnumType.FolderType.CLOUD.code) {
            resId = R.drawable.ic_cloud;
            title = context.getString(R.string.safe_folder_cloud_download);
        } else if (folder.getFolderType() == EnumType.FolderType.FRIEND.code) {
            resId = R.drawable.ic_safe_folder_group;
            title = context.getString(R.string.safe_folder_friend_download);
        } else {
            resId = R.drawable.ic_placeholder;
            title = "";
        }

        if (folder.getLockType() != EnumType.FolderLockType.UN_LOCKED.code) {
            folder.setName(title);
        }

        holder.setImageResource2(R.id.iv_safe_folder_item_icon, resId);
        holder.setText2(R.id.tv_safe_folder_item_name, folder.getName());
    }
}
