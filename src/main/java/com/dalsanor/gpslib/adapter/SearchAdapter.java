/*
 * Binds a list of SearchAddressInfo entries to rows inflated from R.layout.item_adapter, filling
 * title, address and a check mark from each entry. Unlike AddressAdapter, every row, including the
 * first, shows its address line.
 */
package com.dalsanor.gpslib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsanor.gpslib.R;
import com.dalsanor.gpslib.bean.SearchAddressInfo;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SearchAddressInfo> addresses;

    public SearchAdapter(Context context, ArrayList<SearchAddressInfo> addresses) {
        this.context = context;
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and does not reuse convertView.
        View view = View.inflate(context, R.layout.item_adapter, null);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView des = (TextView) view.findViewById(R.id.des);
        ImageView check = (ImageView) view.findViewById(R.id.check);
        SearchAddressInfo poi = addresses.get(position);
        // GONE removes the check mark's space entirely when unchecked, so the row's other views
        // can take up that width.
        if (poi.checked)
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.GONE);
        address.setText(poi.title);
        des.setText(poi.address);
        return view;
    }
}
