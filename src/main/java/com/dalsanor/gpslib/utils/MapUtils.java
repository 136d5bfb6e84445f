/*
 * Wraps the AMap location client to get a single position fix. start builds a client in
 * high-accuracy mode, with Wi-Fi scanning and mock locations enabled, registers this object as its
 * listener and begins locating. The first onLocationChanged passes the fix to the caller's
 * listener and then tears the client down. stop tears it down the same way without reporting. A
 * null locationClient marks the idle state, and both paths check it.
 */
package com.dalsanor.gpslib.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class MapUtils implements AMapLocationListener {
    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    //声明AMapLocationClientOption对象
    private AMapLocationClientOption clientOption = null;
    //声明定位回调监听器
    private LonLatListener listener;

    /**
     * 定位服务启动后，当执行到onLocationChanged方法时，说明此时会停止定位。
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        // The null check drops any callback that arrives after stop or after the first fix has
        // been delivered. The listener runs before teardown, so it sees the location while the
        // client still exists.
        if (locationClient != null) {
            listener.onLocated(location);
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
        }
    }

    /**
     * 启动定位
     */
    public void start(Context context, LonLatListener listener) {
        locationClient = new AMapLocationClient(context);
        clientOption = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否需要显示地址信息
        clientOption.setNeedAddress(false);

        locationClient.setLocationListener(this);
        //设置是否强制刷新WIFI
        clientOption.setWifiActiveScan(true);
        //设置是否允许模拟位置
        clientOption.setMockEnable(true);
        // The listener must be stored before startLocation is called, because onLocationChanged
        // calls it without a null check.
        this.listener = listener;
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(clientOption);
        //启动定位
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    public void stop() {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
            locationClient = null;
            clientOption = null;
        }
    }

    public interface LonLatListener {
        void onLocated(AMapLocation location);
    }
}
