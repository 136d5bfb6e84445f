/*
 * Shows the "more" page with two rows: one opens the cloud screen and one opens the safe folder
 * list. createView inflates the layout and looks up the rows, and initData attaches the click
 * handler and hides the cloud row when the hosting MainActivity asks for it. onClick routes taps
 * by view id.
 */
package com.dortarex.mixin.app.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.cloud.CloudActivity;
import com.dortarex.mixin.app.main.MainActivity;
import com.dortarex.mixin.base.BaseLazyFragment;

public class MoreFragment extends BaseLazyFragment implements View.OnClickListener{

    private boolean firstLoad = true;
    private RelativeLayout cloudLayout;
    private ImageView cloudIcon;
    private TextView cloudName;
    private RelativeLayout safeLayout;
    private ImageView safeIcon;
    private TextView safeName;
    private TextView safeSubtitle;
    private MainActivity host;

    @NonNull
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, so the container only supplies layout parameters and
        // the returned view is not yet attached.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        cloudLayout = (RelativeLayout) view.findViewById(R.id.rl_more_cloud);
        cloudIcon = (ImageView) view.findViewById(R.id.iv_more_cloud_pic);
        cloudName = (TextView) view.findViewById(R.id.tv_more_cloud_name);

        safeLayout = (RelativeLayout) view.findViewById(R.id.rl_more_safe);
        safeIcon = (ImageView) view.findViewById(R.id.iv_more_safe_pic);
        safeName = (TextView) view.findViewById(R.id.tv_more_safe_name);
        safeSubtitle = (TextView) view.findViewById(R.id.tv_more_safe_sub);

        return view;
    }

    @Override
    protected void initData() {
        cloudLayout.setOnClickListener(this);
        safeLayout.setOnClickListener(this);
        // The host must be a MainActivity; any other activity makes this cast throw a
        // ClassCastException.
        host = (MainActivity) getActivity();

        // GONE removes the cloud row from the layout, so the safe row takes its place.
        if(host.shouldHideCloud()){
            cloudLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void loadData() {
        // Clears firstLoad on the first call and returns at once on every later call; neither path
        // loads anything else.
        if (firstLoad) {
            firstLoad = false;
        } else {
            return;
        }
    }


    @Override
    public void onClick(View v) {
        // Only the two rows use this fragment as their listener, so no other id reaches this
        // switch.
        switch (v.getId()){
            case R.id.rl_more_cloud:
                //云空间
                CloudActivity.start(getActivity());

                break;
            case R.id.rl_more_safe:
                startActivity(new Intent(getActivity(), SafeFolderListActivity.class));
                break;
        }
    }
}
