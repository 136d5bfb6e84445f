/*
 * Holds one search result, with a title, an address line, a coordinate and a checked flag, and
 * moves it between JSON text and Android Parcels. fromJson builds entries from a JSON object
 * string with every key optional. The Parcel constructor and writeToParcel must handle the fields
 * in the same order, and CREATOR routes unparceling through that constructor.
 */
package com.dalsanor.gpslib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddressInfo implements Parcelable {
    public String address;
    public LatLonPoint point;
    public boolean checked;
    public String title;

    public SearchAddressInfo(String title, String address, boolean checked, LatLonPoint point) {
        this.address = address;
        this.point = point;
        this.checked = checked;
        this.title = title;
    }

    /**
     * Parses a JSON object string and fills only the keys present, so a missing longitude or
     * latitude leaves 0 and an object with neither gives point (0, 0). Returns null when the text
     * is not a JSON object or a present value can't be read as the needed type. The checked flag
     * always starts false.
     */
    public static SearchAddressInfo fromJson(String info) {
        try {
            JSONObject obj = new JSONObject(info);
            double lon = 0, lat = 0;
            String addrs = "", title = "";
            if (obj.has("longitude"))
                lon = obj.getDouble("longitude");
            if (obj.has("latitude"))
                lat = obj.getDouble("latitude");
            if (obj.has("address"))
                addrs = obj.getString("address");
            if (obj.has("title"))
                title = obj.getString("title");
            // LatLonPoint takes latitude first, so the arguments go in the order (lat, lon), which
            // is the reverse of the order in which they were read.
            LatLonPoint point = new LatLonPoint(lat, lon);
            return new SearchAddressInfo(title, addrs, false, point);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The two overrides pass the work to typed helpers: one calls the Parcel constructor and the
     * other allocates a SearchAddressInfo array of the requested size.
     */
    public static final Creator<SearchAddressInfo> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return fromParcel(source);
        }
        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public SearchAddressInfo fromParcel(Parcel source) {
            return new SearchAddressInfo(source);
        }

        public SearchAddressInfo[] createArray(int size) {
            return new SearchAddressInfo[size];
        }
    };

    /**
     * Reads address, point, checked as one byte, then title, which is exactly the order
     * writeToParcel writes them. Changing only one side shifts every later read.
     */
    protected SearchAddressInfo(Parcel in) {
        this.address = in.readString();
        this.point = in.readParcelable(LatLonPoint.class.getClassLoader());
        this.checked = in.readByte() != 0;
        this.title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeParcelable(this.point, flags);
        // The boolean is stored as byte 1 or 0, and the constructor decodes it with readByte() !=
        // 0.
        dest.writeByte((byte) (this.checked ? 1 : 0));
        dest.writeString(this.title);
    }
}
