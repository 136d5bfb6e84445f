/*
 * Shows chat pictures in a full-screen pager that zooms out of the tapped thumbnail and shrinks
 * back into it on exit. start packs the tapped message and the thumbnail's size and window
 * position into the intent. onCreate reads the screen size, shows that single image, then loads
 * the chat's picture messages on an io thread and swaps them in on the main thread, jumping to the
 * tapped one by uuid. onPreDraw runs the enter animation once layout is known, and back runs the
 * reverse and finishes when it ends. Long-pressing an image offers copying it into the safe box or
 * a public picture folder.
 */
package com.dortarex.mixin.app.message.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.dortarex.mixin.R;
import com.dortarex.mixin.app.message.MessageService;
import com.dortarex.mixin.app.message.adapter.ImagePreviewAdapter;
import com.dortarex.mixin.app.message.bean.ImageInfo;
import com.dortarex.mixin.app.message.bean.MessageBean;
import com.dortarex.mixin.app.message.widget.HackyViewPager;
import com.dortarex.mixin.app.safebox.bean.SafeFile;
import com.dortarex.mixin.app.safebox.service.SafeService;
import com.dortarex.mixin.app.user.PersonalService;
import com.dortarex.mixin.base.BaseActivity;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.config.PathConfig;
import com.dortarex.mixin.utils.FilesUtil;
import com.dortarex.mixin.utils.IDialogCallBack;
import com.dortarex.mixin.utils.LogUtil;
import com.dortarex.mixin.widget.OptionCenterDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ImagePreViewActivity extends BaseActivity implements ViewTreeObserver.OnPreDrawListener, ImagePreviewAdapter.ItemClick{

    private RelativeLayout rootLayout;
    private HackyViewPager viewPager;
    private TextView pagerText;

    /**
     * Display size in pixels, read once in onCreate; it is the box that computeFitSize fits the
     * image into.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Fitted image size written by computeFitSize and read right after it by onPreDraw and refresh
     * to get the thumbnail-to-full scale.
     */
    private int scaledWidth;
    private int scaledHeight;

    /**
     * Backing list for the pager. It starts with only the tapped image and is cleared and refilled
     * in place when a loader delivers, followed by notifyDataSetChanged.
     */
    private List<ImageInfo> imageList = new ArrayList<>();
    /**
     * The tapped image from the intent; its uuid picks the start page and its geometry is copied
     * onto every loaded image.
     */
    private ImageInfo imageInfo;
    private ImagePreviewAdapter adapter;

    /**
     * Page shown now, kept in step by the page change listener; the long press and both animations
     * index imageList with it.
     */
    private int currentIndex = 0;
    /**
     * Time of the last back press in milliseconds, used to ignore a second press within one
     * second.
     */
    private long lastBackTime = 0;

    String selfAvatar;

    /**
     * Handle of the running database load, so onDestroy can stop its callbacks once the activity
     * is gone.
     */
    private Subscription subscription;

    /**
     * The thumbnail's width, height and window position are stored in the ImageInfo so the preview
     * can start and end its animation on the thumbnail's rectangle; the message fields ride along
     * so the image can be shown and exported.
     */
    public static void start(Activity activity, View view, MessageBean msgBean , int chatType, long friendId, String chatId) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.uuid = msgBean.getUuid();
        imageInfo.seqNo = msgBean.getSeqNo();
        imageInfo.rawContent = msgBean.getRawContent();
        imageInfo.width = view.getWidth();
        imageInfo.height = view.getHeight();

        int[] locations = new int[2];
        // getLocationInWindow writes x into index 0 and y into index 1, the same window
        // coordinates the animations translate against.
        view.getLocationInWindow(locations);
        imageInfo.left = locations[0];
        imageInfo.top = locations[1];
        imageInfo.encryptedKey = msgBean.getEncryptedKey();
        imageInfo.voiceLength = msgBean.getVoiceLength();
        imageInfo.hidden = msgBean.isHidden();
        imageInfo.filePath = msgBean.getFilePath();

        Intent intent = new Intent(activity, ImagePreViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageInfo", imageInfo);

        bundle.putInt("chatType", chatType);
        bundle.putLong("friendId", friendId);
        bundle.putString("chatId", chatId);

        intent.putExtras(bundle);
        LogUtil.logError("dds_info", "chatType " + chatType + " friendId " + friendId  + " chatId " + chatId);
        activity.startActivity(intent);
        // Passing 0 for both turns off the system transition, so only the custom zoom from
        // onPreDraw is seen.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pre_view);

        // Looks up the pager, root layout and page counter before setupViewPager, which uses all
        // three.
        hideEmpty();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        setupViewPager();
        prepareLayout();
    }

    private void hideEmpty() {
        viewPager = (HackyViewPager) findViewById(R.id.viewPager);
        rootLayout = (RelativeLayout) findViewById(R.id.rootView);
        pagerText = (TextView) findViewById(R.id.tv_pager);
        pagerText.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the intent, shows the tapped image at once, wires the page counter and long press, and
     * then starts the background load that replaces the list.
     */
    @SuppressLint("SetTextI18n")
    private void setupViewPager() {
        // Value handed to the adapter, read through PersonalService for the current user id.
        selfAvatar = PersonalService.getInstance(appContext).getUserName(appContext.getUserId());

        Intent intent = getIntent();
        imageInfo = (ImageInfo) intent.getSerializableExtra("imageInfo");

        // A missing chat type falls back to the person code, so an intent without one loads person
        // pictures.
        int chatType = intent.getIntExtra("chatType", EnumType.CHATTYPE.PERSON.code);
        long friendId = intent.getLongExtra("friendId", 0);
        String chatId = intent.getStringExtra("chatId");

        LogUtil.logError("dds_info", "chatTypee " + chatType + " friendIdd  " + friendId + " chatIdd  " + chatId);

        // The pager gets a single page right away so the tapped image can be drawn and animated
        // before the database load finishes.
        imageList.add(imageInfo);
        adapter = new ImagePreviewAdapter(this, imageList, selfAvatar);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);
        // onPreDraw is called before the first frame, when the current page's views have been laid
        // out and can be measured for the enter animation.
        viewPager.getViewTreeObserver().addOnPreDrawListener(this);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @SuppressLint("SetTextI18n")
            @Override
            public void onPageSelected(int position) {
                LogUtil.logError("dds_info", "imageeee + " + position);
                currentIndex = position;
                // The int addition runs before the string join, so position 2 in a list of 5 shows
                // "3/5".
                pagerText.setText(currentIndex + 1 + "/" + imageList.size());
            }
        });

        adapter.setItemClickListener(this);

        loadMessages(chatType, friendId, chatId);
    }

    /*加载聊天中之前的图片*/
    private void loadMessages(int chatType, long friendId, String chatId) {
        if (chatType == EnumType.CHATTYPE.PERSON.code)//个人聊天
        {
            loadPersonPictures(friendId, chatId);
        }
        else if (chatType == EnumType.CHATTYPE.GROUP.code)//群组聊天
        {
            loadGroupPictures(friendId, chatId);
        }
    }

    /*采用线程访问db*/
    private void loadGroupPictures(long friendId, String chatId) {
        Observable observable = Observable.create(
                (Observable.OnSubscribe<List<ImageInfo>>)
                        (subscriber) -> {
                            // The query runs inside the subscribe callback, and subscribeOn below
                            // moves that callback onto an io thread.
                            List<MessageBean> list = MessageService.getInstance(appContext).loadGroupMessagesPage(null, appContext.getUserId(), chatId, false, 2000).getGroupMessages();
                            List<ImageInfo> imageInfoList = new ArrayList<>();
                            //倒序取出图片消息
                            for (int i = list.size() - 1; i >= 0; i--) {
                                MessageBean msgBean = list.get(i);
                                if (msgBean.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
                                    ImageInfo image = new ImageInfo();
                                    image.uuid = msgBean.getUuid();
                                    image.seqNo = msgBean.getSeqNo();
                                    image.rawContent = msgBean.getRawContent();
                                    // Every entry copies the tapped thumbnail's rectangle, so
                                    // whichever page is open when back is pressed shrinks into the
                                    // thumbnail the user tapped.
                                    image.width = imageInfo.width;
                                    image.height = imageInfo.height;
                                    image.left = imageInfo.left;
                                    image.top = imageInfo.top;
                                    image.encryptedKey = msgBean.getEncryptedKey();
                                    image.voiceLength = msgBean.getVoiceLength();
                                    image.hidden = msgBean.isHidden();
                                    image.filePath = msgBean.getFilePath();
                                    imageInfoList.add(image);
                                }
                            }

                            subscriber.onNext(imageInfoList);
                            subscriber.onCompleted();
                        });
        observable = observable.subscribeOn(Schedulers.io());
        // Results are delivered on the main thread, where handleImages may touch the adapter and
        // views.
        observable = observable.observeOn(AndroidSchedulers.mainThread());
        // Raw Subscriber type, so onNext receives Object and casts it back to the list built
        // above.
        subscription = observable.subscribe(new Subscriber(){
            @Override
            public void onNext(Object o) {
                handleImages((List)o);
            }

            @Override
            public void onError(Throwable e) {
                // A failed query is only logged; the pager keeps its single tapped image.
                Logger.e(e.toString());
            }

            @Override
            public void onCompleted() {

            }

            // Replaces the pager content and moves to the tapped image. With several matching
            // uuids the last one wins; with none the pager goes to page 0.
            public void handleImages(List<ImageInfo> list)
            {
                imageList.clear();
                imageList.addAll(list);
                int imageSize = list.size();
                int imagePosition = 0;
                for (int i = 0; i < imageSize; i++) {
                    ImageInfo image = list.get(i);
                    if (image.uuid.equals(imageInfo.uuid)) {
                        imagePosition = i;
                    }
                }

                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(imagePosition);
                pagerText.setText((imagePosition + 1) + "/" + imageList.size());
            }
        });
    }

    /*采用线程访问db*/
    private void loadPersonPictures(long friendId, String chatId) {
        Observable observable = Observable.create(
                (Observable.OnSubscribe<List<ImageInfo>>)
                        (subscriber) -> {
                            List<MessageBean> list = MessageService.getInstance(appContext).loadMessagesPageWithCount(null, appContext.getUserId(), friendId, chatId, false, false, 2000).getOtherMessages();
                            List<ImageInfo> imageInfoList = new ArrayList<>();
                            LogUtil.logError("dds_info", "search db1 " + list.size());
                            //倒序取出图片消息，隐藏消息只取已读且有时长的
                            for (int i = list.size() - 1; i >= 0; i--) {
                                MessageBean msgBean = list.get(i);
                                if (msgBean.getMessageType().equals(EnumType.MessageType.PICTURE.code)) {
                                    // Example: a hidden picture with length 5 that is still unread
                                    // is skipped, while a read one with length 5 is kept.
                                    if (msgBean.isHidden() && (msgBean.getVoiceLength() == 0
                                            || msgBean.getReadStatus() == EnumType.ReadStatus.NOT_READ.code)) {
                                        continue;
                                    }

                                    ImageInfo image = new ImageInfo();
                                    image.uuid = msgBean.getUuid();
                                    image.seqNo = msgBean.getSeqNo();
                                    image.rawContent = msgBean.getRawContent();
                                    image.width = imageInfo.width;
                                    image.height = imageInfo.height;
                                    image.left = imageInfo.left;
                                    image.top = imageInfo.top;
                                    image.encryptedKey = msgBean.getEncryptedKey();
                                    image.voiceLength = msgBean.getVoiceLength();
                                    image.hidden = msgBean.isHidden();
                                    image.filePath = msgBean.getFilePath();
                                    imageInfoList.add(image);
                                }
                            }

                            LogUtil.logError("dds_info", "search db2 " + imageInfoList.size());

                            subscriber.onNext(imageInfoList);
                            subscriber.onCompleted();
                        });
        // Runs the query on an io thread and delivers on the main thread, the same as the group
        // loader.
        observable = observable.subscribeOn(Schedulers.io());
        observable = observable.observeOn(AndroidSchedulers.mainThread());
        subscription = observable.subscribe(new Subscriber(){
            @Override
            public void onNext(Object o) {
                handleImages((List)o);
            }

            @Override
            public void onError(Throwable e) {
                Logger.e(e.toString());
            }

            @Override
            public void onCompleted() {

            }

            // Replaces the pager content and selects the tapped image by uuid, defaulting to page
            // 0 when it is missing from the loaded list.
            public void handleImages(List<ImageInfo> list)
            {
                int imagePosition = 0;

                imageList.clear();
                imageList.addAll(list);
                int imageSize = list.size();
                LogUtil.logError("dds_info", "search db3 " + imageList.size());
                for (int i = 0; i < imageSize; i++) {
                    ImageInfo image = list.get(i);
                    if (imageInfo.uuid.equals(image.uuid)) {
                        imagePosition = i;
                    }
                }

                LogUtil.logError("dds_info", "imagee  " + imagePosition);

                adapter.notifyDataSetChanged();
                viewPager.setCurrentItem(imagePosition);
                // Formats with the default locale; with the match at index 0 of 12 entries the
                // counter shows "1/12".
                pagerText.setText(String.format(Locale.getDefault(), "%d/%d", (imagePosition + 1), imageList.size()));
            }
        });
    }

    /**
     * Returning false for an image without rawContent leaves the long press unhandled; otherwise
     * the press is consumed, even when only the missing-file status is shown.
     */
    @Override
    public boolean onItemLongClick(View view) {
        ImageInfo image = imageList.get(currentIndex);
        if (TextUtils.isEmpty(image.rawContent)) {
            return false;
        }

        final File file1 = new File(image.rawContent);
        final File file2 = new File(image.filePath);
        // Both copies must exist, because the two menu entries read different files: the safe box
        // takes filePath and the gallery export takes rawContent.
        if (!file1.exists() || !file2.exists()) {
            showStatus(R.string.file_does_not_exist);
            return true;
        }

        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.safe_import_to_safe));
        items.add(getString(R.string.save_to_storage));

        OptionCenterDialog dialog = new OptionCenterDialog();
        dialog.show(this, items);

        dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                // A hidden image whose length is zero or more gets a tips dialog instead of either
                // action.
                if (image.hidden && image.voiceLength >= 0) {
                    showDialog((Context) ImagePreViewActivity.this,"",getString(R.string.message_show_big_tips),(IDialogCallBack) null);
                    return;
                }

                // Positions follow the order items were added above: 0 is the safe box entry, 1 is
                // saving to storage.
                switch (position) {
                    case 0:
                        saveToSafe(file2, image.encryptedKey);
                        break;
                    case 1:
                        exportToGallery(file1);
                        break;
                    default:
                        break;
                }
            }
        });

        return true;
    }

    /**
     * Copies the file into the safe pictures folder under a unique name and records it with
     * SafeService, keeping the message's encrypted key. Any exception is logged only and no
     * success status is shown.
     */
    public void saveToSafe(File file, String encryptedKey) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight without
            // loading the pixels, which is all the record needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);

            // The new record's id is the current count plus one; with 7 files stored it becomes 8.
            int id = SafeService.getInstance(appContext).getCount() + 1;
            String path = PathConfig.getSafePicturesDir()
                    + FilesUtil.getUniqueFileName(new File(PathConfig.getSafePicturesDir()), file.getName());
            long imgWidth = options.outWidth;
            long imgHeight = options.outHeight;
            int fileType = EnumType.SafeFileType.PICTURE.code;
            long fileSize = file.exists() ? file.length() : 0;
            String fromWhere = EnumType.SafeFromWhere.SafeBox.source;
            int fromType = EnumType.SafeFileFromType.SafeGallery.code;
            String name = file.getName();

            // The copy is made before the record is added, so an exception from the copy leaves no
            // record behind.
            FilesUtil.copyFile(file.getAbsolutePath(), path);

            SafeFile f = new SafeFile(id, 1, "", name, path, fileSize, imgWidth, imgHeight, 0, encryptedKey,
                    "", fileType, "", fromWhere, fromType);
            SafeService.getInstance(appContext).addFile(f);
            showStatus(R.string.safe_save_success);
        } catch (Exception e) {
            Logger.e("saveToSafe encrypt error:" + e.toString());
        }
    }

    /**
     * Copies the image into the export folder and asks the media scanner to index it so gallery
     * apps can list it.
     */
    public void exportToGallery(File file) {
        // The hash of the source's absolute path is prefixed to the file name, so same-named files
        // from different folders get different targets.
        File dstFile = new File(PathConfig.secEmsImgDir, file.getAbsolutePath().hashCode() + file.getName());
        if (!new File(PathConfig.secEmsImgDir).exists()) {
            new File(PathConfig.secEmsImgDir).mkdirs();
        }

        FilesUtil.copyFileStreams(file, dstFile);

        // The scanner intent takes a file URI built from the absolute path of the copy.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + dstFile.getAbsolutePath())));
        showToast(getString(R.string.safe_export_success, PathConfig.secEmsImgDir));
    }

    @Override
    public boolean onPreDraw() {
        rootLayout.getViewTreeObserver().removeOnPreDrawListener(this);

        final View view = adapter.getCurrentView();
        final ImageView imageView = adapter.getCurrentImageView();

        computeFitSize(imageView);

        final ImageInfo imgInfo = imageList.get(currentIndex);

        // Scale that shrinks the fitted image to the thumbnail: a 270 by 135 thumbnail over a 1080
        // by 540 fit gives 0.25 on both axes.
        final float scaleX = imgInfo.width * 1.0f / scaledWidth;
        final float scaleY = imgInfo.height * 1.0f / scaledHeight;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator arg12) {
                // Progress comes from elapsed time over duration, clamped to 1, so the motion is
                // linear whatever interpolator the animator has.
                long totalTime = arg12.getDuration();
                long currentPlayTime = arg12.getCurrentPlayTime();
                float alpha = 1.0f;

                if(totalTime > 0) {
                    alpha = ((float)currentPlayTime) / ((float)totalTime);
                }

                if(alpha > 1.0f) {
                    alpha = 1.0f;
                }

                // Offset between the thumbnail's centre and the image view's centre: left 40,
                // width 270 and a 1080 wide view give 40 + 135 - 540 = -365.
                int left = imgInfo.left + imgInfo.width / 2 - imageView.getWidth() / 2;
                int top = imgInfo.top + imgInfo.height / 2 - imageView.getHeight() / 2;

                view.setTranslationX((float)ImagePreViewActivity.this.interpolateInt(alpha, Integer.valueOf(left), Integer.valueOf(0)).intValue());
                view.setTranslationY((float)ImagePreViewActivity.this.interpolateInt(alpha, Integer.valueOf(top), Integer.valueOf(0)).intValue());
                view.setScaleX(ImagePreViewActivity.this.interpolateFloat(alpha, Float.valueOf(scaleX), Integer.valueOf(1)).floatValue());
                view.setScaleY(ImagePreViewActivity.this.interpolateFloat(alpha, Float.valueOf(scaleY), Integer.valueOf(1)).floatValue());
                view.setAlpha(alpha);
                // -16777216 is 0xFF000000, so the background blends from fully transparent to
                // opaque black.
                rootLayout.setBackgroundColor(ImagePreViewActivity.this.blendColor(alpha, 0, -16777216));
            }
        });
        addEnterListener(valueAnimator);
        valueAnimator.setDuration(200L);
        valueAnimator.start();
        return true;
    }

    /**
     * Back does not call super, so the activity closes only when the exit animation ends. A press
     * within one second of the last is ignored, and each press resets the timer, so rapid presses
     * keep being dropped.
     */
    @Override
    public void onBackPressed() {
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastBackTime > 1000L) {
            refresh();
        }

        lastBackTime = System.currentTimeMillis();
    }

    /**
     * Exit animation, the reverse of onPreDraw over 200 ms: the current page moves and scales back
     * onto the tapped thumbnail, fades out, and the background goes from black to transparent, and
     * the exit listener then finishes the activity.
     */
    public void refresh() {
        final View view = adapter.getCurrentView();
        final ImageView imageView = adapter.getCurrentImageView();
        computeFitSize(imageView);

        final ImageInfo imgInfo = imageList.get(currentIndex);

        final float scaleX = imgInfo.width * 1.0f / scaledWidth;
        final float scaleY = imgInfo.height * 1.0f / scaledHeight;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                long totalTime = valueAnimator.getDuration();
                long currentPlayTime = valueAnimator.getCurrentPlayTime();
                float alpha = 1.0f;
                if(totalTime > 0) {
                    alpha = ((float)currentPlayTime) / ((float)totalTime);
                }

                if(alpha > 1.0f) {
                    alpha = 1.0f;
                }

                int left = imgInfo.left + imgInfo.width / 2 - imageView.getWidth() / 2;
                int top = imgInfo.top + imgInfo.height / 2 - imageView.getHeight() / 2;
                view.setTranslationX((float)ImagePreViewActivity.this.interpolateInt(alpha, Integer.valueOf(0), Integer.valueOf(left)).intValue());
                view.setTranslationY((float)ImagePreViewActivity.this.interpolateInt(alpha, Integer.valueOf(0), Integer.valueOf(top)).intValue());
                view.setScaleX(ImagePreViewActivity.this.interpolateFloat(alpha, Integer.valueOf(1), Float.valueOf(scaleX)).floatValue());
                view.setScaleY(ImagePreViewActivity.this.interpolateFloat(alpha, Integer.valueOf(1), Float.valueOf(scaleY)).floatValue());
                // Opacity falls from 1 to 0 as progress rises, the mirror of the enter fade.
                view.setAlpha(1.0f - alpha);
                rootLayout.setBackgroundColor(ImagePreViewActivity.this.blendColor(alpha, -16777216, 0));
            }
        });
        addExitListener(valueAnimator);
        valueAnimator.setDuration(200L);
        valueAnimator.start();
    }

    /**
     * Fits the drawable inside the screen keeping its aspect ratio by taking the smaller of the
     * two axis scales. Without a drawable the screen size is used, giving a scale of 1. Example: a
     * 2000 by 1000 image on a 1080 by 1920 screen gives 0.54 and 1.92, so 0.54 is used and the
     * result is 1080 by 540.
     */
    private void computeFitSize(ImageView imageView) {
        Drawable bitmap = imageView.getDrawable();
        int imageWidth = screenWidth;
        int imageHeight = screenHeight;
        if (bitmap != null) {
            imageWidth = bitmap.getIntrinsicWidth();
            imageHeight = bitmap.getIntrinsicHeight();
        }

        float widthScale = screenWidth * 1.0f / imageWidth;
        float heightScale = screenHeight * 1.0f / imageHeight;

        float fitScale = widthScale;
        if (widthScale > heightScale) {
            fitScale = heightScale;
        }

        scaledWidth = (int) (fitScale * imageWidth);
        scaledHeight = (int) (fitScale * imageHeight);
    }

    /**
     * Clears the background when the enter animation starts, so the first frame does not show the
     * layout's own background behind the thumbnail-sized image.
     */
    private void addEnterListener(final ValueAnimator valueAnimator) {
        valueAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator arg1) {
            }

            public void onAnimationEnd(Animator arg1) {
            }

            public void onAnimationRepeat(Animator arg1) {
            }

            public void onAnimationStart(Animator arg2) {
                rootLayout.setBackgroundColor(0);
            }
        });
    }

    private void addExitListener(final ValueAnimator valueAnimator) {
        valueAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator arg1) {
            }

            // Finishes only after the last frame and turns off the system transition, so the image
            // ends on the thumbnail without a second animation.
            public void onAnimationEnd(Animator arg1) {
                finish();
                overridePendingTransition(0, 0);
            }

            public void onAnimationRepeat(Animator arg1) {
            }

            public void onAnimationStart(Animator arg2) {
                rootLayout.setBackgroundColor(0);
            }
        });
    }

    /**
     * Linear step from from to to, truncated toward zero: alpha 0.25 from 100 to 0 gives 75.
     */
    public Integer interpolateInt(float alpha, Integer from, Integer to) {
        int fromInt = from.intValue();
        return (int)(fromInt + alpha * (to.intValue() - fromInt));
    }

    /**
     * Linear step in float; taking Number lets callers pass an Integer 1 as either end.
     */
    public Float interpolateFloat(float alpha, Number from, Number to) {
        float fromFloat = from.floatValue();
        return fromFloat + alpha * (to.floatValue() - fromFloat);
    }

    /**
     * Blends each ARGB channel separately, truncating each step toward zero. Example: ratio 0.5
     * from 0 to 0xFF000000 gives alpha 0 + 127 = 127, so 0x7F000000. The arithmetic shift is
     * masked with 0xFF, so a negative colour int still yields channels from 0 to 255.
     */
    public int blendColor(float ratio, int colorA, int colorB) {
        int alphaA = colorA >> 24 & 0xFF;
        int redA = colorA >> 16 & 0xFF;
        int greenA = colorA >> 8 & 0xFF;
        int blueA = colorA & 0xFF;
        int alphaB = colorB >> 24 & 0xFF;
        int redB = colorB >> 16 & 0xFF;
        int greenB = colorB >> 8 & 0xFF;
        int blueB = colorB & 0xFF;
        int alpha = alphaA + (int)((alphaB - alphaA) * ratio);
        int red = redA + (int)((redB - redA) * ratio);
        int green = greenA + (int)((greenB - greenA) * ratio);
        int blue = blueA + (int)(ratio * (blueB - blueA));

        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private void prepareLayout() {

    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops a load that is still running from calling handleImages on the views
        // of a destroyed activity.
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
