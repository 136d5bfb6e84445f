/*
 * Turns a server reply into a FriendCircleFileList. parseResult reads the envelope's errCode and
 * errMessage, and on code "0" re-serialises the data field and passes it to parseFiles. parseFiles
 * builds one FriendCircleFile per array element and a comma-joined string of their file IDs. The
 * error code is stamped on whichever list is returned, so callers can check it even when
 * parseFiles replaced the first instance. Numbers are read by casting the parsed value to double
 * and then truncating it to long or int.
 */
package com.dortarex.mixin.app.message.bean;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendCircleFileList extends BaseBean {

    /**
     * Comma-separated file IDs in list order, built by parseFiles; stays empty when no data was
     * parsed.
     */
    private String fileIds = "";

    public String getFileIds() {
        return fileIds;
    }

    public void setFileIds(String fileIds) {
        this.fileIds = fileIds;
    }

    private List<FriendCircleFile> files = new ArrayList<>();

    public List<FriendCircleFile> getFiles() {
        return files;
    }

    /**
     * A null map from json2Map returns an empty list with no error code set. A missing errCode
     * makes errCode.equals throw NullPointerException, so the envelope must carry one. checkResult
     * sees every parsed envelope before the code is tested.
     */
    public static FriendCircleFileList parseResult(AppContext context, String content) {
        FriendCircleFileList fileList = new FriendCircleFileList();
        Map<String, Object> objectMap = JsonUtil.json2Map(content);
        if (objectMap != null) {
            String errCode = (String) objectMap.get("errCode");
            checkResult(context, errCode, (String) objectMap.get("errMessage"));
            if (errCode.equals("0")) {
                String json = JsonUtil.object2Json(objectMap.get("data"));
                if (StringUtils.isNotEmpty(json)) {
                    // The parsed list replaces the empty instance, so the error code set below
                    // lands on it; an empty data value leaves the empty instance, which still gets
                    // code "0".
                    fileList = parseFiles(json);
                }
            } else {
                fileList.setErrorMsg((String) objectMap.get("errMessage"));
            }
            fileList.setErrorCode(errCode);
            objectMap.clear();
        }
        return fileList;
    }

    /**
     * Expects a JSON array of file objects; each element is re-serialised and parsed again as a
     * map, and a missing key leaves that FriendCircleFile field at its default. Each key feeds the
     * setter written beside it, whatever the two are named, so code that reads a FriendCircleFile
     * must follow this pairing.
     */
    public static FriendCircleFileList parseFiles(String content) {
        FriendCircleFileList fileList = new FriendCircleFileList();
        if (StringUtils.isNotEmpty(content)) {
            List<Object> objectList = JsonUtil.json2List(content);
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < objectList.size(); i++) {
                Map<String, Object> objectMap = JsonUtil.json2Map(JsonUtil.object2Json(objectList.get(i)));
                FriendCircleFile friendFile = new FriendCircleFile();
                if (objectMap.get("fileID") != null) {
                    // The double cast requires the parsed number to be a Double; 1024.0 becomes
                    // 1024, and any fraction is dropped.
                    friendFile.setFileId((long) ((double) objectMap.get("fileID")));
                }
                if (objectMap.get("filePath") != null) {
                    friendFile.setTitle((String) objectMap.get("filePath"));
                }
                if (objectMap.get("fileName") != null) {
                    friendFile.setLocalPath((String) objectMap.get("fileName"));
                }
                if (objectMap.get("fileSize") != null) {
                    friendFile.setTotalSize((long) ((double) objectMap.get("fileSize")));
                }
                if (objectMap.get("deleteTime") != null) {
                    friendFile.setUpdateTime((long) ((double) objectMap.get("deleteTime")));
                }
                if (objectMap.get("createTime") != null) {
                    friendFile.setExpireTime((long) ((double) objectMap.get("createTime")));
                }
                if (objectMap.get("downloadNumber") != null) {
                    // String.valueOf keeps the parsed form, so a Double 3.0 is stored as "3.0",
                    // not "3".
                    friendFile.setRawSize(String.valueOf(objectMap.get("downloadNumber")));
                }
                if (objectMap.get("createUserID") != null) {
                    friendFile.setCreateTime((long) ((double) objectMap.get("createUserID")));
                }
                if (objectMap.get("createUsername") != null) {
                    friendFile.setUrl((String) objectMap.get("createUsername"));
                }
                if (objectMap.get("createNickname") != null) {
                    friendFile.setThumbUrl((String) objectMap.get("createNickname"));
                }
                if (objectMap.get("createAvatar") != null) {
                    friendFile.setPreviewUrl((String) objectMap.get("createAvatar"));
                }
                if (objectMap.get("createGroupMark") != null) {
                   friendFile.setMd5((String) objectMap.get("createGroupMark"));
                }
                if (objectMap.get("effectDay") != null) {
                    friendFile.setExtension((String) objectMap.get("effectDay"));
                }
                if (objectMap.get("key") != null) {
                    friendFile.setMimeType((String) objectMap.get("key"));
                }
                if (objectMap.get("fileType") != null) {
                    friendFile.setProgress((int) ((double) objectMap.get("fileType")));
                }
                if (objectMap.get("downloadUrl") != null) {
                    // The download URL passes through UriUtil.resolveUrl before it is stored.
                    friendFile.setFileName(UriUtil.resolveUrl((String) objectMap.get("downloadUrl")));
                }
                // The comma is skipped after the last element, so IDs 5, 7 and 9 give "5,7,9" with
                // no trailing separator; an element without fileID still contributes whatever
                // getFileId returns by default.
                stringBuffer.append(friendFile.getFileId());
                if (i != objectList.size() - 1) {
                    stringBuffer.append(",");
                }
                fileList.getFiles().add(friendFile);
            }
            fileList.setFileIds(stringBuffer.toString());
        }
        return fileList;
    }
}
