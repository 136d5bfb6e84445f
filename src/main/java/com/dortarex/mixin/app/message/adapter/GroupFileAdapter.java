/*
 * Binds each FriendCircleFile into one group file row with a single item view type: icon, name,
 * time, size, validity label, source, count text and an action button. The button's label and
 * click behaviour follow the file's control status. Clicks go to a GroupItemListener set through
 * setItemListener. The listener is read when the click happens, so it may be attached after rows
 * are bound. For finished files, the button chooses between view and download by checking whether
 * a file exists at the path from getTitle.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.bean.FriendCircleFile;
import com.dortarex.mixin.base.adapter.MultiItemTypeAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.base.adapter.base.ItemViewDelegate;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.ImageLoader;
import com.dortarex.mixin.utils.UnitConversion;

import java.io.File;
import java.util.List;

public class GroupFileAdapter extends MultiItemTypeAdapter<FriendCircleFile> {

    public GroupFileAdapter(Context context, List<FriendCircleFile> datas) {
        super(context, datas);
        // One delegate handles every row, because isForViewType accepts all items.
        addItemViewDelegate(new ItemViewDelegate<FriendCircleFile>() {
            @Override
            public int getItemViewLayoutId() {
                return R.layout.group_file_list_item;
            }

            @Override
            public boolean isForViewType(FriendCircleFile item, int position) {
                return true;
            }

            @Override
            public void convert(ViewHolder holder, final FriendCircleFile file, final int position, List<Object> payloads) {
                ImageView fileIcon = holder.getView(R.id.group_file_icon);
                // The value from getProgress is what selects the icon resource handed to the image
                // loader.
                int iconType = file.getProgress();
                ImageLoader.getInstance().loadIconResource(GroupFileAdapter.this.context, fileIcon, iconType);
                holder.setText2(R.id.group_file_filename, file.getLocalPath());  //文件名称
                holder.setText2(R.id.group_file_time, UnitConversion.formatTime(file.getExpireTime(), null));//时间
                // Total size is widened to double before it is formatted.
                holder.setText2(R.id.group_file_size, UnitConversion.formatFileSize((double)file.getTotalSize())); //文件大小
                // extension must be non-null because equals is called on it; for "7" the deadline
                // time shows group_file_effectday filled with "7" and the tag shows the deadline
                // label.
                String extension = file.getExtension();
                //-1表示永久，其它表示天数
                if(extension.equals("-1")) {
                    holder.setText2(R.id.group_file_deadline_time, "");
                    holder.setVisible(R.id.group_file_deadline_time, false);
                    holder.setText2(R.id.group_file_deadline_tag, "(" + GroupFileAdapter.this.context.getString(R.string.group_file_always) + ")");
                } else {
                    holder.setText2(R.id.group_file_deadline_time,
                            GroupFileAdapter.this.context.getString(R.string.group_file_effectday,  extension));
                    holder.setVisible(R.id.group_file_deadline_time, true);
                    holder.setText2(R.id.group_file_deadline_tag, GroupFileAdapter.this.context.getString(R.string.group_file_deadline));
                }
                holder.setText2(R.id.group_file_source, file.getMd5()); //来源
                holder.setText2(R.id.group_file_down_count, file.getSizeText());
                // The bar is hidden first so a recycled row that last showed a running download
                // does not keep it; only the RUNNING branch turns it back on.
                holder.setVisible(R.id.pb_group_file_progress, false);

                // A finished status alone does not offer viewing: the file at the getTitle path
                // must still exist on disk, otherwise the next branch offers a download again.
                if (file.getControlStatus() == EnumType.FileControlStatus.OVER.code
                        && new File(file.getTitle()).exists()) {//文件已经下载过
                    holder.setText2(R.id.group_file_look_or_download_btn, GroupFileAdapter.this.context.getString(R.string.group_file_view));
                    // The holder, the file and the position from bind time are passed to the
                    // listener unchanged.
                    holder.setOnClickListener2(R.id.group_file_look_or_download_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.onViewClick(holder, file, position);
                            }
                        }
                    });
                } else if (file.getControlStatus() == EnumType.FileControlStatus.OVER.code
                        && !new File(file.getTitle()).exists()) {//文件不存在,需要下载
                    holder.setText2(R.id.group_file_look_or_download_btn, GroupFileAdapter.this.context.getString(R.string.group_file_click_down));
                    holder.setOnClickListener2(R.id.group_file_look_or_download_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.onDownloadClick(holder, file, position);
                            }
                        }
                    });
                }  else if(file.getControlStatus() == EnumType.FileControlStatus.RUNNING.code){//下载进度
                    holder.setVisible(R.id.pb_group_file_progress, true);
                    // getFileType supplies the value shown on the progress bar.
                    holder.setProgress2(R.id.pb_group_file_progress, file.getFileType());//这里是下载进度
                    holder.setText2(R.id.group_file_look_or_download_btn, GroupFileAdapter.this.context.getString(R.string.cloud_down_state_loading));
                    // The click listener is cleared so a recycled row cannot fire a view or
                    // download while the transfer runs.
                    holder.getView(R.id.group_file_look_or_download_btn).setOnClickListener(null);
                } else if (file.getControlStatus() == EnumType.FileControlStatus.NOT.code){//需要下载
                    holder.setText2(R.id.group_file_look_or_download_btn, GroupFileAdapter.this.context.getString(R.string.group_file_click_down));
                    holder.setOnClickListener2(R.id.group_file_look_or_download_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.onDownloadClick(holder, file, position);
                            }
                        }
                    });
                } else { //下载失败, 走到了该逻辑
                    holder.setText2(R.id.group_file_look_or_download_btn, GroupFileAdapter.this.context.getString(R.string.download_failed));
                    holder.setOnClickListener2(R.id.group_file_look_or_download_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (itemListener != null) {
                                itemListener.onDownloadClick(holder, file, position);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Passing null stops clicks from being forwarded, since every click handler checks for null.
     */
    public void setItemListener(GroupItemListener itemListener) {
        this.itemListener = itemListener;
    }

    private GroupItemListener itemListener;

    /**
     * onViewClick comes only from the branch where the file is finished and exists;
     * onDownloadClick comes from the missing-file, NOT and fallback branches.
     */
    public interface GroupItemListener {
        //查看被点击
        void onViewClick(ViewHolder holder, final FriendCircleFile file, final int position);
        //下载被点击
        void onDownloadClick(ViewHolder holder, final FriendCircleFile file, final int position);
    }
}
