/*
 * Binds SafeFile records to rows of a mixed file list. For each row convert chooses a type icon
 * and the text to show, and swaps in the icon image once decryption has finished. It renders
 * emoticon codes in the title, shows the size except for plain text, and shows a checkbox while
 * select mode is on. Link records hold JSON in their text content, which parseDisplayText turns
 * into one line of text.
 */
package com.dortarex.mixin.app.safebox.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.base.adapter.CommonAdapter;
import com.dortarex.mixin.base.adapter.ViewHolder;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.widget.SpanTextView;

import java.util.List;
import java.util.Map;

/**
 * 安全柜记录列表适配器
 */
public class SafeOtherListAdapter extends CommonAdapter<SafeFile> {

    /**
     * Read by every convert call; setSelectMode only stores it, so visible rows change only when
     * the owner rebinds them.
     */
    private boolean selectMode = false;
    private AppContext appContext;

    public SafeOtherListAdapter(Context context, int resId, List<SafeFile> datas) {
        super(context, resId, datas);
        appContext = AppContext.getInstance();
    }

    /**
     * For plain text records the row title is the text content, not the file name; for both link
     * types it is the text chosen by parseDisplayText. An unknown type keeps the file name with
     * the placeholder icon.
     */
    @Override
    protected void convert(ViewHolder holder, SafeFile file, int position) {
        int resId;
        String name = file.getFileName();
        if (file.getFileType() == EnumType.SafeFileType.PICTURE.code) {
            resId = R.drawable.type_pic;
        } else if (file.getFileType() == EnumType.SafeFileType.VOICE.code) {
            resId = R.drawable.type_audio;
        } else if (file.getFileType() == EnumType.SafeFileType.VIDEO.code) {
            resId = R.drawable.type_video;
        } else if (file.getFileType() == EnumType.SafeFileType.PDF.code) {
            resId = R.drawable.type_pdf;
        } else if (file.getFileType() == EnumType.SafeFileType.PPT.code) {
            resId = R.drawable.type_ppt;
        } else if (file.getFileType() == EnumType.SafeFileType.DOC.code) {
            resId = R.drawable.type_doc;
        } else if (file.getFileType() == EnumType.SafeFileType.EXCL.code) {
            resId = R.drawable.type_xls;
        } else if (file.getFileType() == EnumType.SafeFileType.ZIP.code) {
            resId = R.drawable.type_seczip;
        } else if (file.getFileType() == EnumType.SafeFileType.TXT.code) {
            resId = R.drawable.type_txt;
        } else if (file.getFileType() == EnumType.SafeFileType.OTHER.code) {
            resId = R.drawable.type_other;
        } else if (file.getFileType() == EnumType.SafeFileType.TEXT.code) {
            resId = R.drawable.type_txt;
            name = file.getTextContent();
        } else if (file.getFileType() == EnumType.SafeFileType.LINK.code
                || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.code) {
            resId = R.drawable.type_link;
            name = parseDisplayText(file.getTextContent());
        } else {
            resId = R.drawable.ic_placeholder;
        }

        // The type icon is used unless the record has an icon path and its decrypt status is the
        // finished code; both must hold before the icon file is loaded.
        if (TextUtils.isEmpty(file.getIconPath())
                || file.getDecryptStatus() != EnumType.DecryptStatus.DESCRYPT_OVER.code) {
            holder.setImageResource2(R.id.iv_type, resId);
        } else {
            holder.loadImageFile(R.id.iv_type, file.getIconPath());
        }

        //显示创建时间
        holder.setText2(R.id.tv_create_time, DateFormat.format("yyyy-MM-dd kk:mm:ss",
                file.getCreateTime()).toString());

        //显示文件名
        SpanTextView tvTitle = holder.getView(R.id.tv_file_name);
        // Names containing emoticon codes are trimmed, parsed into spans sized 33 and forced onto
        // a single line; other names are set as plain text.
        if (FacesDataPageUtil.hasExpression(name)) {
            SpannableString spannable = FacesDataPageUtil.getInstance(appContext)
                    .parseExpressionsWithSize(context, name.trim(), 33);

            tvTitle.setSingleLine(true);

            tvTitle.setSpanText(spannable);
        } else {
            tvTitle.setNormalText(name);
        }

        // Only plain text records hide the length view; every other type, links included, shows
        // the file size formatted by FilesUtil.
        if (file.getFileType() == EnumType.SafeFileType.TEXT.code) {
            holder.setVisible(R.id.tv_length, false);
        } else {
            //显示文件长度
            holder.setVisible(R.id.tv_length, true);
            holder.setText2(R.id.tv_length, FilesUtil.formatFileSize(file.getFileSize()));
        }

        //显示选择框
        holder.setVisible(R.id.checkbox, selectMode);
        holder.setChecked(R.id.checkbox, file.isChecked());
    }

    /**
     * Picks content first, then title, then linkUrl, skipping empty or missing values; for example
     * {"title":"News","content":"","linkUrl":"u"} yields "News". If parsing or lookup throws, the
     * url captured so far is returned, which is still the starting empty value when the JSON
     * itself fails to parse.
     */
    public String parseDisplayText(String text) {
        String displayText = "";
        String url = "";
        try {
            Map<String, String> map = JsonUtil.stringJson2Map(text);
            String title = map.get("title");
            String content = map.get("content");
            url = map.get("linkUrl");
            if (!TextUtils.isEmpty(content)) {
                displayText = content;
            } else if (!TextUtils.isEmpty(title)) {
                displayText = title;
            } else {
                displayText = url;
            }
        } catch (Exception e) {
            e.printStackTrace();
            displayText = url;
        }

        return displayText;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }
}
