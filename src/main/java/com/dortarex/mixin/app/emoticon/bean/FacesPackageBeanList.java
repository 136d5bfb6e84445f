/*
 * Turns a server response into a list of face packages. parseResponse reads the errCode/errMessage
 * envelope and, on code "0", hands the data part to parseList. parseList builds one
 * FacesPackageBean per JSON element and sorts them by id from largest to smallest. The returned
 * object holds the list, possibly empty, plus the error code when the response parsed, and the
 * message on failure.
 */
package com.dortarex.mixin.app.emoticon.bean;

import android.content.Context;

import com.dortarex.mixin.base.bean.BaseBean;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.lib.engine.UriUtil;
import com.dortarex.mixin.utils.JsonUtil;
import com.dortarex.mixin.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class FacesPackageBeanList extends BaseBean {
	
	List<FacesPackageBean> items = new ArrayList<FacesPackageBean>();

	public List<FacesPackageBean> getItems() {
		return items;
	}

	public static FacesPackageBeanList parseResponse(Context context, String text) {
		
		FacesPackageBeanList resultBean = new FacesPackageBeanList();
		
		Map<String, Object> map = JsonUtil.json2Map(text);
		
		if (map != null) {
			
			String errCode = (String) map.get("errCode");
			
			String errMessage = (String) map.get("errMessage");
			
			// Called before branching, with both values, even when the code is "0".
			checkResult(context, errCode, errMessage);
			
			if (errCode.equals("0")) {
				
				String json = JsonUtil.object2Json(map.get("data"));
				
				if (StringUtils.isNotEmpty(json)) {
					
					// Replaces the empty bean with the parsed one, so the error code below must be
					// set after this line to end up on the returned object.
					resultBean = FacesPackageBeanList.parseList(json);
				}
			} else {
				resultBean.setErrorMsg(errMessage);
			}
			
			resultBean.setErrorCode(errCode);

			map.clear();
		}

		// If the text did not parse to a map, an empty list with no error code is returned.
		return resultBean;
	}
	
	public static FacesPackageBeanList parseList(String json) {
		
		FacesPackageBeanList resultBean = new FacesPackageBeanList();
		
		if (StringUtils.isNotEmpty(json)) {
			
			List<Object> items = JsonUtil.json2List(json);
			
			Map<String, Object> map;
			
			FacesPackageBean item;
			
			for (int i = 0; i < items.size(); i++) {
				
				// Each element is written back to JSON and read as a map; numbers in these maps
				// arrive as Double, hence the casts below.
				map = JsonUtil.json2Map(JsonUtil.object2Json(items.get(i)));
				
				item = new FacesPackageBean();
				
				if (map.get("id") != null) {
					
					// For example, 12.0 becomes id 12.
					item.setId((long) ((Double) map.get("id")).doubleValue());
				}
				
				if (map.get("isVip") != null) {
					
					// Parsed from the value's string form, so 1.0 and "1" both give 1.
					item.setVip((int) Double.parseDouble(String.valueOf(map.get("isVip"))));
				}
				
				if (map.get("nameZhCn") != null) {
					
					item.setNameZhCn((String) map.get("nameZhCn"));
				}
				
				if (map.get("detailEn") != null) {
					
					item.setDetailEn((String) map.get("detailEn"));
				}
				
				if (map.get("detailZhCn") != null) {
					
					item.setDetailZhCn((String) map.get("detailZhCn"));
				}
				
				if (map.get("detailZhHant") != null) {
					
					item.setDetailZhHant((String) map.get("detailZhHant"));
				}
				
				if (map.get("nameZhHant") != null) {
					
					item.setNameZhHant((String) map.get("nameZhHant"));
				}
				
				if (map.get("nameEn") != null) {
					
					item.setNameEn((String) map.get("nameEn"));
				}
				
				if (map.get("icons") != null) {

					item.setIcons(UriUtil.resolveUrl((String) map.get("icons")));
				}
				
				if (map.get("download") != null) {
					
					item.setDownload(UriUtil.resolveUrl((String) map.get("download")));
				}
				
				// downloadFlag
				if (map.get("downloadFlag") != null) {
					
					// Only the key's presence matters, not its value; packages without it keep
					// status 0.
					item.setStatus(EnumType.FileControlStatus.NOT.code);
				}
				
				if (map.get("updateTime") != null) {
					
					item.setUpdateTime((long) ((Double) map.get("updateTime")).doubleValue());
				}
				
				resultBean.getItems().add(item);
				
				map.clear();
			}
			
			// 根据id大小由大－－》小进行排序
			sortById(resultBean.getItems());
		}
        
		return resultBean;
	}
	
	private static void sortById(List<FacesPackageBean> packageList) {
    	
    	// The comparator returns the second id minus the first: for ids 3 and 7 it gives 4, so 7
    	// sorts before 3.
    	Collections.sort(packageList, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				
				return compareById((FacesPackageBean) lhs, (FacesPackageBean) rhs);
			}
			
			public int compareById(FacesPackageBean first, FacesPackageBean second) {
				
				return (int) (second.getId() - first.getId());
			}
		});
    }
}
