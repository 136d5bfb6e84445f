/*
 * Presents a fixed list of GridView pages in a ViewPager. Each page is added to the container when
 * instantiated and removed when destroyed. The view itself is returned as the page key, which lets
 * isViewFromObject compare by identity.
 */
package com.dortarex.mixin.app.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

/**
 * 表情适配器
 */
public class EmotionPagerAdapter extends PagerAdapter {

    private List<GridView> pages;


    public EmotionPagerAdapter(List<GridView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Removes the same GridView instance that instantiateItem added for this position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }


    /**
     * Returns the view itself as the key, so isViewFromObject's identity check matches it.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((ViewPager) container).addView(pages.get(position));
        return pages.get(position);
    }
}
