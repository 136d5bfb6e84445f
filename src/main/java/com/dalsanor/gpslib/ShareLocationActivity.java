/*
 * Location picker screen. onCreate sets up the map, the list and the search box, then starts
 * locating once permissions are granted. Each good location fix rebuilds the nearby list, with the
 * device's own position as a checked first row, and starts a search for places around it. A search
 * by name fills a separate list, and the ListView switches between the two adapters, with
 * showingFound recording which is shown. The checked row of the shown list is what Send returns.
 */
package com.dalsanor.gpslib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.dalsanor.gpslib.adapter.AddressAdapter;
import com.dalsanor.gpslib.adapter.SearchAdapter;
import com.dalsanor.gpslib.bean.SearchAddressInfo;
import com.dalsanor.gpslib.utils.MapUtils;

import java.util.ArrayList;

/**
 * Picks a location to send: the device's position and the places around it, or places found by
 * name. The chosen one goes back to the caller under "addressInfo".
 */
public class ShareLocationActivity extends CheckPermissionsActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PoiSearch.OnPoiSearchListener, MapUtils.LonLatListener {

    /** Radius of the places listed around the position, and of the places searched by name, in metres. */
    private static final int NEARBY_RADIUS = 1000;
    /**
     * Applied to searches by name only once a position is known; before the first fix the search
     * has no bound.
     */
    private static final int SEARCH_RADIUS = 50000;

    private MapView mapView;
    private AMap aMap;
    private EditText searchInput;
    private ListView addressList;
    private MapUtils mapUtils;

    /**
     * Null until the first location fix without an error.
     */
    private LatLonPoint position;
    /**
     * Shared with nearbyAdapter, so every change must be followed by notifyDataSetChanged on that
     * adapter.
     */
    private final ArrayList<SearchAddressInfo> nearby = new ArrayList<>();
    private final ArrayList<SearchAddressInfo> found = new ArrayList<>();
    private AddressAdapter nearbyAdapter;
    private SearchAdapter foundAdapter;
    /**
     * Must match the adapter set on the list, because onItemClick and getChosen pick their rows by
     * it.
     */
    private boolean showingFound;

    public static void start(FragmentActivity activity, int requestCode) {
        // The chosen place comes back to the caller's onActivityResult under the given request
        // code.
        activity.startActivityForResult(new Intent(activity, ShareLocationActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        mapView = (MapView) findViewById(R.id.share_location_map);
        // MapView needs its lifecycle calls passed on, starting with onCreate, before getMap is
        // used; the overrides at the end pass on the rest.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.getUiSettings().setZoomControlsEnabled(false);

        findViewById(R.id.share_location_cancel).setOnClickListener(this);
        findViewById(R.id.share_location_send).setOnClickListener(this);
        addressList = (ListView) findViewById(R.id.share_location_list);
        addressList.setOnItemClickListener(this);
        nearbyAdapter = new AddressAdapter(this, nearby);
        foundAdapter = new SearchAdapter(this, found);
        addressList.setAdapter(nearbyAdapter);

        searchInput = (EditText) findViewById(R.id.share_location_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // A search runs only on the keyboard's search action, not while typing.
                    searchPlaces(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An emptied search box shows the places around the position again.
                if (s.length() == 0 && showingFound) {
                    showingFound = false;
                    addressList.setAdapter(nearbyAdapter);
                }
            }
        });

        // When no permission request is made, locating starts at once; otherwise
        // onRequestPermissionsResult starts it.
        if (!requestPermissionsIfNeeded(this, permissions)) {
            startLocating();
        }
    }

    private void startLocating() {
        // The null check makes a second call start nothing new, so one MapUtils is running at
        // most.
        if (mapUtils == null) {
            mapUtils = new MapUtils();
            mapUtils.start(this, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission means locating never starts; an empty result array passes the
        // loop, so locating starts.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        startLocating();
    }

    /**
     * The device's position: it becomes the first, chosen row, and the places around it follow.
     */
    @Override
    public void onLocated(AMapLocation location) {
        // A fix with a nonzero error code is ignored, and the list and map keep what they showed.
        if (location == null || location.getErrorCode() != 0) {
            return;
        }
        position = new LatLonPoint(location.getLatitude(), location.getLongitude());
        // Each fix replaces the whole nearby list, including a row the user had checked, with the
        // new position row checked.
        nearby.clear();
        nearby.add(new SearchAddressInfo(getString(R.string.send_location), location.getAddress(), true, position));
        nearbyAdapter.notifyDataSetChanged();
        showOnMap(position);
        // The empty keyword with only a circular bound lists places around the position;
        // onPoiSearched tells these results apart by that empty keyword.
        PoiSearch.Query query = new PoiSearch.Query("", "", "");
        PoiSearch search = new PoiSearch(this, query);
        search.setBound(new PoiSearch.SearchBound(position, NEARBY_RADIUS));
        search.setOnPoiSearchListener(this);
        search.searchPOIAsyn();
    }

    private void searchPlaces(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        PoiSearch search = new PoiSearch(this, new PoiSearch.Query(keyword, "", ""));
        if (position != null) {
            search.setBound(new PoiSearch.SearchBound(position, SEARCH_RADIUS));
        }
        search.setOnPoiSearchListener(this);
        search.searchPOIAsyn();
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // Any code other than 1000, or a missing result, leaves both lists as they were.
        if (code != 1000 || result == null || result.getPois() == null) {
            return;
        }
        // The keyword of a search by name is not empty; the places around the position have none.
        boolean byName = !TextUtils.isEmpty(result.getQuery().getQueryString());
        // Nearby results are appended after the position row without clearing, so that row stays
        // first; results by name replace the previous ones.
        ArrayList<SearchAddressInfo> target = byName ? found : nearby;
        if (byName) {
            found.clear();
        }
        for (PoiItem item : result.getPois()) {
            target.add(new SearchAddressInfo(item.getTitle(), item.getSnippet(), false, item.getLatLonPoint()));
        }
        // A search by name switches the list to its results even when the nearby list was shown.
        if (byName) {
            showingFound = true;
            addressList.setAdapter(foundAdapter);
        }
        ((android.widget.BaseAdapter) addressList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position parameter here is the row index of the shown list, not the location field.
        // Clearing both lists keeps at most one row checked across them.
        ArrayList<SearchAddressInfo> rows = showingFound ? found : nearby;
        for (SearchAddressInfo info : nearby) {
            info.checked = false;
        }
        for (SearchAddressInfo info : found) {
            info.checked = false;
        }
        SearchAddressInfo chosen = rows.get(position);
        chosen.checked = true;
        ((android.widget.BaseAdapter) addressList.getAdapter()).notifyDataSetChanged();
        showOnMap(chosen.point);
    }

    private void showOnMap(LatLonPoint point) {
        LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
        // Clearing first leaves a single marker on the map.
        aMap.clear();
        aMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.marker)))
                .position(latLng));
        // Moves without animation, to zoom level 17.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
    }

    private SearchAddressInfo getChosen() {
        // Only the shown list is searched, so after a found place was checked and the search box
        // emptied, nothing is returned and Send does nothing.
        for (SearchAddressInfo info : showingFound ? found : nearby) {
            if (info.checked) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Any other click, Cancel included, finishes without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (v.getId() == R.id.share_location_send) {
            SearchAddressInfo chosen = getChosen();
            if (chosen == null) {
                return;
            }
            Intent data = new Intent();
            data.putExtra("addressInfo", chosen);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Locating is stopped before the map is destroyed, and only if it was ever started.
        if (mapUtils != null) {
            mapUtils.stop();
        }
        mapView.onDestroy();
        super.onDestroy();
    }
}
