/*
 * Full-screen pager over a list of pictures, with a checkbox that adds the picture on screen to,
 * or removes it from, a working copy of the selection. The lists come from the intent or, when
 * absent, are copied from the picker's static lists, so edits here change only the copy until it
 * is returned. Page changes, checkbox taps, and the done and back actions all update the shared
 * position and selectImages. Every exit goes through finishWithResult.
 */
package com.dortarex.mixin.base.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.album.bean.LocalMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through pictures full screen and lets the user change the selection. The result (request
 * code 68) carries "outputList" (the selection), "isDone" (true when the user confirmed here) and
 * "SendoriginalImage".
 */
public class ImagePreviewActivity extends BaseActivity {

    private static final int REQUEST_PREVIEW = 68;

    /**
     * images holds the pages and position is the index of the one on screen. selectImages is the
     * working selection that becomes the result.
     */
    private List<LocalMedia> images;
    private ArrayList<LocalMedia> selectImages;
    private int maxSelectNum;
    private int position;
    private boolean sendOriginalImage;
    private boolean barsShown = true;

    private Toolbar toolbar;
    private View topBar;
    private View bottomBar;
    private CheckBox checkBox;
    private ImageView originalImage;
    private TextView doneText;

    /**
     * Null lists stand for the picker's static lists ImageSelectActivity2.previewMedia and
     * allSelectedMedia, so large lists need not pass through the Intent.
     */
    public static void startPreview(Activity activity, List<LocalMedia> images, List<LocalMedia> selectImages, int maxSelectNum, int position) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        if (images != null) {
            // Copies go in as ArrayList because putExtra needs a Serializable and List is not one.
            // LocalMedia must be Serializable too.
            intent.putExtra("previewList", new ArrayList<>(images));
        }
        if (selectImages != null) {
            intent.putExtra("previewSelectList", new ArrayList<>(selectImages));
        }
        intent.putExtra("maxSelectNum", maxSelectNum);
        intent.putExtra("position", position);
        activity.startActivityForResult(intent, REQUEST_PREVIEW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_activity_image_preview);

        Intent intent = getIntent();
        images = intent.hasExtra("previewList")
                ? (List<LocalMedia>) intent.getSerializableExtra("previewList")
                : new ArrayList<>(ImageSelectActivity2.previewMedia);
        selectImages = intent.hasExtra("previewSelectList")
                ? (ArrayList<LocalMedia>) intent.getSerializableExtra("previewSelectList")
                : new ArrayList<>(ImageSelectActivity2.allSelectedMedia);
        // 9 is used when the caller gave no limit.
        maxSelectNum = intent.getIntExtra("maxSelectNum", 9);
        position = intent.getIntExtra("position", 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        topBar = findViewById(R.id.rl_album_preview_top);
        bottomBar = findViewById(R.id.rl_album_preview_bottom);
        checkBox = (CheckBox) findViewById(R.id.cb_album_preview_check);
        originalImage = (ImageView) findViewById(R.id.iv_album_preview_original);
        doneText = (TextView) findViewById(R.id.tv_album_preview_done);
        View originalLayout = findViewById(R.id.ll_album_preview_original);
        // As in the picker, the original-image option is offered only when up to 9 may be chosen.
        originalLayout.setVisibility(maxSelectNum == 9 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tv_album_preview_original)).setText(R.string.picker_image_preview_original_select);
        updateOriginalState();

        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_album_preview);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int index) {
                // Each page is built from the picture's path alone. The state adapter may drop
                // pages that scroll out of view and rebuild them later.
                return ImagePreviewFragment.newInstance(images.get(index).getPath());
            }

            @Override
            public int getCount() {
                return images.size();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                position = index;
                updatePageState();
            }
        });
        if (position >= 0 && position < images.size()) {
            // A position outside the list leaves the pager on its first page.
            viewPager.setCurrentItem(position);
        }
        // This is called directly because setCurrentItem reports no page change when the start is
        // page 0, the page already shown.
        updatePageState();
        updateDoneText();

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCurrent();
            }
        });
        originalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag changes only the icon and the SendoriginalImage extra; the pictures
                // themselves are untouched here.
                sendOriginalImage = !sendOriginalImage;
                updateOriginalState();
            }
        });
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming with nothing chosen sends the picture on screen.
                if (selectImages.isEmpty() && position < images.size()) {
                    selectImages.add(images.get(position));
                }
                finishWithResult(true);
            }
        });
    }

    /**
     * A tap on the picture shows or hides the bars.
     */
    public void onPreviewTapped() {
        barsShown = !barsShown;
        topBar.setVisibility(barsShown ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(barsShown ? View.VISIBLE : View.GONE);
    }

    private void toggleCurrent() {
        if (position >= images.size()) {
            return;
        }
        // A picture that is already chosen is removed. Otherwise it is added only while fewer than
        // maxSelectNum are chosen, so with 9 of 9 chosen the tap adds nothing.
        int index = indexOfSelected(images.get(position));
        if (index >= 0) {
            selectImages.remove(index);
        } else if (selectImages.size() < maxSelectNum) {
            selectImages.add(images.get(position));
        }
        // The CheckBox toggled itself when clicked, so this call resets it to the real state. That
        // matters when the limit refused the add.
        updatePageState();
        updateDoneText();
    }

    /**
     * Items are matched by path, since the lists may hold copies.
     */
    private int indexOfSelected(LocalMedia media) {
        for (int i = 0; i < selectImages.size(); i++) {
            String path = selectImages.get(i).getPath();
            // A null path never matches, so an item with one is never seen as chosen.
            if (path != null && path.equals(media.getPath())) {
                return i;
            }
        }
        return -1;
    }

    private void updatePageState() {
        if (position < images.size()) {
            // On the third of five pictures (position 2), the title reads 3/5.
            setTitle((position + 1) + "/" + images.size());
            checkBox.setChecked(indexOfSelected(images.get(position)) >= 0);
        }
    }

    private void updateDoneText() {
        if (selectImages.isEmpty()) {
            doneText.setText(R.string.album_select_done);
        } else {
            // With 3 chosen out of 9, the label is album_done_num filled with 3 and 9.
            doneText.setText(getString(R.string.album_done_num, selectImages.size(), maxSelectNum));
        }
    }

    private void updateOriginalState() {
        // This is also called from onCreate, so the icon starts out matching the initial false
        // flag.
        originalImage.setImageResource(sendOriginalImage ? R.drawable.nativepicture : R.drawable.nativepicture_normal);
    }

    private void finishWithResult(boolean isDone) {
        Intent data = new Intent();
        data.putExtra("isDone", isDone);
        data.putExtra("SendoriginalImage", sendOriginalImage);
        data.putExtra("outputList", selectImages);
        // RESULT_OK is set for both confirm and back, so isDone is what tells them apart.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Leaving without confirming hands the changed selection back to the grid.
        finishWithResult(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow leaves the same way as the back key, without confirming.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
