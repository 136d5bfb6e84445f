/*
 * List row for file selection. It inflates select_file_item into itself and shows a file's name,
 * size, type label, icon and checkbox. setFileInfo decides what is visible. A non-null format
 * shows the type label and checkbox, and the icon comes either from a path or from a resource id.
 * A path is loaded with Glide according to media kind or suffix, and it hides the type label
 * again. setChecked only changes the checkbox state.
 */
package com.dortarex.mixin.app.message.view;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.utils.MediaFile;

import java.io.File;

public class SelectFileItem extends FrameLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView sizeView;
    private TextView typeView;
    private CheckBox selectBox;

    private Context context;

    public SelectFileItem(Context context) {
        super(context);
        this.context = context;
        // Inflated with a null parent and then added, so root layout attributes from the XML are
        // ignored and FrameLayout's default params apply.
        ViewGroup vgroup = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.select_file_item, null);
        // Child views are looked up once here and reused by every setFileInfo call.
        iconView = (ImageView) vgroup.findViewById(R.id.item_file_icon);
        nameView = (TextView) vgroup.findViewById(R.id.item_file_name);
        sizeView = (TextView) vgroup.findViewById(R.id.item_file_size);
        typeView = (TextView) vgroup.findViewById(R.id.item_file_type);
        selectBox = (CheckBox) vgroup.findViewById(R.id.item_file_select);
        addView(vgroup);
    }

    /**
     * A null format hides the label and sets the checkbox to GONE so it takes no space. Example:
     * format null, path null, iconRes nonzero gives no label or checkbox, and the icon is set
     * straight from the resource and made visible.
     */
    public void setFileInfo(String filename, String displaySize, String format, String path, int iconRes) {
        nameView.setText(filename);
        sizeView.setText(displaySize);
        if (format != null) {
            typeView.setVisibility(View.VISIBLE);
            typeView.setText(format);
            selectBox.setVisibility(View.VISIBLE);
        } else {
            typeView.setVisibility(View.INVISIBLE);
            selectBox.setVisibility(View.GONE);
        }
        // Returning here keeps the text and checkbox settings just applied but leaves the icon
        // hidden.
        if (path == null && iconRes == 0) {
            iconView.setVisibility(View.INVISIBLE);
            return;
        }
        if (path != null) {
            // The label is hidden even when format made it visible above, while the checkbox keeps
            // the visibility format gave it.
            typeView.setVisibility(View.INVISIBLE);
            // Paths accepted by MediaFile.isImageFile, isVideoFile and isAudioFile are tried first, in that order. Everything
            // else falls through to the suffix checks.
            if (MediaFile.isImageFile(path)) {
                // Images load the file itself through the application context and show a 20%-size
                // thumbnail first. type_pic appears if loading fails.
                Glide.with(AppContext.getInstance()).load(path).centerCrop()
                        .error(R.drawable.type_pic).thumbnail(0.2f)
                        .into(iconView);
            }else if (MediaFile.isVideoFile(path)) {
                // Videos load through a file Uri built from the path, with type_video shown if
                // loading fails.
                Glide.with(context).load(Uri.fromFile(new File(path))).centerCrop()
                        .error(R.drawable.type_video).thumbnail(0.2f).into(iconView);
            } else if (MediaFile.isAudioFile(path)) {
                Glide.with(context).load(R.drawable.type_audio).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            }  else if (path.endsWith("pdf")) {
                Glide.with(context).load(R.drawable.type_pdf).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else if (path.endsWith("doc") || path.endsWith("docx")) {
                Glide.with(context).load(R.drawable.type_doc).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else if (path.endsWith("ppt") || path.endsWith("pptx")) {
                Glide.with(context).load(R.drawable.type_ppt).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else if (path.endsWith("txt")) {
                Glide.with(context).load(R.drawable.type_txt).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else if (path.endsWith("xls") || path.endsWith("xlsx")) {
                Glide.with(context).load(R.drawable.type_xls).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else if (path.endsWith("seczip")) {
                Glide.with(context).load(R.drawable.type_seczip).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            } else{
                // Anything unmatched, including paths without an extension, gets type_other.
                Glide.with(context).load(R.drawable.type_other).centerCrop()
                        .thumbnail(0.2f).into(iconView);
            }
        } else {
            // iconRes is nonzero here because the case with no path and no resource returned
            // earlier; it is set directly without Glide.
            iconView.setImageResource(iconRes);
        }
        // Reached by both icon branches and re-shows an icon that an earlier call's early return
        // hid.
        iconView.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the checked state, not visibility, so it has no visible effect while format is
     * null and the box is GONE.
     */
    public void setChecked(boolean isChecked) {
        selectBox.setChecked(isChecked);
    }
}
