/*
 * Supplies the cells of one emoji GridView page. In the small-cell modes each cell is an ImageView
 * sized size by size. SMALL pages add one trailing delete cell beyond the face list, and BIG pages
 * inflate item_face_big with an image loaded from file and a name. getCount, getView and getFace
 * all read the same faces list.
 */
package com.dortarex.mixin.app.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.emoticon.utils.EmojiUtil;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;

import java.util.List;

/**
 * 表情适配器
 */
public class EmotionGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<FacesBean> faces;
    /**
     * Edge length in pixels of each square small cell. An eighth of it is used as padding on every
     * side.
     */
    private int size;

    /**
     * One of the EnumType.DisPlayContentType codes. It decides both the cell count and the layout
     * used by getView.
     */
    private int displayType;

    public EmotionGridViewAdapter(Context context, List<FacesBean> faces, int size, int displayType) {
        this.context = context;
        this.faces = faces;
        this.size = size;
        this.displayType = displayType;
    }

    public int getDisplayType() {
        return displayType;
    }

    @Override
    public int getCount() {
        if (EnumType.DisPlayContentType.SMALL.code == displayType) {
            // One extra slot for the delete cell: 20 faces give a count of 21, and position 20 is
            // the delete button.
            return faces.size() + 1;
        } else if (EnumType.DisPlayContentType.LATELY.code == displayType) {
            return faces.size();
        }
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        return getFace(position);
    }

    public FacesBean getFace(int position) {
        // Has no bounds check. On SMALL pages the last position is the delete cell, so passing it
        // here throws.
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused, so every call builds a new view.
        // Every type but BIG (recent faces too) uses the small cell; only SMALL has the delete cell.
        if (EnumType.DisPlayContentType.BIG.code != displayType) {
            ImageView imageView = new ImageView(context);
            convertView = imageView;
            // With a size of 96, each side gets 12 px of padding.
            imageView.setPadding(size / 8, size / 8, size / 8, size / 8);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));

            // On SMALL pages the last cell is always the delete button, never a face.
            if (EnumType.DisPlayContentType.SMALL.code == displayType && position == getCount() - 1) {
                imageView.setImageResource(R.drawable.emoji_footer_for_delete);
            } else {
                FacesBean faceBean = faces.get(position);
                imageView.setImageResource(EmojiUtil.getEmojiResId(displayType, faceBean.getEmojiCode()));
            }
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_face_big, parent, false);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_face_item_pic);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_face_item_name);
            FacesBean faceBean = faces.get(position);
            // Big faces are read from a file path and labeled with the name from
            // FacesDataPageUtil.
            imageView.setImageDrawable(FilesUtil.getDrawableFromPath(faceBean.getFilePath()));
            textView.setText(FacesDataPageUtil.getFaceName(faceBean));
        }
        return convertView;
    }
}
