/*
 * Binds a list of SearchAddressInfo entries to rows inflated from R.layout.item_adapter, showing
 * each entry's title, its address line and a check mark when its checked flag is set. The list is
 * kept by reference, so edits the caller makes to it show once the list widget refreshes.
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

public class AddressAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<SearchAddressInfo> addresses;

    public AddressAdapter(Context context, ArrayList<SearchAddressInfo> addresses) {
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
        // A fresh row is inflated on every call and convertView is not used, so no row view is
        // reused between calls.
        View view = View.inflate(context, R.layout.item_adapter, null);
        TextView address = (TextView) view.findViewById(R.id.address);
        TextView des = (TextView) view.findViewById(R.id.des);
        ImageView check = (ImageView) view.findViewById(R.id.check);
        SearchAddressInfo info = addresses.get(position);
        // Row 0 hides its address line and shows only the title; every later row shows both title
        // and address.
        if (position == 0) {
            des.setVisibility(View.GONE);
        } else
            des.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the check mark's space in the layout, so checked and unchecked rows keep
        // the same width for their text.
        if (info.checked)
            check.setVisibility(View.VISIBLE);
        else
            check.setVisibility(View.INVISIBLE);
        address.setText(info.title);
        des.setText(info.address);
        return view;
    }
}
