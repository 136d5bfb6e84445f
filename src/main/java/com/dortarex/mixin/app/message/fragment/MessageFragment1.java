/*
 * Builds the chat input bar shown under a conversation list and sends every user action to the
 * hosting activity through notifyActivity, keyed by an R.id.message_* id. createView inflates the
 * layout and wires a ChatKeyboard that switches between the soft keyboard, the emoji panel and the
 * function panel. It also mounts OtherExtendFragment in the function slot and starts loading emoji
 * packages. Packages and their faces are read on the io scheduler and delivered on the main thread
 * into the shared packages list, the footer strip and the pager; onDestroyView cancels both loads.
 * setRecyclerView must come before the view is created, because createView reads recyclerView only
 * once.
 */
package com.dortarex.mixin.app.message.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.R;
import com.dortarex.mixin.app.emoticon.FacesDataPageUtil;
import com.dortarex.mixin.app.emoticon.bean.FacesBean;
import com.dortarex.mixin.app.emoticon.bean.FacesPackageBean;
import com.dortarex.mixin.app.message.adapter.EmotionGridViewAdapter;
import com.dortarex.mixin.app.message.adapter.EmotionPagerAdapter;
import com.dortarex.mixin.app.message.adapter.FaceFooterAdapter;
import com.dortarex.mixin.app.message.bean.FriendCircleUser;
import com.dortarex.mixin.app.message.widget.ChatKeyboard;
import com.dortarex.mixin.app.message.widget.EmojiIndicatorView;
import com.dortarex.mixin.app.message.widget.MsgEditText;
import com.dortarex.mixin.app.message.widget.RecoderButton;
import com.dortarex.mixin.base.BaseFragment;
import com.dortarex.mixin.base.adapter.base.OnItemClickListener;
import com.dortarex.mixin.config.EnumType;
import com.dortarex.mixin.utils.StringUtils;
import com.dortarex.mixin.widget.ListPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 聊天输入面板：文字、语音、表情、扩展功能和阅后即焚
 * Everything typed or picked goes to the host activity through notifyActivity with the
 * R.id.message_* ids; the host answers emoji picks with addEmoji / deleteEmoji and burn changes
 * with setBurnTime / setBurnEnabled (group: setLiveTime / setLiveTimeOpen). Arguments: "type" (1
 * person, 2 group, 3 system notice, 5 my PC) and "friendId", both passed on to the extension panel.
 */
public class MessageFragment1 extends BaseFragment implements ChatKeyboard.ChatKeyboardListener {

    /** Burn times offered, in seconds. */
    private static final long[] BURN_TIMES = {5L, 10L, 30L, 60L, 300L};
    /**
     * Faces per small page; with the trailing delete cell that makes 21 cells, three full rows of
     * SMALL_COLUMNS.
     */
    private static final int SMALL_PAGE_SIZE = 20;
    private static final int SMALL_COLUMNS = 7;
    /**
     * Faces per big page; 8 in BIG_COLUMNS of 4 gives two rows.
     */
    private static final int BIG_PAGE_SIZE = 8;
    private static final int BIG_COLUMNS = 4;

    /**
     * Taken from the "type" argument; only 2 turns on the '@' watcher and the at-content sent
     * before text.
     */
    private int type;
    /**
     * Only passed on to the extension panel; nothing else here reads it.
     */
    private long friendId;
    private RecyclerView recyclerView;
    private ChatKeyboard keyboard;

    private MsgEditText inputView;
    private RecoderButton recordButton;
    private View moreButton;
    private View sendButton;
    private View burnBar;
    private TextView burnTimeView;
    private View emojiPanel;
    private ViewPager emojiPager;
    private EmojiIndicatorView emojiIndicator;
    private FaceFooterAdapter footerAdapter;
    /**
     * Backs the footer adapter, which keeps this same list, so it is refilled in place and never
     * reassigned; once loaded, index 0 is always the id-0 package.
     */
    private List<FacesPackageBean> packages = new ArrayList<>();
    /**
     * The previously selected pager page, handed to the indicator so it can unselect it; reset to
     * 0 whenever new pages are shown.
     */
    private int currentPage;
    /**
     * Kept so onDestroyView can cancel a package load still running.
     */
    private Subscription packagesSubscription;
    /**
     * The latest face load; loadFaces cancels it before starting the next one.
     */
    private Subscription facesSubscription;

    /** "@all" was picked, so the next text is sent with the at-content "all". */
    private boolean atAll;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // createView uses both values to build the extension panel's arguments, and the group
        // checks depend on type.
        type = args.getInt("type");
        friendId = args.getLong("friendId");
    }

    /**
     * The chat list above the panel. Touching it closes the panels; it is also frozen in height
     * while a panel and the keyboard swap, which needs it to sit in a LinearLayout.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_input, container, false);
        inputView = (MsgEditText) view.findViewById(R.id.et_message_input);
        recordButton = (RecoderButton) view.findViewById(R.id.btn_message_input_record);
        moreButton = view.findViewById(R.id.iv_message_input_more);
        sendButton = view.findViewById(R.id.btn_message_input_send);
        burnBar = view.findViewById(R.id.ll_message_input_burn);
        burnTimeView = (TextView) view.findViewById(R.id.tv_message_input_burn_time);
        emojiPanel = view.findViewById(R.id.ll_message_input_emoji);
        emojiPager = (ViewPager) view.findViewById(R.id.vp_message_input_emoji);
        emojiIndicator = (EmojiIndicatorView) view.findViewById(R.id.indicator_message_input_emoji);
        View functionPanel = view.findViewById(R.id.fl_message_input_function);

        // The list goes to ChatKeyboard only when its layout params are LinearLayout ones; in any
        // other case, including setRecyclerView not having been called yet, null is passed.
        View contentView = recyclerView != null && recyclerView.getLayoutParams() instanceof LinearLayout.LayoutParams
                ? recyclerView : null;
        // The chain attaches the edit text and panels, binds the three toggle buttons to them, and
        // ends with initSoftInput.
        keyboard = ChatKeyboard.create(getActivity())
                .setContentView(contentView)
                .setEditText(inputView)
                .setFunctionPanel(functionPanel)
                .setEmojiPanel(emojiPanel)
                .bindFunctionButton(moreButton)
                .bindEmojiButton(view.findViewById(R.id.iv_message_input_emoji))
                .bindKeyboardButton(view.findViewById(R.id.iv_message_input_voice))
                .initSoftInput();
        // Panel and text-state callbacks come back to the ChatKeyboardListener methods at the end
        // of this class.
        keyboard.setListener(this);

        // 扩展功能面板
        Bundle extendArgs = new Bundle();
        extendArgs.putInt("type", type);
        extendArgs.putLong("friendId", friendId);
        // replace rather than add, so a recreated view puts one fresh OtherExtendFragment in the
        // slot instead of stacking another on top.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.fl_message_input_function, BaseFragment.newFragment(OtherExtendFragment.class, extendArgs))
                .commit();

        sendButton.setOnClickListener(v -> sendText());
        // press and hold to talk: the recording starts once the press is long
        recordButton.setOnLongClickListener(v -> {
            recordButton.startRecording();
            return true;
        });
        // When a recording ends, its duration and file path go to the host as one map under the
        // keys "time" and "path".
        recordButton.setOnRecoderButtonListener((second, filePath) -> {
            HashMap<String, Object> voice = new HashMap<>();
            voice.put("time", second);
            voice.put("path", filePath);
            notifyActivity(R.id.message_voice_send, voice);
        });
        view.findViewById(R.id.tv_message_input_burn_close).setOnClickListener(v -> {
            // -1L is sent as the live time first, and the close message follows; the two are sent
            // in this order.
            notifyActivity(R.id.message_livetime, -1L);
            notifyActivity(R.id.message_livetime_close, null);
        });
        burnTimeView.setOnClickListener(v -> pickBurnTime());
        // Only group chats watch for '@'.
        if (type == 2) {
            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A typed "@" opens the member picker; its result comes back through
                    // setAtUsers.
                    if (count == 1 && s.charAt(start) == '@') {
                        notifyActivity(R.id.message_at_open, null);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        initEmojiPanel(view);
        return view;
    }

    /**
     * Order of messages: the at-content first (groups only), then the text, then a scroll request,
     * so the host receives the mentions before the text they belong to.
     */
    private void sendText() {
        String text = inputView.getText().toString();
        if (type == 2) {
            // Sends "all" when @all was picked; otherwise whatever getUserIdString gives for the
            // mentions in the field.
            notifyActivity(R.id.message_at_add, atAll ? "all" : inputView.getUserIdString());
        }
        // Blank text goes to the host as empty, which it refuses.
        notifyActivity(R.id.message_text_send, text.trim().isEmpty() ? "" : text);
        // The field and the @all flag are cleared only after non-blank text, so a blank attempt
        // keeps what was typed and the @all choice.
        if (!TextUtils.isEmpty(text.trim())) {
            inputView.setText("");
            atAll = false;
        }
        notifyActivity(R.id.message_scroll_to_buttom, null);
    }

    // region emoji panel

    private void initEmojiPanel(View view) {
        RecyclerView footer = (RecyclerView) view.findViewById(R.id.rv_message_input_emoji_footer);
        footer.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The adapter shares the packages list, so the refill in onNext below shows up after
        // notifyDataSetChanged.
        footerAdapter = new FaceFooterAdapter(getContext(), R.layout.item_message_emotion_footer, packages);
        footer.setAdapter(footerAdapter);
        footerAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
                // Marks the tapped package and reloads the pager with its faces; loadFaces drops
                // any face load still running.
                footerAdapter.setSelectedPosition(position);
                footerAdapter.notifyDataSetChanged();
                loadFaces(packages.get(position));
            }

            @Override
            public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        emojiPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The indicator needs the old page as well as the new one, so currentPage is
                // updated only after this call.
                emojiIndicator.selectIndicator(currentPage, position);
                currentPage = position;
            }
        });

        // Downloaded packages; the bundled small emoji (package 0) comes first.
        packagesSubscription = Observable.create((Observable.OnSubscribe<List<FacesPackageBean>>) subscriber -> {
            FacesDataPageUtil facesUtil = FacesDataPageUtil.getInstance(appContext);
            facesUtil.initData();
            List<FacesPackageBean> list = facesUtil.queryPackages(appContext.getUserId(),
                    EnumType.FileControlStatus.OVER.code, false).getItems();
            List<FacesPackageBean> ordered = new ArrayList<>();
            for (FacesPackageBean bean : list) {
                // Every id-0 package is inserted at index 0, while the others keep their query
                // order; for example ids [3, 0, 7] become [0, 3, 7].
                if (bean.getId() == 0) {
                    ordered.add(0, bean);
                } else {
                    ordered.add(bean);
                }
            }
            // When the query has no id-0 package, or nothing at all, one is created for the user,
            // so packages.get(0) in onNext always exists and holds the small set.
            if (ordered.isEmpty() || ordered.get(0).getId() != 0) {
                ordered.add(0, FacesPackageBean.create(appContext.getUserId()));
            }
            subscriber.onNext(ordered);
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FacesPackageBean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<FacesPackageBean> list) {
                        // Runs on the main thread; the list is refilled in place, and the first
                        // package's faces are shown.
                        packages.clear();
                        packages.addAll(list);
                        footerAdapter.notifyDataSetChanged();
                        loadFaces(packages.get(0));
                    }
                });
    }

    private void loadFaces(final FacesPackageBean facesPackage) {
        // Cancelling first keeps a slow earlier query from overwriting the pager after a newer
        // package was tapped.
        if (facesSubscription != null) {
            facesSubscription.unsubscribe();
        }
        facesSubscription = Observable.create((Observable.OnSubscribe<List<FacesBean>>) subscriber -> {
            subscriber.onNext(FacesDataPageUtil.getInstance(appContext)
                    .queryFaces(facesPackage.getId(), appContext.getUserId(), ""));
            subscriber.onCompleted();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<List<FacesBean>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(List<FacesBean> faces) {
                        // Package id 0 is shown as small faces; every other id as big ones.
                        showFaces(faces, facesPackage.getId() == 0
                                ? EnumType.DisPlayContentType.SMALL.code : EnumType.DisPlayContentType.BIG.code);
                    }
                });
    }

    /**
     * Small faces fill pages of 20 plus a delete cell in 7 columns; big faces pages of 8 in 4
     * columns.
     */
    private void showFaces(List<FacesBean> faces, final int displayType) {
        boolean small = displayType == EnumType.DisPlayContentType.SMALL.code;
        int pageSize = small ? SMALL_PAGE_SIZE : BIG_PAGE_SIZE;
        int columns = small ? SMALL_COLUMNS : BIG_COLUMNS;
        // Each cell gets an equal share of the screen width, by integer division; for example 1080
        // px / 7 = 154 px for small faces and 1080 / 4 = 270 for big ones.
        int cellSize = getResources().getDisplayMetrics().widthPixels / columns;
        List<GridView> pages = new ArrayList<>();
        // The faces are cut into pages; 45 small faces give pages of 20, 20 and 5, and an empty
        // list gives no pages and an indicator count of 0.
        for (int from = 0; from < faces.size(); from += pageSize) {
            // Each page's adapter gets a subList view of faces, not a copy.
            List<FacesBean> pageFaces = faces.subList(from, Math.min(from + pageSize, faces.size()));
            GridView grid = new GridView(getContext());
            grid.setNumColumns(columns);
            final EmotionGridViewAdapter adapter = new EmotionGridViewAdapter(getContext(), pageFaces, cellSize, displayType);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // In small mode the last cell of every page is the delete key, whatever the
                    // page holds; all other cells add their face.
                    if (adapter.getDisplayType() == EnumType.DisPlayContentType.SMALL.code) {
                        if (position == adapter.getCount() - 1) {
                            notifyActivity(R.id.message_emoji_small_back, null);
                        } else {
                            notifyActivity(R.id.message_emoji_small_add, adapter.getFace(position));
                        }
                    } else {
                        // A big face is sent as its own message at once and the list scrolls down;
                        // small faces only reach the text through the host calling addEmoji.
                        notifyActivity(R.id.message_emoji_big_send, adapter.getFace(position));
                        notifyActivity(R.id.message_scroll_to_buttom, null);
                    }
                }
            });
            pages.add(grid);
        }
        emojiPager.setAdapter(new EmotionPagerAdapter(pages));
        emojiIndicator.setCount(pages.size());
        // A fresh pager adapter starts on page 0, so currentPage is reset to match.
        currentPage = 0;
    }

    /**
     * Puts the face's text at the cursor, shown as its image.
     */
    public void addEmoji(FacesBean face) {
        String name = FacesDataPageUtil.getFaceName(face);
        SpannableString emoji = FacesDataPageUtil.buildEmojiSpannable(EnumType.DisPlayContentType.SMALL.code, getContext(), name);
        // getSelectionStart is -1 when the field has no selection; the clamp then inserts at the
        // start.
        int cursor = Math.max(inputView.getSelectionStart(), 0);
        inputView.getText().insert(cursor, emoji);
    }

    /**
     * Deletes one character before the cursor, as the delete key does.
     */
    public void deleteEmoji() {
        // A full down/up pair goes through the field's own key handling, so the result matches a
        // real delete-key press.
        inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        inputView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
    }

    public void hideEmoji() {
        keyboard.hideEmojiPanel(false);
    }

    // endregion

    // region @ members (group)

    /**
     * The members picked for the "@" just typed; null means everyone. The typed "@" is replaced by
     * one mention per member.
     */
    public void setAtUsers(List users) {
        Editable text = inputView.getText();
        // Only a trailing '@' is removed, so the '@' is assumed to have been typed at the end; one
        // typed mid-text stays.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '@') {
            text.delete(text.length() - 1, text.length());
        }
        if (users == null) {
            // The everyone label is appended as plain text with no span or id; atAll makes
            // sendText send "all" instead.
            atAll = true;
            text.append("@" + getString(R.string.message_at_all_person) + " ");
            inputView.setSelection(inputView.getText().length());
            return;
        }
        // Each member becomes a span whose text is "@remark " and whose id is the user id; items
        // must be FriendCircleUser, or the cast throws. An empty list adds nothing, though the '@'
        // is already gone.
        for (Object user : users) {
            FriendCircleUser member = (FriendCircleUser) user;
            String mention = "@" + member.getRemarkName() + " ";
            inputView.appendSpanText(mention, mention, member.getUserId());
        }
    }

    public void setAtUsers(ArrayList users) {
        // Overload for callers that hold an ArrayList; it behaves the same.
        setAtUsers((List) users);
    }

    // endregion

    // region burn after reading

    /**
     * Shows or hides the burn bar. Opening it starts with the shortest time but one (10 s).
     */
    public void setBurnEnabled(boolean enabled) {
        burnBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            // Opening tells the host the default BURN_TIMES[1] = 10 s; the label changes only when
            // the host calls setBurnTime back.
            notifyActivity(R.id.message_livetime, BURN_TIMES[1]);
        }
    }

    /**
     * The chosen burn time in seconds, shown on the bar.
     */
    public void setBurnTime(long seconds) {
        burnTimeView.setText(getString(R.string.message_burn) + " " + StringUtils.formatCountDown(getContext(), seconds));
    }

    /**
     * Group-side name for setBurnEnabled.
     */
    public void setLiveTimeOpen(boolean open) {
        setBurnEnabled(open);
    }

    /**
     * Group-side name for setBurnTime.
     */
    public void setLiveTime(long seconds) {
        setBurnTime(seconds);
    }

    private void pickBurnTime() {
        List<String> labels = new ArrayList<>();
        for (long seconds : BURN_TIMES) {
            labels.add(StringUtils.formatCountDown(getContext(), seconds));
        }
        // A one-element array, so the click lambda can reach the picker it is passed into, which
        // exists only after construction.
        final ListPicker[] picker = new ListPicker[1];
        picker[0] = new ListPicker(getActivity(), labels, position -> {
            // Positions follow BURN_TIMES, in the same order as labels; position 3 sends 60.
            notifyActivity(R.id.message_livetime, BURN_TIMES[position]);
            picker[0].dismiss();
        });
        picker[0].show(burnTimeView);
    }

    // endregion

    /**
     * Closes an open panel.
     *
     * @return whether a panel was open, so the back press is used up
     */
    public boolean handleBackPressed() {
        // false until createView has built the keyboard.
        return keyboard != null && keyboard.hidePanels();
    }

    /**
     * Another name for handleBackPressed.
     */
    public boolean handleBackPress() {
        return handleBackPressed();
    }

    @Override
    public void onDestroyView() {
        // Either load may still be running when the view goes; unsubscribing keeps its onNext from
        // touching the destroyed views.
        if (packagesSubscription != null) {
            packagesSubscription.unsubscribe();
        }
        if (facesSubscription != null) {
            facesSubscription.unsubscribe();
        }
        super.onDestroyView();
    }

    // region ChatKeyboardListener

    @Override
    public void onPanelPrepare() {
        // Before a panel opens, the host is asked to scroll to the newest message.
        notifyActivity(R.id.message_scroll_to_buttom, null);
    }

    /**
     * true: typing mode, with the text field; false: voice mode, with the record button.
     */
    @Override
    public void onEmojiToggled(boolean select) {
        inputView.setVisibility(select ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(select ? View.GONE : View.VISIBLE);
        // Back in typing mode the send button shows only if text is already there; voice mode
        // always shows the more button.
        onTextStateChanged(select && inputView.getText().length() > 0);
    }

    @Override
    public void onEmojiHidden() {
    }

    @Override
    public void onKeyboardToggled(boolean checked) {
    }

    /**
     * The send button replaces the more button while there is text.
     */
    @Override
    public void onTextStateChanged(boolean hasText) {
        sendButton.setVisibility(hasText ? View.VISIBLE : View.GONE);
        moreButton.setVisibility(hasText ? View.GONE : View.VISIBLE);
    }

    // endregion
}
