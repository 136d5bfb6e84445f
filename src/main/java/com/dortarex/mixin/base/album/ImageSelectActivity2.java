/*
 * Lets the user pick photos, videos or both from the device's media store in a three-column grid,
 * optionally taking a new photo, previewing or cropping first, and hands the chosen file paths
 * back to the caller as an "outputList" string list. Intent extras written by launch() choose the
 * content (video only, mixed media or images only) and the mode (1 for multi-select, 2 for single
 * select). onCreate reads the extras, then builds views, adapters and loaders, then wires
 * listeners, then starts loading; that order matters because the listeners and loader callbacks
 * use what the earlier steps create. Pages of media arrive through loader callbacks that fill
 * mediaList, the list the grid adapter shares, while pageNumber, hasMoreData and currentFolderId
 * hold the paging state. Camera, preview and crop results come back through onActivityResult, and
 * each completed pick ends in returnResult.
 */
package com.dortarex.mixin.base.album;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.R;
import com.dortarex.mixin.base.ActivityLifecycleCallbackImpl;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.base.adapter.wrapper.LoadMoreWrapper;
import com.dortarex.mixin.base.album.adapter.ImageFolderAdapter;
import com.dortarex.mixin.base.album.adapter.ImageListAdapter;
import com.dortarex.mixin.base.album.bean.LocalMedia;
import com.dortarex.mixin.base.album.bean.LocalMediaFolder;
import com.dortarex.mixin.base.album.utils.LocalAlbumLoader;
import com.dortarex.mixin.base.album.utils.LocalMediaLoader2;
import com.dortarex.mixin.base.album.widget.FolderWindow;
import com.dortarex.mixin.base.album.widget.GridSpacingItemDecoration;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.WindowUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 图片选择界面
 */
public class ImageSelectActivity2 extends BaseActivity implements View.OnClickListener {
    /**
     * onActivityResult treats results with these codes as camera, preview and crop results;
     * refresh starts the camera with the first one.
     */
    private static final int REQUEST_CREATE_CAMERA = 67;
    private static final int REQUEST_PREVIEW = 68;
    private static final int REQUEST_CROP = 69;

    /**
     * Static, so they outlive any one instance. openPreview refills both just before starting the
     * preview, and onDestroy clears them so the next launch starts empty.
     */
    public static List<LocalMedia> allSelectedMedia = new ArrayList<>();
    public static List<LocalMedia> previewMedia = new ArrayList<>();

    private Toolbar toolbar;
    private TextView folderNameText;
    private TextView previewText;
    private TextView doneText;
    private LinearLayout folderLayout;
    private RecyclerView folderListView;
    private ImageView originalImageButton;
    private TextView originalImageTipText;
    private RelativeLayout bottomBar;
    private LinearLayout originalImageLayout;
    private LoadMoreWrapper loadMoreAdapter;
    private ImageListAdapter imageAdapter;
    private FolderWindow folderWindow;
    private LocalAlbumLoader albumLoader;
    private LocalMediaLoader2 mediaLoader;

    /**
     * These are defaults only; onCreate overwrites each option from the intent extras, using the
     * same defaults when an extra is missing.
     */
    private int maxSelectNum = 5;
    private int selectMode = 1;
    private boolean showCamera = true;
    private boolean enablePreview = true;
    /**
     * Flipped by the original-image button, overwritten by a preview result, and written to
     * preferences in returnResult.
     */
    private boolean sendOriginalImage;
    private boolean enableCrop = false;
    private boolean enableVideo = false;
    private boolean onlyVideo = false;
    /**
     * The file the camera writes to. It is saved in onSaveInstanceState and restored in onCreate
     * because the activity can be recreated while the camera app is in front, and onActivityResult
     * needs the path afterwards.
     */
    private String cameraPath;
    /**
     * Null means no folder filter, the same null that the initial load passes. It is set when a
     * folder is chosen and reused by every load-more request.
     */
    private String currentFolderId;
    /**
     * The same list instance is handed to ImageListAdapter, so the loader callbacks change it in
     * place and then notify the wrapper adapter.
     */
    public List<LocalMedia> mediaList = new ArrayList<>();
    public boolean hasMoreData;
    /**
     * Index of the next page to request. Page 0 is loaded up front, which leaves this at 1, and
     * each load-more result adds one: 0, then 1, then 2.
     */
    private int pageNumber = 0;

    /**
     * Packs every option under the keys that onCreate reads and starts the activity for result
     * with request code 66, so the caller receives the "outputList" paths under that code.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task by clearing the activities
     * above it.
     */
    public static void launch(Activity activity, int selectMode, int maxSelectNum, boolean showCamera, boolean enablePreview, boolean enableCrop, boolean enableVideo, boolean onlyVideo) {
        Intent intent = new Intent(activity, ImageSelectActivity2.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("MaxSelectNum", maxSelectNum);
        intent.putExtra("SelectMode", selectMode);
        intent.putExtra("ShowCamera", showCamera);
        intent.putExtra("EnablePreview", enablePreview);
        intent.putExtra("EnableCrop", enableCrop);
        intent.putExtra("EnableVideo", enableVideo);
        intent.putExtra("OnlyVideo", onlyVideo);
        activity.startActivityForResult(intent, 66);
    }

    /**
     * 多选图片和视频
     */
    public static void launchSingle(FragmentActivity activity, boolean showCamera, int maxSelectNum, boolean enablePreview) {
        // Mode 1 with video on but not video only, so each loader call takes the mixed-media
        // branch.
        launch(activity, 1, maxSelectNum, showCamera, enablePreview, false, true, false);
    }

    public static void launchWithVideo(FragmentActivity activity, boolean showCamera, int maxSelectNum, boolean enablePreview) {
        // OnlyVideo is true, and it is checked before enableVideo in every branch, so the
        // video-only loaders are used and the bottom bar is hidden.
        launch(activity, 1, maxSelectNum, showCamera, enablePreview, false, true, true);
    }

    public static void launchPhotoOnly(FragmentActivity activity, boolean showCamera, int maxSelectNum, boolean enablePreview) {
        // Both video flags are false, so only the image loaders run.
        launch(activity, 1, maxSelectNum, showCamera, enablePreview, false, false, false);
    }

    /**
     * 图片单选并裁剪
     */
    public static void launchVideo(Activity activity, boolean showCamera) {
        // Mode 2 with a limit of one, crop on and video off. Preview is passed false here, and
        // onCreate turns it off for mode 2 anyway, so tapping a picture goes straight to cropping.
        launch(activity, 2, 1, showCamera, false, true, false, false);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_activity_image_select);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.album_select_picture);
        setSupportActionBar(toolbar);

        maxSelectNum = getIntent().getIntExtra("MaxSelectNum", 5);
        selectMode = getIntent().getIntExtra("SelectMode", 1);
        showCamera = getIntent().getBooleanExtra("ShowCamera", true);
        enablePreview = getIntent().getBooleanExtra("EnablePreview", true);
        enableCrop = getIntent().getBooleanExtra("EnableCrop", false);
        enableVideo = getIntent().getBooleanExtra("EnableVideo", false);
        onlyVideo = getIntent().getBooleanExtra("OnlyVideo", false);
        // These overrides run after the extras are read, so they win over the caller: mode 1 with
        // EnableCrop true still ends with crop off.
        if (selectMode == 1) {
            // 多選模式, 不裁剪
            enableCrop = false;
        }

        if (selectMode == 2) {
            // 單選模式, 不預覽
            enablePreview = false;
        }

        if (savedInstanceState != null) {
            cameraPath = savedInstanceState.getString("CameraPath");
        }
        if (enableVideo) {
            toolbar.setTitle(R.string.album_select_picture_video);
        }
        // This runs after the mixed-media title is set, so a video-only launch ends with the
        // video-only title whatever enableVideo holds.
        if (onlyVideo) {
            toolbar.setTitle(R.string.album_select_video);
        }

        // Views and adapters must exist before initListeners attaches to them, and before
        // loadData's callbacks write into them.
        hideEmpty();
        initListeners();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the addIgnoredClass call that refresh makes before opening the camera, so this
        // class is registered there only while the camera is in front.
        ActivityLifecycleCallbackImpl.removeIgnoredClass(ImageSelectActivity2.class);
    }

    /**
     * 发现资源
     */
    private void hideEmpty() {

        // Looks up every view, sets visibility from the options, and creates the folder window,
        // the adapter chain and both loaders.
        folderWindow = new FolderWindow(this);

        folderListView = (RecyclerView) findViewById(R.id.folder_list);
        folderLayout = (LinearLayout) findViewById(R.id.folder_layout);
        bottomBar = (RelativeLayout) findViewById(R.id.rl_imageselect_buttom);
        // The bar holding preview, done and the folder picker is hidden in video-only mode.
        bottomBar.setVisibility(onlyVideo ? View.GONE : View.VISIBLE);
        folderNameText = (TextView) findViewById(R.id.folder_name);
        previewText = (TextView) findViewById(R.id.preview_text);
        doneText = (TextView) findViewById(R.id.done_text);
        originalImageButton = (ImageButton) findViewById(R.id.picker_image_preview_orignal_image);
        originalImageTipText = (TextView) findViewById(R.id.picker_image_preview_orignal_image_tip);
        originalImageLayout = (LinearLayout) findViewById(R.id.lr_orignal_image);
        // The original-image toggle is made visible only when the limit is exactly 9; otherwise
        // its visibility comes from the layout.
        if (maxSelectNum == 9) originalImageLayout.setVisibility(View.VISIBLE);
        originalImageButton.setOnClickListener(this);
        // Done is shown only in multi-select, because in single select a tap returns at once.
        doneText.setVisibility(selectMode == 1 ? View.VISIBLE : View.GONE);
        previewText.setVisibility(enablePreview ? View.VISIBLE : View.GONE);

        folderListView.setHasFixedSize(true);
        // Three columns with 2dp gaps, matching the span count of the GridLayoutManager below.
        folderListView.addItemDecoration(
                new GridSpacingItemDecoration(3,
                        WindowUtils.dip2px(this, 2.0F), false));
        folderListView.setLayoutManager(new GridLayoutManager(this, 3));

        imageAdapter = new ImageListAdapter(this, mediaList, maxSelectNum, selectMode, showCamera, enablePreview);
        // The wrapper adds a load-more footer around the image adapter. The RecyclerView receives
        // the wrapper, so change notifications go to the wrapper.
        loadMoreAdapter = new LoadMoreWrapper(imageAdapter);
        loadMoreAdapter.setLoadMoreView(R.layout.widget_load_more);
        folderListView.setAdapter(loadMoreAdapter);

        albumLoader = new LocalAlbumLoader(this);
        mediaLoader = new LocalMediaLoader2(this);
    }


    private void initListeners() {

        folderLayout.setOnClickListener(this);

        folderWindow.setOnItemClickListener(new ImageFolderAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String folderName, ArrayList<LocalMedia> images) {
            }

            @Override
            public void onFolderSelected(String folderName, String id) {
                // The folder window reports "-1" for the entry that has no folder id. It is stored
                // as null so that later load-more calls query without a folder filter.
                currentFolderId = id.equals(String.valueOf(-1)) ? null : id;
                // Each branch reloads page 0 for the chosen folder and replaces mediaList instead
                // of appending to it. The footer is restored because reaching the end earlier may
                // have set it to 0. pageNumber becomes 1 so the next load-more asks for page 1,
                // and hasMoreData is set true whatever the page size, leaving the next load-more
                // to check it.
                if (onlyVideo) {
                    mediaLoader.loadVideos(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            mediaList.clear();
                            mediaList.addAll(images);
                            imageAdapter.bindImages(mediaList);
                            loadMoreAdapter.setLoadMoreView(R.layout.widget_load_more);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber = 1;
                            hasMoreData = true;
                        }
                    }, id.equals(String.valueOf(-1)) ? null : id, 0);
                } else if (enableVideo) {
                    mediaLoader.loadAllMedia(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            mediaList.clear();
                            mediaList.addAll(images);
                            imageAdapter.bindImages(mediaList);
                            loadMoreAdapter.setLoadMoreView(R.layout.widget_load_more);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber = 1;
                            hasMoreData = true;
                        }
                    }, id.equals(String.valueOf(-1)) ? null : id, 0);
                } else {
                    mediaLoader.loadImages(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            mediaList.clear();
                            mediaList.addAll(images);
                            imageAdapter.bindImages(mediaList);
                            loadMoreAdapter.setLoadMoreView(R.layout.widget_load_more);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber = 1;
                            hasMoreData = true;
                        }
                    }, id.equals(String.valueOf(-1)) ? null : id, 0);
                }
                // The window closes and the label changes at once, before the load callback
                // arrives.
                folderWindow.dismiss();
                folderNameText.setText(folderName);
            }
        });


        imageAdapter.setOnImageSelectChangedListener(new ImageListAdapter.OnImageSelectChangedListener() {

            @Override
            public void onChange(List<LocalMedia> selectImages) {
                // An empty selection disables Done and Preview and restores their default labels.
                // Otherwise the labels are built from the count and the limit, for example 2 and
                // 5.
                boolean enable = selectImages.size() != 0;
                doneText.setEnabled(enable);
                previewText.setEnabled(enable);
                if (enable) {
                    doneText.setText(getString(R.string.album_done_num, selectImages.size(), maxSelectNum));
                    previewText.setText(getString(R.string.album_preview_num, selectImages.size()));
                } else {
                    doneText.setText(R.string.album_select_done);
                    previewText.setText(R.string.album_image_preview);
                }
            }

            @Override
            public void onTakePhoto() {
                // Only CAMERA is checked, but CAMERA and storage write are both requested under
                // code 15. onRequestPermissionsResult looks only at the first result, which is
                // CAMERA.
                if (ContextCompat.checkSelfPermission(ImageSelectActivity2.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ImageSelectActivity2.this,
                            new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15);
                } else {
                    refresh();
                }
            }

            @Override
            public void onPictureClick(LocalMedia image, int position) {
                // Preview comes first, then crop, then a direct return. Mode 2 always has preview
                // off, so a tap there crops or returns.
                if (enablePreview) {
                    openPreview(imageAdapter.getImages(), position);
                } else if (enableCrop) {
                    openCrop(image.getPath());
                } else {
                    returnSinglePath(image.getPath());
                }
            }
        });

        doneText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                returnSelected(imageAdapter.getSelectedImages());
            }
        });

        previewText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Previews only the current selection, starting at its first item.
                openPreview(imageAdapter.getSelectedImages(), 0);
            }
        });

        loadMoreAdapter.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Stops further queries once a short page has marked the end of the data.
                if (!hasMoreData) {
                    return;
                }
                if (onlyVideo) {
                    mediaLoader.loadVideos(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            // A page with fewer than 150 items is treated as the last one. A page
                            // of 150 keeps paging; a page of 120 sets hasMoreData false and
                            // removes the footer with setLoadMoreView(0). Either way the items are
                            // appended and pageNumber advances.
                            if (images.size() < 150) {
                                hasMoreData = false;
                                loadMoreAdapter.setLoadMoreView(0);
                            }
                            mediaList.addAll(images);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber++;
                        }
                    }, currentFolderId, pageNumber);
                } else if (enableVideo) {
                    mediaLoader.loadAllMedia(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            if (images.size() < 150) {
                                hasMoreData = false;
                                loadMoreAdapter.setLoadMoreView(0);
                            }
                            mediaList.addAll(images);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber++;
                        }
                    }, currentFolderId, pageNumber);
                } else {
                    mediaLoader.loadImages(new LocalMediaLoader2.LocalMediaLoadListener() {
                        @Override
                        public void loadComplete(List<LocalMedia> images) {
                            if (images.size() < 150) {
                                hasMoreData = false;
                                loadMoreAdapter.setLoadMoreView(0);
                            }
                            mediaList.addAll(images);
                            loadMoreAdapter.notifyDataSetChanged();
                            pageNumber++;
                        }
                    }, currentFolderId, pageNumber);
                }
            }
        });

    }

    /**
     * Requests the folder list and the first page (page 0, no folder) together; the folder
     * callback only fills the folder window.
     */
    private void loadData() {
        
        if (onlyVideo) {
            albumLoader.loadVideoFolders(new LocalAlbumLoader.LocalAlbumLoadListener() {
                @Override
                public void loadComplete(List<LocalMediaFolder> folders) {
                    folderWindow.setFolders(folders);
                }
            });
            mediaLoader.loadVideos(new LocalMediaLoader2.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<LocalMedia> images) {
                    mediaList.addAll(images);
                    imageAdapter.bindImages(mediaList);
                    loadMoreAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    hasMoreData = true;
                    // Only the video-only first page checks the 150 threshold. The other branches
                    // leave hasMoreData true, so their first load-more decides whether more data
                    // exists.
                    if (images.size() < 150) {
                        hasMoreData = false;
                        loadMoreAdapter.setLoadMoreView(0);
                    }
                }
            }, null, 0);
        } else if (enableVideo) {
            albumLoader.loadAllFolders(new LocalAlbumLoader.LocalAlbumLoadListener() {
                @Override
                public void loadComplete(List<LocalMediaFolder> folders) {
                    folderWindow.setFolders(folders);
                }
            });
            mediaLoader.loadAllMedia(new LocalMediaLoader2.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<LocalMedia> images) {
                    mediaList.addAll(images);
                    imageAdapter.bindImages(mediaList);
                    loadMoreAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    hasMoreData = true;
                }
            }, null, 0);
        } else {
            albumLoader.loadImageFolders(new LocalAlbumLoader.LocalAlbumLoadListener() {
                @Override
                public void loadComplete(List<LocalMediaFolder> folders) {
                    folderWindow.setFolders(folders);
                }
            });
            mediaLoader.loadImages(new LocalMediaLoader2.LocalMediaLoadListener() {
                @Override
                public void loadComplete(List<LocalMedia> images) {
                    mediaList.addAll(images);
                    imageAdapter.bindImages(mediaList);
                    loadMoreAdapter.notifyDataSetChanged();
                    pageNumber = 1;
                    hasMoreData = true;
                }
            }, null, 0);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.folder_layout:
                if (folderWindow.isShowing()) {
                    folderWindow.dismiss();
                } else {
                    final int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // With NO_GRAVITY, x and y are absolute screen coordinates. Subtracting the
                    // window height places the window's bottom at the top of the folder row: a row
                    // top at 1700 with a window height of 800 opens the window at 900.
                    folderWindow.showAtLocation((View) findViewById(R.id.rl_imageselect_buttom), Gravity
                            .NO_GRAVITY, location[0], location[1] - folderWindow.getHeight());
                }
                break;

            case R.id.picker_image_preview_orignal_image:
                // Flips the flag, then updates the icon and marks to match.
                if (!sendOriginalImage) {
                    sendOriginalImage = true;
                } else {
                    sendOriginalImage = false;
                }
                updateOriginalImageState(sendOriginalImage);
                break;
        }
    }

    public void openPreview(List<LocalMedia> images, int position) {

        // previewMedia gets the list to page through (the whole grid or just the selection) and
        // allSelectedMedia gets the current selection. The preview is then started with null
        // lists, the current limit and the start position.
        previewMedia.clear();
        previewMedia.addAll(images);

        allSelectedMedia.clear();
        allSelectedMedia.addAll(imageAdapter.getSelectedImages());

        ImagePreviewActivity.startPreview(this, null, null, maxSelectNum, position);
    }

    /**
     * 启动相机拍照
     */
    public void refresh() {
        // Registered before the capture intent, and undone in onResume. If no app can handle image
        // capture, nothing is launched.
        ActivityLifecycleCallbackImpl.addIgnoredClass(ImageSelectActivity2.class);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraUriLegacy()); // set the image file name
                startActivityForResult(cameraIntent, REQUEST_CREATE_CAMERA);
            } else {
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createCameraUri()); // set the image file name
                startActivityForResult(cameraIntent, REQUEST_CREATE_CAMERA);
            }
        }
    }

    private Uri createCameraUriLegacy() {
        // Creates the cache folder when it is missing. If external storage is not mounted, shows a
        // toast and returns null.
        File path = new File(PathConfig.externalRootDir + "Cache/");
        // 检查SD卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            if (!path.exists()) {
                path.mkdirs();
            }
        } else {
            Toast.makeText(this, R.string.media_error_sdcard_not_ok, Toast.LENGTH_SHORT).show();
            return null;
        }
        // A random UUID prefix gives every shot a new file name in the cache folder.
        cameraPath = PathConfig.externalRootDir + "Cache/" + UUID.randomUUID() + "temp_photo_mobi.jpg";
        return Uri.fromFile(new File(cameraPath));
    }

    private Uri createCameraUri() {
        File path = new File(PathConfig.externalRootDir + "Cache/");
        // 检查SD卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            if (!path.exists()) {
                path.mkdirs();
            }
        } else {
            Toast.makeText(this, R.string.media_error_sdcard_not_ok, Toast.LENGTH_SHORT).show();
            return null;
        }
        cameraPath = PathConfig.externalRootDir + "Cache/" + UUID.randomUUID() + "temp_photo_mobi.jpg";
        File image = new File(cameraPath);
        ContentValues contentValues = new ContentValues(1);
        // Inserts a MediaStore row whose DATA column holds cameraPath. The returned content Uri is
        // where the camera writes, so the photo still ends up at cameraPath for onActivityResult.
        contentValues.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera, preview or crop leaves the grid as it
        // was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                case REQUEST_CREATE_CAMERA:
                    // scan image
                    Uri mediaScanUri = Uri.fromFile(new File(cameraPath));
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaScanUri));
                    if (enableCrop) {
                        // open crop
                        openCrop(cameraPath);
                    } else {
                        // return path
                        returnSinglePath(cameraPath);
                    }
                    break;

                case REQUEST_PREVIEW:

                    if (data == null) {
                        return;
                    }
                    // The preview's original-image choice replaces the local flag. Done returns
                    // its list at once; otherwise its selection is bound back into the grid.
                    boolean isDone = data.getBooleanExtra("isDone", false);
                    boolean sendOriginal = data.getBooleanExtra("SendoriginalImage", false);
                    ArrayList<LocalMedia> imagesSelColle = (ArrayList<LocalMedia>) data.getSerializableExtra("outputList");
                    sendOriginalImage = sendOriginal;
                    if (isDone) {
                        returnSelected(imagesSelColle);
                    } else {
                        imageAdapter.bindSelectImages(imagesSelColle);
                    }
                    break;

                case REQUEST_CROP:
                    // The cropped file's path is returned as a single result.
                    String outputPath = data.getStringExtra("outputPath");
                    returnSinglePath(outputPath);
                    break;
            }
        }
    }

    private void updateOriginalImageState(boolean sendOriginalImage) {
        // Turning the option on marks every item in previewMedia as original and shows the
        // selected tip. Turning it off only swaps the icon.
        if (previewMedia == null) {
            return;
        }
        if (sendOriginalImage) {
            for (int i = 0; i < previewMedia.size(); i++) {
                previewMedia.get(i).markOriginal();
            }
            originalImageTipText.setText(getResources().getString(R.string.picker_image_preview_original_select));
            originalImageButton.setImageResource(R.drawable.nativepicture);
        } else {
            originalImageButton.setImageResource(R.drawable.nativepicture_normal);
        }
    }

    /**
     * return one image data
     *
     * @param outputPath
     */
    public void returnSinglePath(String outputPath) {
        ArrayList<String> list = new ArrayList<>();
        list.add(outputPath);
        returnResult(list);
    }

    /**
     * return image result
     *
     * @param images
     */
    public void returnSelected(List<LocalMedia> images) {
        ArrayList<String> list = new ArrayList<>();
        // Paths are added in the order the given list holds them.
        for (LocalMedia i : images) {
            list.add(i.getPath());
        }
        returnResult(list);
    }

    public void returnResult(ArrayList<String> list) {
        // Stores the original-image flag in the "db_OriginalImage" preferences (mode 0, private)
        // with apply, which writes asynchronously. The paths then go back in the result intent
        // before finishing.
        SharedPreferences pref = appContext.getSharedPreferences("db_OriginalImage", 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("SendOriginalImage", sendOriginalImage);
        editor.apply();
        Intent intent = new Intent()
                .putStringArrayListExtra("outputList", list);
        setResult(RESULT_OK, intent);
        finish();
    }


    public void openCrop(String url) {
        ImageCropActivity.launch(this, url);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path across recreation; see the field comment.
        outState.putString("CameraPath", cameraPath);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 15 is the request made in onTakePhoto. A grant starts the camera; a denial only
        // shows a toast.
        if (requestCode == 15) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refresh();
            } else {
                Toast.makeText(this, R.string.permission_take_photo, Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow finishes without calling setResult, so the caller sees RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        // Both loaders are stopped before the activity goes away, and the static lists are cleared
        // because they would otherwise hold this pick's media into the next launch.
        if (mediaLoader != null) {
            mediaLoader.cancelLoading();
        }
        if (albumLoader != null) {
            albumLoader.release();
        }
        allSelectedMedia.clear();
        previewMedia.clear();
        super.onDestroy();
    }
}
