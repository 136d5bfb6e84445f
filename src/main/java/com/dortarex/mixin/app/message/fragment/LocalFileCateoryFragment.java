package com.dortarex.mixin.app.message.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.activity.LoadFileItemActivity;
import com.dortarex.mixin.base.BaseFragment;

/**
 * 按分类浏览文件：Word, PowerPoint, Excel, PDF, text, archives, apps. A category opens
 * LoadFileItemActivity with its number (the FileCategoryBrowser numbering) as "dataList".
 */
public class LocalFileCateoryFragment extends BaseFragment {

    private static final int[] CATEGORY_NAMES = {R.string.send_word, R.string.send_ppt, R.string.send_excel,
            R.string.send_pdf, R.string.send_txt, R.string.send_zip, R.string.send_apk};

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_local_file_category, container, false);
        ListView listView = (ListView) view.findViewById(R.id.lv_local_file_category);
        String[] names = new String[CATEGORY_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(CATEGORY_NAMES[i]);
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Intent intent = new Intent(getActivity(), LoadFileItemActivity.class);
                intent.putExtra("tag", "categoryBrowser");
                intent.putExtra("dataList", position);
                startActivity(intent);
            }
        });
        return view;
    }
}
