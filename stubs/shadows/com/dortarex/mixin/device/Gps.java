package com.dortarex.mixin.device;

// Stands in for what the served AMap packages reach outside the app (Robolectric shadows; the
// packages are instrumented, see robolectric.properties): the phone's position, which the location
// client reports as the one the system property gps.location names ("latitude,longitude address";
// the start's "location" action sets it), else no fix; the map view, whose tiles and rendering
// engine can't be had, shows as a plain placeholder (its map, markers and settings take the app's
// calls and keep nothing); and the place and address searches, whose servers can't be had, which
// answer that the network failed (places) or not at all (addresses).

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.poisearch.PoiSearch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

public class Gps {

    /** System property: "latitude,longitude address" of the phone. */
    public static final String LOCATION = "gps.location";
    /** AMapException's code for a request that could not reach the network. */
    private static final int NO_NETWORK = 1804;

    /** The position as the location client reports it; error code 12 (no fix) when none is named. */
    static AMapLocation fix() {
        AMapLocation location = new AMapLocation("gps");
        String named = System.getProperty(LOCATION);
        if (named == null) {
            location.setErrorCode(12);
            return location;
        }
        String[] parts = named.trim().split("\\s+", 2);
        String[] latLon = parts[0].split(",");
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setAddress(parts.length > 1 ? parts[1] : "");
        location.setErrorCode(0);
        return location;
    }

    @Implements(AMapLocationClient.class)
    public static class Client {
        private AMapLocationListener listener;
        private boolean started;

        @Implementation
        protected void __constructor__(android.content.Context context) {
        }

        /**
         * The option is dropped here, so its interval and once-only settings change nothing; the
         * AMap client reads them to choose between a single fix and repeated ones.
         */
        @Implementation
        protected void setLocationOption(com.amap.api.location.AMapLocationClientOption option) {
        }

        @Implementation
        protected void setLocationListener(AMapLocationListener listener) {
            this.listener = listener;
        }

        /**
         * Each call delivers one fix and then none, posted to the main looper so it arrives after
         * the caller returns, and gps.location is read only when that post runs; the AMap client
         * instead keeps reporting at the option's interval until it is stopped.
         */
        @Implementation
        protected void startLocation() {
            started = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (started && listener != null) listener.onLocationChanged(fix());
            });
        }

        @Implementation
        protected void stopLocation() {
            started = false;
        }

        @Implementation
        protected boolean isStarted() {
            return started;
        }

        @Implementation
        protected void onDestroy() {
            started = false;
        }

        @Implementation
        protected void enableBackgroundLocation(int id, android.app.Notification notification) {
        }
    }

    @Implements(MapView.class)
    public static class Map extends org.robolectric.shadows.ShadowViewGroup {
        @RealObject
        private MapView view;
        private AMap map;

        @Implementation
        protected void onCreate(Bundle state) {
            view.setBackgroundColor(Color.rgb(0xD8, 0xDE, 0xE4));
            TextView word = new TextView(view.getContext());
            word.setText("Map");
            word.setTextColor(Color.DKGRAY);
            view.addView(word, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        @Implementation
        protected AMap getMap() {
            if (map == null) map = Shadow.newInstanceOf(AMap.class);
            return map;
        }

        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }

        @Implementation
        protected void onDestroy() {
        }

        @Implementation
        protected void onLowMemory() {
        }

        @Implementation
        protected void onSaveInstanceState(Bundle state) {
        }
    }

    @Implements(AMap.class)
    public static class Map2d {
        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            return Shadow.newInstanceOf(Marker.class);
        }

        @Implementation
        protected UiSettings getUiSettings() {
            return Shadow.newInstanceOf(UiSettings.class);
        }

        @Implementation
        protected void clear() {
        }

        @Implementation
        protected void moveCamera(com.amap.api.maps2d.CameraUpdate update) {
        }

        @Implementation
        protected void setOnMapClickListener(AMap.OnMapClickListener listener) {
        }

        @Implementation
        protected void setOnCameraChangeListener(AMap.OnCameraChangeListener listener) {
        }
    }

    @Implements(Marker.class)
    public static class Pin {
        @Implementation
        protected void showInfoWindow() {
        }
    }

    @Implements(UiSettings.class)
    public static class Settings {
        @Implementation
        protected void setZoomControlsEnabled(boolean enabled) {
        }

        @Implementation
        protected void setScaleControlsEnabled(boolean enabled) {
        }
    }

    @Implements(PoiSearch.class)
    public static class Places {
        private PoiSearch.OnPoiSearchListener listener;

        @Implementation
        protected void __constructor__(android.content.Context context, PoiSearch.Query query) {
        }

        @Implementation
        protected void setBound(PoiSearch.SearchBound bound) {
        }

        @Implementation
        protected void setOnPoiSearchListener(PoiSearch.OnPoiSearchListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected void searchPOIAsyn() {
            if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onPoiSearched(null, NO_NETWORK));
        }
    }

    @Implements(GeocodeSearch.class)
    public static class Addresses {
        @Implementation
        protected void __constructor__(android.content.Context context) {
        }

        @Implementation
        protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener listener) {
        }

        @Implementation
        protected void getFromLocationAsyn(com.amap.api.services.geocoder.RegeocodeQuery query) {
        }
    }
}
