/*
 * Binds a list of LocalMediaFolder values into rows that show a cover, the folder name and its
 * stored count. Glide loads the cover from the folder's first item path. checkedIndex decides
 * which single row shows the check mark. A tap moves the mark, redraws every row, then calls the
 * listener twice: first with the folder's items, then with its bucket id. setFolders keeps the
 * list by reference and redraws, so later changes to that list only appear after another notify.
 */
package com.dortarex.mixin.base.album.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.album.bean.LocalMedia;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the folder popup: cover, name and item count. The chosen folder carries a mark.
 */
public class ImageFolderAdapter extends RecyclerView.Adapter<ImageFolderAdapter.FolderHolder> {

    private Context context;
    private List<LocalMediaFolder> folders = new ArrayList<>();
    /**
     * Starts at 0, so row 0 is marked before any tap. It is not reset when setFolders supplies a
     * new list.
     */
    private int checkedIndex = 0;
    private OnItemClickListener onItemClickListener;

    public ImageFolderAdapter(Context context) {
        this.context = context;
    }

    public void setFolders(List<LocalMediaFolder> folders) {
        this.folders = folders;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.album_item_folder, parent, false);
        return new FolderHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final FolderHolder holder, int position) {
        final LocalMediaFolder folder = folders.get(position);
        holder.nameText.setText(folder.getName());
        holder.numText.setText(String.valueOf(folder.getImageNum()));
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is marked.
        holder.checkedImage.setVisibility(checkedIndex == position ? View.VISIBLE : View.INVISIBLE);
        if (!TextUtils.isEmpty(folder.getFirstImagePath())) {
            Glide.with(context).load(new File(folder.getFirstImagePath())).centerCrop().into(holder.coverImage);
        } else {
            // A recycled holder may still show another folder's cover, so the image is cleared
            // when this folder has no first path.
            holder.coverImage.setImageDrawable(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than taken from bind time, since rows
                // may have moved since binding. NO_POSITION means the row is being removed.
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                checkedIndex = index;
                // A full redraw clears the mark on the old row and sets it on the new one.
                notifyDataSetChanged();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(folder.getName(), folder.getImages());
                    onItemClickListener.onFolderSelected(folder.getName(), folder.getBucketId());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list passed to setFolders shows as no rows.
        return folders == null ? 0 : folders.size();
    }

    static class FolderHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        TextView nameText;
        TextView numText;
        ImageView checkedImage;

        FolderHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_album_folder_cover);
            nameText = (TextView) itemView.findViewById(R.id.tv_album_folder_name);
            numText = (TextView) itemView.findViewById(R.id.tv_album_folder_num);
            checkedImage = (ImageView) itemView.findViewById(R.id.iv_album_folder_checked);
        }
    }

    /**
     * A tap on a folder reports the folder's name with its loaded items, then its name with its
     * bucket id ("-1" for the all-media entry).
     */
    public interface OnItemClickListener {
        void onItemClick(String folderName, ArrayList<LocalMedia> images);

        void onFolderSelected(String folderName, String id);
    }
}
