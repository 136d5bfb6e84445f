/*
 * Shows a list of LocalMedia as a grid. With showCamera, a camera cell sits at position 0 and
 * shifts every picture one place, so position p shows images[p-1]. Each picture cell loads its
 * file through Glide, shows a video's length as m:ss and, in select mode 1, shows a check box.
 * Selection lives in selectImages and is matched by path. Toggles go through changeCheckState,
 * which enforces maxSelectNum and reports the list to the listener. Taps on a cell go to
 * onPictureClick; the camera cell goes to onTakePhoto.
 */
package com.dortarex.mixin.base.album.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.R;
import com.dortarex.mixin.base.album.bean.LocalMedia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Grid of the picker. With showCamera the first cell takes a photo. In select mode 1 each cell has
 * a check box for a multiple selection of up to maxSelectNum items; in mode 2 a tap picks one.
 */
public class ImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types for getItemViewType. The camera type only ever appears at position 0, and only
     * when showCamera is set.
     */
    private static final int TYPE_CAMERA = 1;
    private static final int TYPE_PICTURE = 2;

    private Context context;
    private boolean showCamera;
    private int maxSelectNum;
    private int selectMode;
    /**
     * Held by reference: the picker adds pages to this list and notifies through its wrapper.
     */
    private List<LocalMedia> images;
    /**
     * Starts empty and is never null: bindSelectImages replaces a null argument with a new list.
     */
    private List<LocalMedia> selectImages = new ArrayList<>();
    private OnImageSelectChangedListener imageSelectChangedListener;

    public ImageListAdapter(Context context, List<LocalMedia> images, int maxSelectNum, int selectMode, boolean showCamera, boolean enablePreview) {
        this.context = context;
        this.images = images;
        this.maxSelectNum = maxSelectNum;
        this.selectMode = selectMode;
        this.showCamera = showCamera;
    }

    public void bindImages(List<LocalMedia> images) {
        this.images = images;
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection, e.g. with the one the preview screen hands back.
     */
    public void bindSelectImages(ArrayList<LocalMedia> images) {
        // The passed list itself is kept, so checks made in the grid also change the caller's
        // list.
        selectImages = images == null ? new ArrayList<LocalMedia>() : images;
        notifyDataSetChanged();
        if (imageSelectChangedListener != null) {
            // The listener is told at once, so counters and buttons match the new selection
            // without waiting for a tap.
            imageSelectChangedListener.onChange(selectImages);
        }
    }

    public List<LocalMedia> getImages() {
        return images;
    }

    public List<LocalMedia> getSelectedImages() {
        return selectImages;
    }

    @Override
    public int getItemViewType(int position) {
        return showCamera && position == 0 ? TYPE_CAMERA : TYPE_PICTURE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_CAMERA) {
            return new CameraHolder(inflater.inflate(R.layout.album_item_camera, parent, false));
        }
        return new PictureHolder(inflater.inflate(R.layout.album_item_picture, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The camera cell gets no data binding, only the click that asks for a photo.
        if (getItemViewType(position) == TYPE_CAMERA) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageSelectChangedListener != null) {
                        imageSelectChangedListener.onTakePhoto();
                    }
                }
            });
            return;
        }

        final PictureHolder pictureHolder = (PictureHolder) holder;
        // Example: with showCamera, grid position 3 shows images.get(2).
        final LocalMedia image = images.get(showCamera ? position - 1 : position);

        Glide.with(context).load(new File(image.getPath())).centerCrop().into(pictureHolder.picture);
        // In mode 2 the box is GONE, so the only way to pick is a tap on the cell, which goes to
        // onPictureClick.
        pictureHolder.checkBox.setVisibility(selectMode == 1 ? View.VISIBLE : View.GONE);
        // Set on every bind because the holder is recycled and may still show another item's
        // state.
        pictureHolder.checkBox.setChecked(isSelected(image));
        if (image.isVideo()) {
            // Example: a duration of 125000 ms gives 125 s, shown as "2:05". Locale.US keeps the
            // digits ASCII whatever the device language.
            long seconds = image.getDuration() / 1000;
            pictureHolder.durationText.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
            pictureHolder.durationText.setVisibility(View.VISIBLE);
        } else {
            pictureHolder.durationText.setVisibility(View.GONE);
        }

        // Box clicks toggle the selection; clicks elsewhere on the cell go to onPictureClick
        // instead.
        pictureHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCheckState(pictureHolder, image);
            }
        });
        pictureHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = pictureHolder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                if (imageSelectChangedListener != null) {
                    // The position is the item's index in getImages(), the camera cell not counted.
                    imageSelectChangedListener.onPictureClick(image, showCamera ? index - 1 : index);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return showCamera ? images.size() + 1 : images.size();
    }

    /**
     * Items are matched by path, since a selection handed back from the preview holds copies.
     */
    private boolean isSelected(LocalMedia image) {
        return indexOfSelected(image) >= 0;
    }

    /**
     * Linear scan by path, so each lookup costs time in proportion to the selection size. Returns
     * -1 when no selected item has this path. A selected entry with a null path never matches.
     */
    private int indexOfSelected(LocalMedia image) {
        for (int i = 0; i < selectImages.size(); i++) {
            String path = selectImages.get(i).getPath();
            if (path != null && path.equals(image.getPath())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Toggles one item. A selected item is removed; an unselected one is added only while the list
     * is below maxSelectNum. Example: with maxSelectNum 9 and 9 items chosen, tapping a tenth
     * leaves the list at 9. The box is then set from the list rather than from the click, because
     * a CheckBox has already flipped itself when clicked.
     */
    private void changeCheckState(PictureHolder holder, LocalMedia image) {
        int index = indexOfSelected(image);
        if (index >= 0) {
            selectImages.remove(index);
        } else if (selectImages.size() < maxSelectNum) {
            selectImages.add(image);
        }
        // At maxSelectNum a further item is not taken and its box stays clear.
        holder.checkBox.setChecked(indexOfSelected(image) >= 0);
        if (imageSelectChangedListener != null) {
            // The listener gets the live selection list itself, not a copy.
            imageSelectChangedListener.onChange(selectImages);
        }
    }

    public void setOnImageSelectChangedListener(OnImageSelectChangedListener imageSelectChangedListener) {
        this.imageSelectChangedListener = imageSelectChangedListener;
    }

    static class CameraHolder extends RecyclerView.ViewHolder {
        CameraHolder(View itemView) {
            super(itemView);
        }
    }

    static class PictureHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        CheckBox checkBox;
        TextView durationText;

        PictureHolder(View itemView) {
            super(itemView);
            picture = (ImageView) itemView.findViewById(R.id.iv_album_picture);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_album_picture);
            durationText = (TextView) itemView.findViewById(R.id.tv_album_duration);
        }
    }

    public interface OnImageSelectChangedListener {
        void onChange(List<LocalMedia> selectImages);

        void onTakePhoto();

        void onPictureClick(LocalMedia media, int position);
    }
}
