/*
 * Full-width popup that lists media folders in a vertical RecyclerView over a dimmed background
 * and slides the list in each time it is shown. The constructor inflates the layout, sizes the
 * window and then builds the adapter. That lets setFolders and setOnItemClickListener forward
 * straight to the adapter any time after construction. Folder choices are reported through the
 * adapter's listener, not by the window.
 */
package com.dortarex.mixin.base.album.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.album.adapter.ImageFolderAdapter;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;
import com.dortarex.mixin.utils.WindowUtils;
import com.dortarex.mixin.widget.DividerItemDecoration;

import java.util.List;

public class FolderWindow extends PopupWindow {
    private Context context;
    private RecyclerView folderList;
    private View contentView;
    private ImageFolderAdapter folderAdapter;

    public void setOnItemClickListener(ImageFolderAdapter.OnItemClickListener listener) {
        folderAdapter.setOnItemClickListener(listener);
    }

    public void setFolders(List<LocalMediaFolder> folders) {
        folderAdapter.setFolders(folders);
    }

    public FolderWindow(Context baseContext) {
        this.context = baseContext;
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(R.layout.album_window_folder, null);

        this.setContentView(contentView);
        this.setWidth(WindowUtils.getScreenWidth(context));
        // The height leaves 120dp of the screen, converted to pixels, uncovered by the popup.
        this.setHeight(WindowUtils.getScreenHeight(context) - WindowUtils.dip2px(context, 120.0F));
        // Focusable so the popup takes touch and key input, including back, while it is open.
        this.setFocusable(true);
        this.setAnimationStyle(R.style.PopupWindowFilter);
        this.update();
        // Alpha 153 of 255 gives a 60% black dim behind the list.
        ColorDrawable dw = new ColorDrawable(Color.argb(153, 0, 0, 0));
        this.setBackgroundDrawable(dw);
        // Runs inside the constructor, so folderAdapter is non-null before either setter can be
        // called.
        initViews();
    }

    private void initViews() {
        folderAdapter = new ImageFolderAdapter(context);
        folderList = (RecyclerView) contentView.findViewById(R.id.folder_list);
        folderList.addItemDecoration(new DividerItemDecoration(context, 1));
        folderList.setLayoutManager(new LinearLayoutManager(context));
        folderList.setAdapter(folderAdapter);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        // The animation is loaded and started on every show, so the list replays its entry each
        // time.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.push_bottom_in);
        folderList.startAnimation(animation);
    }
}
