/*
 * Maps a file name to a safe-file type code by its extension, and maps a type code to a drawable
 * resource id from either the default icon set or the 84-size icon set. Every table is a
 * two-column String[][] searched linearly. Codes and resource ids are stored as decimal strings
 * and parsed back with Integer.parseInt, so a match depends on the exact string form.
 * getFileType's result can be passed straight to getIconRes, and anything unmatched falls back to
 * the OTHER type or the matching "other" icon.
 */
package com.dortarex.mixin.utils;

import android.text.TextUtils;

import com.dortarex.mixin.R;
import com.dortarex.mixin.config.EnumType;

public class ImageTypeIcon {

    //文件扩展名对应的类型
    private static final String []  [] extensionTypes = {
            {".doc", EnumType.SafeFileType.DOC.code + ""},
            {".docx", EnumType.SafeFileType.DOC.code + ""},
            {".xls", EnumType.SafeFileType.EXCL.code + ""},
            {".xlsx", EnumType.SafeFileType.EXCL.code + ""},
            {".pdf", EnumType.SafeFileType.PDF.code + ""},
            {".ppt", EnumType.SafeFileType.PPT.code + ""},
            {".pptx", EnumType.SafeFileType.PPT.code + ""},
            {".rtf", EnumType.SafeFileType.RTF.code + ""},
            {".xml", EnumType.SafeFileType.OTHER.code + ""},
            {".html", EnumType.SafeFileType.OTHER.code + ""},
            {".jpeg", EnumType.SafeFileType.PICTURE.code + ""},
            {".jpg", EnumType.SafeFileType.PICTURE.code + ""},
            {".gif", EnumType.SafeFileType.PICTURE.code + ""},
            {".png", EnumType.SafeFileType.PICTURE.code + ""},
            {".bmp", EnumType.SafeFileType.PICTURE.code + ""},
            {".heic", EnumType.SafeFileType.PICTURE.code + ""},
            {".mp3", EnumType.SafeFileType.VOICE.code + ""},
            {".mp4", EnumType.SafeFileType.VIDEO.code + ""},
            {".aac", EnumType.SafeFileType.VIDEO.code + ""},
            {".amr", EnumType.SafeFileType.VOICE.code + ""},
            {".wav", EnumType.SafeFileType.VOICE.code + ""},
            {".enc", EnumType.SafeFileType.VOICE.code + ""},
            {".mpeg", EnumType.SafeFileType.VIDEO.code + ""},
            {".m4a", EnumType.SafeFileType.VIDEO.code + ""},
            {".rmvb", EnumType.SafeFileType.VIDEO.code + ""},
            {".avi", EnumType.SafeFileType.VIDEO.code + ""},
            {".wmv", EnumType.SafeFileType.VIDEO.code + ""},
            {".3gp", EnumType.SafeFileType.VIDEO.code + ""},
            {".txt", EnumType.SafeFileType.TXT.code + ""}
    };

    //类型对应的图标ID
    private static final String [] [] typeIconIds = {
            {EnumType.SafeFileType.DOC.code + "", R.drawable.cloud_doc + ""},
            {EnumType.SafeFileType.EXCL.code + "", R.drawable.cloud_excel + ""},
            {EnumType.SafeFileType.PDF.code + "", R.drawable.cloud_pdf + ""},
            {EnumType.SafeFileType.PPT.code + "", R.drawable.cloud_ppt + ""},
            {EnumType.SafeFileType.RTF.code + "", R.drawable.cloud_rtf + ""},
            {EnumType.SafeFileType.OTHER.code + "", R.drawable.cloud_other + ""},
            {EnumType.SafeFileType.PICTURE.code + "", R.drawable.cloud_image + ""},
            {EnumType.SafeFileType.VOICE.code + "", R.drawable.cloud_audio + ""},
            {EnumType.SafeFileType.VIDEO.code + "", R.drawable.cloud_video + ""},
            {EnumType.SafeFileType.TXT.code + "", R.drawable.cloud_txt + ""},
    };

    //类型对应的84尺寸图标ID
    private static final String [] [] typeIconIdsLarge = {
            {EnumType.SafeFileType.DOC.code + "", R.drawable.cloud_document_list_icon_word + ""},
            {EnumType.SafeFileType.EXCL.code + "", R.drawable.cloud_document_list_icon_xls + ""},
            {EnumType.SafeFileType.PDF.code + "", R.drawable.cloud_document_list_icon_pdf + ""},
            {EnumType.SafeFileType.PPT.code + "", R.drawable.cloud_document_list_icon_ppt + ""},
            {EnumType.SafeFileType.RTF.code + "", R.drawable.cloud_document_list_icon_rtf + ""},
            {EnumType.SafeFileType.OTHER.code + "", R.drawable.cloud_document_list_icon_other + ""},
            {EnumType.SafeFileType.PICTURE.code + "", R.drawable.cloud_document_list_icon_image + ""},
            {EnumType.SafeFileType.VOICE.code + "", R.drawable.cloud_document_list_icon_audio + ""},
            {EnumType.SafeFileType.VIDEO.code + "", R.drawable.cloud_document_list_icon_video + ""},
            {EnumType.SafeFileType.TXT.code + "", R.drawable.cloud_document_list_icon_txt + ""},
    };

    /**
     * Pairs each safe-file type code with a message type code: the six document-like types map to
     * the string -1, while picture, voice, video and the TEXT entry map to the matching message
     * codes.
     */
    private static final String [] [] typeMessageTypes = {
            {EnumType.SafeFileType.DOC.code + "", "-1"},
            {EnumType.SafeFileType.EXCL.code + "", "-1"},
            {EnumType.SafeFileType.PDF.code + "", "-1"},
            {EnumType.SafeFileType.PPT.code + "", "-1"},
            {EnumType.SafeFileType.RTF.code + "", "-1"},
            {EnumType.SafeFileType.OTHER.code + "", "-1"},
            {EnumType.SafeFileType.PICTURE.code + "", EnumType.MessageType.PICTURE.code + ""},
            {EnumType.SafeFileType.VOICE.code + "", EnumType.MessageType.VOICE.code + ""},
            {EnumType.SafeFileType.VIDEO.code + "", EnumType.MessageType.VIDEO.code + ""},
            {EnumType.SafeFileType.TEXT.code + "", EnumType.MessageType.TEXT.code + "" },
    };

    /**
     * 根据文件扩展名获取类型
     * @param fileName
     * @return
     */
    public static int getFileType(String fileName) {
        // Starts from OTHER, so a null or empty name, a name without a dot, and an extension
        // missing from extensionTypes all return the OTHER code.
        int fileType;
        fileType = EnumType.SafeFileType.OTHER.code;
        if(TextUtils.isEmpty(fileName)){
            return fileType;
        }
        // Takes everything from the last dot on, dot included, and lowercases it. So "Photo.JPG"
        // gives ".jpg" and PICTURE, while "backup.tar.gz" gives ".gz", which has no row and stays
        // OTHER; a name ending in a dot gives "." and also stays OTHER.
        int index = fileName.lastIndexOf(".");
        if(index != -1){
            String extensionName = fileName.substring(index).toLowerCase();
            String type = "";
            // Linear scan of the extension table; the first equal row wins and its code string is
            // kept in type.
            for(int i = 0; i < extensionTypes.length; i++) {
                if(extensionName.equals(extensionTypes[i][0])) {
                    type = extensionTypes[i][1];
                    break;
                }
            }
            // An empty type means no row matched, so fileType keeps its OTHER default.
            if(!"".equals(type)) {
                fileType = Integer.parseInt(type);
            }
        }
        return fileType;
    }


    /**
     * 根据文件类型获取对应的系统图标ID
     * @param type
     * @return
     */
    public static int getIconRes(int type){
        // Delegates with the DEFAULT picture size value.
        return getIconRes(type, EnumType.PictureSize.DEFAULT.size);
    }


    /**
     * 根据文件类型获取对应的系统图标ID
     * @param type
     * @return
     */
    public static int getIconRes(int type, int pictureSize){
        String id = "";
        // The fallback icon depends on the size: cloud_other normally, cloud_other_84 when SIZE84
        // is asked for. It is only used when the type code has no row in the chosen table.
        int res = R.drawable.cloud_other;
        if(pictureSize == EnumType.PictureSize.SIZE84.size){
            res = R.drawable.cloud_other_84;
            for(int i = 0; i < typeIconIdsLarge.length; i++){
                // The int type is turned into its decimal string to compare with the stored code
                // strings, e.g. 3 becomes "3".
                if (typeIconIdsLarge[i][0].equals(type + "")) {
                    id =  typeIconIdsLarge[i][1];
                    break;
                }
            }
        }else{
            for(int i = 0; i < typeIconIds.length; i++){
                if(typeIconIds[i][0].equals(type + "")){
                    id =  typeIconIds[i][1];
                    break;
                }
            }
        }
        // An empty id means no row matched, so res keeps the size-specific fallback; otherwise the
        // stored resource id string is parsed back to the int resource id.
        if(!"".equals(id)){
            res = Integer.parseInt(id);
        }
        return res;
    }
}
