/*
 * Shows one fixed place, passed in through intent extras, on an AMap 2D map with a marker and an
 * "(address)title" label. It can also hand navigation to that place off to the Gaode or Baidu map
 * app from a bottom sheet. onCreate must run initViews before initMap, because initViews creates
 * the MapView and passes it the saved state that getMap needs. The extras must be read before
 * initMap too, since the marker and camera use point. Location updates run from whichever of
 * onCreate or onRequestPermissionsResult starts MapUtils first, and they stop in onDestroy; each
 * fix adds a marker for the device.
 */
package com.dalsanor.gpslib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dalsanor.gpslib.utils.MapUtils;

import java.util.List;

/**
 * Forwards its own lifecycle calls to mapView, so the map resumes, pauses and is destroyed
 * together with the screen.
 */
public class ShowAddressActivity extends CheckPermissionsActivity implements View.OnClickListener, AMap.OnCameraChangeListener, AMap.OnMapClickListener,  GeocodeSearch.OnGeocodeSearchListener {

    private ImageView backButton;
    private TextView addressText;
    private ImageView shareButton;
    /**
     * These four fields are set once in onCreate from the extras that start() writes, and both
     * navigation URIs reuse them.
     */
    private double longitude;
    private double latitude;
    private String address;
    private String title;

    private MapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private Marker marker;
    private MapUtils mapUtils;
    /**
     * Holds the target with longitude in the first slot and latitude in the second; initMap reads
     * it back in the same crossed order.
     */
    private LatLonPoint point;

    private GeocodeSearch geocodeSearch;

    /**
     * The extra keys written here must match the ones onCreate reads, or the screen falls back to
     * 0 coordinates and a null address and title.
     */
    public static void start(Activity activity,double longitude,double latitude,String address,String title){
        Intent intent = new Intent(activity, ShowAddressActivity.class);
        intent.putExtra("longitude",longitude);
        intent.putExtra("latitude",latitude);
        intent.putExtra("address",address);
        intent.putExtra("title",title);
        activity.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_address);
        // Must come first: it assigns mapView and calls its onCreate, which initMap relies on.
        initViews(savedInstanceState);
        // A missing extra yields 0, which puts the marker at 0,0.
        longitude = getIntent().getDoubleExtra("longitude",0);
        latitude = getIntent().getDoubleExtra("latitude",0);
        address = getIntent().getStringExtra("address");
        title = getIntent().getStringExtra("title");
        // LatLonPoint takes latitude first, so getLatitude() here returns longitude; for example
        // lon 116.4 and lat 39.9 give getLatitude() 116.4.
        point = new LatLonPoint(longitude,latitude);
        // For example, address "X" and title "Y" display "(X)Y"; a null address shows as
        // "(null)Y".
        addressText.setText(String.format("(%s)%s",address,title));
        initMap();
        // Location updates start here when the permissions are held, else once they are granted.
        if(!requestPermissionsIfNeeded(this,permissions)){
            mapUtils = new MapUtils();
            mapUtils.start(this,new MyLonLatListener());
        }

    }

    /**
     * The null check makes listener and marker setup run once per map instance, but the geocoder
     * and the camera move run on every call.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            uiSettings = aMap.getUiSettings();
            uiSettings.setScaleControlsEnabled(true);
            uiSettings.setZoomControlsEnabled(false);
            aMap.setOnMapClickListener((AMap.OnMapClickListener) this);
            aMap.setOnCameraChangeListener((AMap.OnCameraChangeListener) this);

            // With point's crossed slots, this LatLng receives (latitude, longitude), such as
            // (39.9, 116.4).
            marker = aMap.addMarker(new MarkerOptions()
                    .anchor(1.0f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.position)))
                    .position(new LatLng(point.getLongitude(),point.getLatitude())));
            marker.showInfoWindow();
        }
        initGeocodeSearch();
        // Zoom 20 centres the camera tightly on the target marker.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLongitude(), point.getLatitude()), 20));
    }

    /**
     * 初始化Geocoder
     */
    private void initGeocodeSearch() {
        geocodeSearch = new GeocodeSearch(getApplicationContext());
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The null check stops a second MapUtils from starting when onCreate already started one.
        if (allGranted(grantResults) && mapUtils == null) {
            mapUtils = new MapUtils();
            mapUtils.start(this, new MyLonLatListener());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mapView.onSaveInstanceState(outState);
    }

    private void initViews(Bundle savedInstanceState) {
        backButton = (ImageView) findViewById(R.id.base_back);
        backButton.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.mapview);
        // The MapView needs the saved state before getMap() is called in initMap.
        mapView.onCreate(savedInstanceState);
        addressText = (TextView) findViewById(R.id.tv_address_text);
        shareButton = (ImageView) findViewById(R.id.gps_iv_share_location);
        shareButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Compares view identity, so only the two views bound in initViews are handled.
        if(v == backButton){
            finish();
        }else if(v == shareButton){
            showShareDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mapUtils is null when location updates never started.
        if(mapUtils != null){
            mapUtils.stop();
        }
        mapView.onDestroy();
    }

    /**
     * The null checks skip wiring any entry that the bottom sheet layout lacks; each entry
     * dismisses the dialog before it launches the app.
     */
    private void showShareDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.gps_bottom_sheet);
        TextView gaodeView = (TextView) dialog.findViewById(R.id.gps_gaode);
        TextView baiduView = (TextView) dialog.findViewById(R.id.gps_baidu);
        if(gaodeView != null){
            gaodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openGaodeMap();
                }
            });
        }
        if(baiduView != null){
            baiduView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    openBaiduMap();
                }
            });
        }
        dialog.show();
    }

    /**
     * Scans every installed package for an exact name match and returns false when the list is
     * null.
     */
    private boolean isAppInstalled(String packName) {
        final PackageManager packageManager = getPackageManager();
        List<PackageInfo> packbaidu=packageManager.getInstalledPackages(0);

        if (packbaidu!=null) {
            for (PackageInfo info : packbaidu) {
                if(info.packageName.equals(packName)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 以app的方式打开百度地图
     */
    private void openBaiduMap(){
        // Shows a toast and starts nothing when the Baidu app is absent.
        if(!isAppInstalled("com.baidu.BaiduMap")){
            Toast.makeText(this,"请先安装百度地图客户端",Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i1 = new Intent();
        StringBuilder uri = new StringBuilder("baidumap://map/direction?");
        uri.append("destination=latlng:");
        uri.append(latitude).append(",").append(longitude);
        uri.append("|name:").append(address);
        uri.append("&mode=driving");
        uri.append("&src=").append(getPackageName());
        Log.d("dds_test",uri.toString());
        i1.setData(Uri.parse(uri.toString()));
        startActivity(i1);
    }

    /**
     * 以app的方式打开高德地图
     */
    private void openGaodeMap(){
        if(!isAppInstalled("com.autonavi.minimap")){
            Toast.makeText(this,"请先安装高德地图客户端",Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder uri = new StringBuilder("androidamap://navi?");
        uri.append("sourceApplication=").append("SecEMS");
        uri.append("&lon=").append(longitude).append("&lat=").append(latitude);
        uri.append("&poiname=").append(address);
        uri.append("&dev=").append(0);
        uri.append("&style=").append(2);
        Log.d("dds_test",uri.toString());
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri.toString()));
        // Binding the intent to the Gaode package keeps another app from handling the URI.
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);
    }

    /**
     * The camera and map-click callbacks are empty, so panning, zooming and tapping do nothing
     * beyond the map's default behaviour.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * The geocoder is registered with this listener, but both results are ignored.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

    }

    /**
     * Receives fixes from MapUtils and draws the device's own position.
     */
    private class MyLonLatListener implements MapUtils.LonLatListener {

        @Override
        public void onLocated(AMapLocation aMapLocation) {
            double selfLatitude = aMapLocation.getLatitude();
            double selfLongitude = aMapLocation.getLongitude();
            // Every fix adds a new centred marker, and earlier markers are never removed, so
            // repeated fixes leave a trail.
            aMap.addMarker(new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker)))
                    .position(new LatLng(selfLatitude, selfLongitude)));
        }
    }
}
