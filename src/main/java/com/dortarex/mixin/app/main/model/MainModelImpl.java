/*
 * Fetches server hosts and token status over HTTP POST. fetchServerHosts sends the version code,
 * plus the user ID when logged in, through executePost. It then parses the JSON body, with control
 * characters removed, into a list Result. queryTokenStatus instead posts synchronously through
 * OkGoUtils and parses the reply into a map Result.
 */
package com.dortarex.mixin.app.main.model;

import android.content.Context;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.base.bean.Result;
import com.dortarex.mixin.config.SPConfig;
import com.dortarex.mixin.config.Urls;
import com.dortarex.mixin.exception.AppException;
import com.dortarex.mixin.lib.okgo.OkGoUtils;
import com.dortarex.mixin.lib.okgo.model.HttpParams;
import com.dortarex.mixin.lib.okgo.request.PostRequest;
import com.dortarex.mixin.utils.CountyUtil;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.utils.UIHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Response;

public class MainModelImpl implements MainModel {

    @Override
    public Result fetchServerHosts(Context context) {


        // Each branch of the country check picks the same lookup URL, so the request target does
        // not depend on the country code.
        String url = Urls.getInstance().getIpLookupUrl();
        if(CountyUtil.isChina(UIHelper.getCountryCode(context))) {
            url=Urls.getInstance().getIpLookupUrl();
        }else{
            url=Urls.getInstance().getIpLookupUrl();

        }


        HttpParams params = new HttpParams();
        params.put("v", AppContext.getInstance().getVersionCode());
        // The user ID is added only when SPConfig reports a logged-in session; otherwise the
        // request carries just the version code.
        if (SPConfig.isLoggedIn(AppContext.getInstance())) {
            params.put("userID", AppContext.getInstance().getUserId());
        }
        try {
            LogUtil.logDebug("dds_net", "url:" + url);
            String json = executePost(url, params);
            LogUtil.logDebug("dds_net", "getIp:\n" + json);
            return Result.fromJsonList(json);
        } catch (AppException e) {
            LogUtil.logError("dds_net", e.toString());
            return null;
        }
    }

    /**
     * Posts the token with tokenType fixed at 0 and parses the reply as a map Result; failures
     * propagate as AppException.
     */
    public Result queryTokenStatus(String token, int deviceType, int type) throws AppException {
        HttpParams params = new HttpParams();
        params.put("tokenType", 0);
        params.put("token", token);
        params.put("deviceType", deviceType);
        params.put("type", type);


        String json = OkGoUtils.postRequestSync(Urls.getInstance().getSaveTokenUrl(), params);
        return Result.fromJsonMap(AppContext.getInstance(), json);
    }

    /**
     * Sends a blocking POST with a 10,000 ms connect timeout, a 30,000 ms read timeout and an
     * explicit Host header from Urls, and returns the body text.
     */
    public static String executePost(String url, HttpParams params) throws AppException {

        PostRequest request =
                OkGoUtils.postRequest(url, params)
                        .readTimeout(30 * 1000L)
                        .connectTimeout(10 * 1000L)
                        .header("Host", Urls.getInstance().getHostName(false, false));

        request.header("Accept", "application/json");

        try {
            Response response = request.execute();
            final boolean successful = response.isSuccessful();
            // A non-2xx status closes the unread body to release the connection, then throws an
            // AppException built from the status code.
            if (!successful) {
                response.body().close();
                throw AppException.forCode(response.code());
            }
            String json = response.body().string();
            // Strips every ASCII control character, including newlines and tabs, both between JSON
            // tokens and inside string values.
            json = json.replaceAll("\\p{Cntrl}", "");
            return json;
        } catch (SocketTimeoutException e) {
            throw AppException.forSocket(e);
        } catch (IOException e) {
            throw AppException.classifyNetwork(e);
        }
    }
}
