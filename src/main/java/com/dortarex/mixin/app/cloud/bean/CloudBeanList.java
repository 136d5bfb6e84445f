/*
 * Turns a JSON list response into CloudBaseInfo items. parseResponse reads the error code and
 * message and passes them to checkResult. On code "0" it turns the data field back into JSON text
 * and hands it to parseItems, which builds one item per array element from the fields that are
 * present.
 */
package com.dortarex.mixin.app.cloud.bean;

import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.ImageTypeIcon;
import com.dortarex.mixin.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudBeanList extends BaseBean {

	private List<CloudBaseInfo> items;

	public CloudBeanList() {
		items = new ArrayList<CloudBaseInfo>();
	}

	public static CloudBeanList parseResponse(AppContext appContext, String jsonResponse) {
		CloudBeanList bean = new CloudBeanList();
		String data = "";

		Map<String, Object> res = JsonUtil.json2Map(jsonResponse);
		if (res != null) {
			// The cast and the later equals call require errCode to be present and to be a string.
			String errorCode = (String) res.get("errCode");
			String errorMessage = (String) res.get("errMessage");
			checkResult(appContext, errorCode, errorMessage);
			if (errorCode.equals("0")) {
				// The data object is serialized back to text so that parseItems can parse it as a
				// list.
				data = JsonUtil.object2Json(res.get("data"));
				if (!TextUtils.isEmpty(data)) {
					bean = parseItems(data);
				}
				// The error code is set only on success; on failure only the message is set.
				bean.setErrorCode(errorCode);
			} else {
				bean.setErrorMsg(errorMessage);
			}
			res.clear();
		}
		return bean;
	}

	/**
	 * JSON numbers come back as Double here, so each one is unboxed and then cast. For example, a
	 * fileID of 1234.0 becomes 1234L. Missing keys keep the constructor defaults.
	 */
	private static CloudBeanList parseItems(String data) {
		CloudBeanList bean = new CloudBeanList();
		if (!TextUtils.isEmpty(data)) {
			List<Object> list = JsonUtil.json2List(data);
			int size = list.size();
			for (int i = 0; i < size; i++) {
				String json = JsonUtil.object2Json(list.get(i));
				Map<String, Object> item = JsonUtil.json2Map(json);
				CloudBaseInfo cloudBaseInfo = new CloudBaseInfo();
				if (item.get("fileID") != null)
					cloudBaseInfo.setFileId((long) ((double) (Double) item.get("fileID")));
				if (item.get("fileName") != null)
					cloudBaseInfo.setFileName((String) item.get("fileName"));
				if (item.get("fileType") != null)
					cloudBaseInfo.setFileType((int) (double) (Double) item.get("fileType"));
				if (item.get("thumb") != null)
					cloudBaseInfo.setThumb((String) item.get("thumb"));
				if (item.get("duration") != null)
					cloudBaseInfo.setDuration((long) (double)(Double) item.get("duration"));
				// This must come after fileName and fileType are read. Folders and unnamed files
				// keep iconRes at -1.
				if (!"".equals(cloudBaseInfo.getFileName()) && cloudBaseInfo.getFileType() == EnumType.CloudFolderFile.File.code) {
					cloudBaseInfo.setIconRes(ImageTypeIcon.getFileType(cloudBaseInfo.getFileName()));
				}
				if (item.get("fileSize") != null)
					cloudBaseInfo.setFileSize((long) ((double) (Double) item.get("fileSize")));
				if (item.get("key") != null)
					cloudBaseInfo.setKey((String) item.get("key"));
				if (item.get("updateTime") != null)
					cloudBaseInfo.setUpdateTime((long) ((double) (Double) item.get("updateTime")));
				if (item.get("downloadUrl") != null)
					cloudBaseInfo.setDownloadUrl((String) item.get("downloadUrl"));

				// Every parsed item is tagged with the CloudFiles origin code.
				cloudBaseInfo.setFromType(EnumType.SafeFileFromType.CloudFiles.code);
				bean.getItems().add(cloudBaseInfo);
			}
		}
		return bean;
	}

	public List<CloudBaseInfo> getItems() {
		return items;
	}
}
