/*
 * Builds a grid of faces in code, with the column count and display type chosen from the package
 * id. The faces are queried on an io thread and handed to showFaces on the main thread, which
 * builds the adapter and the click listener. Each tap becomes one of three notifyActivity ids,
 * according to the adapter's display type and the tapped position.
 */
package com.dortarex.mixin.app.emoticon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.message.adapter.EmotionGridViewAdapter;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.config.EnumType;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The faces of one package, whose id comes in the arguments under "emotion_pkg_id". Package 0
 * holds the small faces: a tap adds the face to the input (the last cell deletes); any other
 * package holds big faces, which are sent at once. The host hears of taps through
 * notifyActivity.
 */
public class EmojiCommFragment1 extends BaseFragment {

    private GridView gridView;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(getContext());
        // Without arguments the package id is 0, which selects the small faces.
        final long packageId = args == null ? 0 : args.getLong("emotion_pkg_id", 0);
        final int displayType = packageId == 0 ? EnumType.DisPlayContentType.SMALL.code : EnumType.DisPlayContentType.BIG.code;
        // Small faces take 7 columns, big faces 4.
        final int columns = packageId == 0 ? 7 : 4;
        // The column count is set at once; the adapter comes later, when the query returns.
        gridView.setNumColumns(columns);
        Observable.create(new Observable.OnSubscribe<List<FacesBean>>() {
            @Override
            public void call(Subscriber<? super List<FacesBean>> subscriber) {
                // Queries the faces of this package for the logged-in user, with an empty string
                // as the third argument.
                subscriber.onNext(FacesDataPageUtil.getInstance(appContext).queryFaces(packageId, appContext.getUserId(), ""));
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FacesBean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<FacesBean> faces) {
                        // Each cell gets one column's share of the screen width by integer
                        // division. A 1080 px screen gives 1080 / 7 = 154 px for small faces and
                        // 1080 / 4 = 270 px for big ones.
                        showFaces(faces, displayType, getResources().getDisplayMetrics().widthPixels / columns);
                    }
                });
        return gridView;
    }

    private void showFaces(List<FacesBean> faces, int displayType, int cellSize) {
        // A new adapter and listener are made for each list of faces delivered.
        final EmotionGridViewAdapter adapter = new EmotionGridViewAdapter(getContext(), faces, cellSize, displayType);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter carries the same display type it was built with in showFaces.
                if (adapter.getDisplayType() == EnumType.DisPlayContentType.SMALL.code) {
                    // The last position is taken as the delete cell. With 21 cells, position 20
                    // sends the back id and positions 0 to 19 add their face.
                    if (position == adapter.getCount() - 1) {
                        notifyActivity(R.id.message_emoji_small_back, null);
                    } else {
                        notifyActivity(R.id.message_emoji_small_add, adapter.getFace(position));
                    }
                } else {
                    notifyActivity(R.id.message_emoji_big_send, adapter.getFace(position));
                }
            }
        });
    }
}
