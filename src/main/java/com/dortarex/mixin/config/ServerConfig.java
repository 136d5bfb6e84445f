/*
 * Resolves the server endpoints the app connects to: the TPN host, the TPN and push ports, the
 * one-way, two-way and Taian HTTP base addresses, and the WebRTC websocket address. Each getter
 * reads the matching entry from SPConfig's server_config file on every call and substitutes a
 * built-in default when that entry is empty. A host saved through Urls.saveServerHosts therefore
 * takes effect on the next call. A stored host may carry a port after a colon, which getHost
 * strips and the port getters parse.
 */
package com.dortarex.mixin.config;

import android.content.Context;
import android.text.TextUtils;

import com.dortarex.mixin.AppContext;
import com.dortarex.mixin.utils.LogUtil;

import java.util.HashMap;

public class ServerConfig {
    /**
     * A lookup on this static map yields null for a missing key. getPushPort consults its
     * "push_tcp_port" entry only while the map is non-empty.
     */
    public static HashMap<String, String> configCache = new HashMap<>();

    public static void init(Context ctx) {
    }

    public static String getHost() {
        String host = configCache.get("host");
        String realHost = "";
        String tpnHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.tpnHostKey);
        if (TextUtils.isEmpty(tpnHost)){
            realHost = "203.0.113.10";
        }else{
            // Keeps the text before the first colon, so "h:8110" yields "h", and an entry without
            // a colon is returned whole.
            realHost = tpnHost.split(":")[0];
        }
        return realHost;
    }

    /**
     * TPN port: the one tpn_host names ("host:port"), as push_host names the long connection's; else 8110.
     */
    public static int getTpnPort(){
        String tpnHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.tpnHostKey);
        if (!TextUtils.isEmpty(tpnHost)&&tpnHost.contains(":")){
            // Uses the text between the first and second colon, and a non-numeric port makes
            // parseInt throw NumberFormatException.
            return Integer.parseInt(tpnHost.split(":")[1]);
        }
        return 8110;
    }

    public static String getOneWayUrl(){
        String httpUrlHost = configCache.get("one_way_host");
        String realHost = "";
        String urlHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.oneWayHostKey);
        LogUtil.logError("tpn_SPConfig","获取单向urlhost "+urlHost);
        if (TextUtils.isEmpty(urlHost)){
            realHost = "https://203.0.113.10:4429/";
        }else{
            realHost = urlHost;
        }
        // Makes the result always end in "/", which Urls relies on when it appends "v1" or paths
        // without a leading slash.
        if (!realHost.endsWith("/")){
            realHost = realHost+"/";
        }
        return realHost;
    }

    public static String getTwoWayUrl(){
        String httpUrlHost = configCache.get("two_way_host");
        String realHost = "";
        String urlHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.twoWayHostKey);
        if (TextUtils.isEmpty(urlHost)){
            realHost = "https://203.0.113.10:4430/";
        }else{
            realHost = urlHost;
        }
        if (!realHost.endsWith("/")){
            realHost = realHost+"/";
        }
        return realHost;
    }

    /**
     * Base of the Links tab's pages (TaianFragment), from the stored "taian_host".
     */
    public static String getTaianUrl(){
        String urlHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.taianHostKey);
        String realHost = TextUtils.isEmpty(urlHost) ? "https://203.0.113.1:10028/" : urlHost;
        return realHost.endsWith("/") ? realHost : realHost+"/";
    }

    /**
     获取端口号
     */
    public static int getPushPort(){
        // Precedence is a port in push_host first, then configCache's push_tcp_port when the cache
        // is non-empty, then 4431. For example, a push_host of "h:5000" returns 5000 whatever the
        // cache holds.
        String port = configCache.get("push_tcp_port");
        int realPort = 4431;
        if (configCache.size()!=0){
            if (!TextUtils.isEmpty(port)){
                realPort = Integer.parseInt(port);
            }
        }
        String host = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.pushHostKey);
        if (!TextUtils.isEmpty(host)&&host.contains(":")){
            String[] s = host.split(":");;
            realPort = Integer.parseInt(s[1]);
        }
        return realPort;
    }

    /**
     获取webrtc连接
     */
    public static String getWebRtcUrl(){
        // the stored "webrtc_host" (host:port) names the signalling server, else tpn_host's port 4433
        String webrtcHost = SPConfig.getServerConfig(AppContext.getInstance(),SPConfig.webrtcHostKey);
        if (!TextUtils.isEmpty(webrtcHost)){
            return "wss://"+webrtcHost;
        }
        if (!TextUtils.isEmpty(getHost())){
            String s = "wss://"+getHost()+":4433";
            LogUtil.logError("dds_webrtc",s);
            return s;
        }
        // Reached only when getHost returns empty, that is when tpn_host is set but has nothing
        // before its first colon, because getHost otherwise falls back to its own default.
        return "wss://203.0.113.10:4433";
    }
}
