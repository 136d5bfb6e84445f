/*
 * Fetches the sticker-package catalogue. loadFacePackageList posts to the faces URL, turns the
 * response body into a String through StringConvert, and wraps the call as an RxJava Observable
 * with RxAdapter. Each response is then mapped to a FacesPackageBeanList.
 */
package com.dortarex.mixin.app.emoticon.model;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBeanList;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.convert.StringConvert;
import com.dortarex.mixin.lib.okrx.RxAdapter;
import com.dortarex.mixin.utils.LogUtil;

import rx.functions.Func1;

public class EmojiModelImpl implements EmojiModel {
    public EmojiModelImpl() {
    }

    public rx.Observable<FacesPackageBeanList> loadFacePackageList() {
        return OkGoUtils.postRequest(Urls.getInstance().getFacesUrl(), null, false).transform(StringConvert.create(), RxAdapter.create()).map(new Func1<String, FacesPackageBeanList>() {
            @Override
            public FacesPackageBeanList call(String response) {
                // The raw body is logged before parsing, so a response that fails to parse still
                // appears in the debug log.
                LogUtil.logDebug("dds_net", "getFacePackageList:\n" + response);
                return FacesPackageBeanList.parseResponse(AppContext.getInstance(), response);
            }
        });
    }
}
