/*
 * Keeps a chat input area's soft keyboard, function panel and emoji panel mutually exclusive, so
 * at most one occupies the space under the input bar. An instance comes from create() and is then
 * wired up with chained setters and bind calls. The content view, edit text, both panels and the
 * listener must all be set before the first touch or click, because the handlers use them without
 * null checks. Panels are given the stored keyboard height. While the keyboard and a panel swap,
 * the content view's height is frozen in pixels and its weight is restored about 200 ms later.
 * Keyboard visibility is measured from the window's visible frame, and each change is reported
 * through ChatKeyboardListener.
 */
package com.dortarex.mixin.app.message.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dortarex.mixin.utils.WindowUtils;

public class ChatKeyboard {
    private Activity activity;
    private InputMethodManager inputMethodManager;
    /**
     * Reads only the "soft_input_height" entry, from the private "EmotionKeyboard" preferences
     * file.
     */
    private SharedPreferences preferences;
    private EditText inputEditText;
    /**
     * Must be a child of a LinearLayout, because freezeContentHeight and restoreContentWeight cast
     * its layout params to LinearLayout.LayoutParams.
     */
    private View contentView;
    private View functionPanel;
    private View emojiPanel;
    private ChatKeyboardListener listener;

    private ChatKeyboard() {
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance; the activity
     * supplies the window, the input method service and the preferences.
     */
    public static ChatKeyboard create(Activity act) {
        ChatKeyboard keyboard = new ChatKeyboard();
        keyboard.activity = act;
        keyboard.inputMethodManager = ((InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE));
        keyboard.preferences = act.getSharedPreferences("EmotionKeyboard", Context.MODE_PRIVATE);
        return keyboard;
    }

    /**
     * A tap (ACTION_UP) on the content collapses whatever is open and never brings the keyboard
     * back. Returning false leaves the event unconsumed, so the content view still handles the
     * touch itself.
     */
    public ChatKeyboard setContentView(View contentView) {
        this.contentView = contentView;
        if (this.contentView != null)
            this.contentView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // isShown() is true only when the panel and all of its ancestors are
                        // visible and attached, so a panel whose parent is hidden counts as
                        // closed.
                        if (functionPanel.isShown()) {
                            hideFunctionPanel(false);
                            listener.onKeyboardToggled(true);
                        }
                        if (emojiPanel.isShown()) {
                            hideEmojiPanel(false);
                            listener.onKeyboardToggled(true);
                        }
                        if (isKeyboardVisible()) {
                            hideKeyboard();
                            listener.onKeyboardToggled(true);
                        }
                    }
                    return false;
                }
            });
        return this;
    }

    @SuppressLint("ClickableViewAccessibility")
    public ChatKeyboard setEditText(EditText editText) {
        this.inputEditText = editText;
        inputEditText.requestFocus();
        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && functionPanel.isShown()) {
                    listener.onKeyboardToggled(true);
                    // The height is frozen before the panel hides and the keyboard is requested.
                    // Under adjustResize, the content then keeps its pixel height while the window
                    // resizes.
                    freezeContentHeight();
                    hideFunctionPanel(true);
                    // restoreContentWeight posts its own 200 ms delay, so on this path the weight
                    // returns about 400 ms after the tap.
                    inputEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreContentWeight();
                        }
                    }, 200L);
                }

                if (event.getAction() == MotionEvent.ACTION_UP && emojiPanel.isShown()) {
                    listener.onPanelPrepare();
                    listener.onKeyboardToggled(true);
                    freezeContentHeight();
                    hideEmojiPanel(true);
                    inputEditText.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restoreContentWeight();
                        }
                    }, 200L);
                }
                // This fires on every release. When the emoji panel was open, onPanelPrepare is
                // therefore reported twice for one tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onPanelPrepare();
                }
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The state is reported after every edit, not only when emptiness flips. Typing a
                // second character reports true again.
                if (s.length() == 0)
                    listener.onTextStateChanged(false);
                else
                    listener.onTextStateChanged(true);
            }
        });


        return this;
    }

    public ChatKeyboard bindFunctionButton(View functionButton) {
        // There are three cases: emoji panel open swaps straight to the function panel; function
        // panel open closes it and brings the keyboard back; nothing open opens the function
        // panel.
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击功能按钮，切换功能面板
                if (emojiPanel.isShown()) {
                    listener.onKeyboardToggled(false);
                    hideEmojiPanel(false);
                    showFunctionPanel();
                } else if (functionPanel.isShown()) {
                    listener.onKeyboardToggled(true);
                    listener.onEmojiToggled(true);
                    freezeContentHeight();
                    hideFunctionPanel(true);
                    restoreContentWeight();
                } else {
                    listener.onKeyboardToggled(false);
                    listener.onEmojiToggled(true);
                    // The height is frozen only when the keyboard is up, because only then does
                    // hiding it resize the window under adjustResize.
                    if (isKeyboardVisible()) {
                        freezeContentHeight();
                        showFunctionPanel();
                        restoreContentWeight();
                    } else {
                        showFunctionPanel();
                    }
                }
            }
        });
        return this;
    }

    /**
     * 点击文字按钮，隐藏所有面板；输入框不可见时弹出输入法键盘
     */
    public ChatKeyboard bindKeyboardButton(View functionButton) {
        functionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the branch where the field is not visible requests the keyboard; the
                // visible branch just reports the emoji toggle as false.
                if (inputEditText.getVisibility() == View.VISIBLE) {
                    listener.onEmojiToggled(false);
                } else {
                    listener.onEmojiToggled(true);
                    showKeyboard();
                }
                //功能面板展开
                if (functionPanel.isShown()) {
                    hideFunctionPanel(false);
                    listener.onKeyboardToggled(true);
                }
                //表情面板展开
                if (emojiPanel.isShown()) {
                    hideEmojiPanel(false);
                }
                //输入法键盘展开
                if (isKeyboardVisible()) {
                    hideKeyboard();
                }

            }
        });
        return this;
    }

    public ChatKeyboard bindEmojiButton(View emojiButton) {
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors bindFunctionButton with the roles of the two panels swapped.
                // Closing an open emoji panel does not report onKeyboardToggled or onEmojiToggled
                // here.
                if (functionPanel.isShown()) {
                    listener.onKeyboardToggled(true);
                    hideFunctionPanel(false);
                    showEmojiPanel();
                } else if (emojiPanel.isShown()) {
                    freezeContentHeight();
                    hideEmojiPanel(true);
                    restoreContentWeight();
                } else {
                    listener.onEmojiToggled(true);
                    if (isKeyboardVisible()) {
                        freezeContentHeight();
                        showEmojiPanel();
                        restoreContentWeight();
                    } else {
                        showEmojiPanel();
                    }
                }
            }
        });

        return this;
    }

    public ChatKeyboard setFunctionPanel(View functionPanel) {
        this.functionPanel = functionPanel;
        return this;
    }

    public ChatKeyboard setEmojiPanel(View emojiPanel) {
        this.emojiPanel = emojiPanel;
        return this;
    }


    /**
     * 初始化，设置软键盘模式并隐藏软键盘
     */
    public ChatKeyboard initSoftInput() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyboard();
        return this;
    }

    /**
     * Closes at most one panel per call, checking the function panel first. It returns false only
     * when neither panel was showing, and it never touches the keyboard.
     */
    public boolean hidePanels() {
        if (functionPanel.isShown()) {
            hideFunctionPanel(false);
            listener.onKeyboardToggled(true);
            return true;
        }
        if (emojiPanel.isShown()) {
            hideEmojiPanel(false);
            return true;
        }
        return false;
    }

    /**
     * 展示表情面板
     */
    public void showEmojiPanel() {
        listener.onPanelPrepare();
        // The panel takes the stored keyboard height, so it fills the same space the keyboard
        // used.
        int softInputHeight = getSoftInputHeight();
        hideKeyboard();
        ViewGroup.LayoutParams params = emojiPanel.getLayoutParams();
        // The params are changed in place. The panel going from GONE to VISIBLE requests the
        // layout that applies the new height.
        params.height = softInputHeight;
        emojiPanel.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏表情面板
     *
     * @param showKeyboard 隐藏的时候是否弹出软件键盘
     */
    public void hideEmojiPanel(boolean showKeyboard) {
        // Nothing happens when the panel is not showing, so onEmojiHidden fires only on a real
        // hide.
        if (emojiPanel.isShown()) {
            listener.onEmojiHidden();
            emojiPanel.setVisibility(View.GONE);
            if (showKeyboard)
                showKeyboard();
        }
    }

    private void showFunctionPanel() {
        listener.onPanelPrepare();
        int softInputHeight = getSoftInputHeight();
        hideKeyboard();
        ViewGroup.LayoutParams params = functionPanel.getLayoutParams();
        params.height = softInputHeight;
        functionPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike hideEmojiPanel, this sends no listener callback; callers report onKeyboardToggled
     * themselves.
     */
    private void hideFunctionPanel(boolean showKeyboard) {
        if (functionPanel.isShown()) {
            functionPanel.setVisibility(View.GONE);
            if (showKeyboard)
                showKeyboard();
        }
    }

    /**
     * Replaces the weight with the current measured height, for example a weight of 1 and 1200 px
     * become a fixed 1200 px. The change applies at the next layout pass, so a keyboard resize no
     * longer stretches or squeezes the content.
     */
    private void freezeContentHeight() {
        if (contentView != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView.getLayoutParams();
            params.height = contentView.getHeight();
            params.weight = 0.0F;
        }
    }

    /**
     * Weight 1 is restored after 200 ms, posted on the edit text's queue; the frozen pixel height
     * stays in the params.
     */
    private void restoreContentWeight() {
        if (contentView != null)
            inputEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentView
                            .getLayoutParams();
                    params.weight = 1.0F;
                }
            }, 200L);
    }

    public void showKeyboard() {
        inputEditText.requestFocus();
        // Posting delays the request until after the current event, for example until a panel set
        // to GONE in the same handler has been processed.
        inputEditText.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(inputEditText, 0);
            }
        });
    }

    private void hideKeyboard() {
        if (isKeyboardVisible()) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
    }

    public boolean isKeyboardVisible() {
        return computeKeyboardHeight()!=0;
    }

    /**
     * Root view height minus the bottom of the visible frame. For example, root 1920 with bottom
     * 1920 gives 0 (hidden); an 800 px keyboard moves bottom to 1120, giving 800.
     */
    private int computeKeyboardHeight() {
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return activity.getWindow().getDecorView().getRootView().getHeight() - rect.bottom;
    }

    public int getSoftInputHeight() {
        // Falls back to 380 dp converted to pixels when no height is stored.
        return preferences.getInt("soft_input_height", WindowUtils.dip2px(activity, 380.0F));
    }

    public void setListener(ChatKeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * onPanelPrepare fires before a panel opens and on each release inside the edit text;
     * onEmojiHidden fires only when the emoji panel actually hides; onTextStateChanged fires after
     * every edit.
     */
    public interface ChatKeyboardListener {
        void onPanelPrepare();

        void onEmojiToggled(boolean select);

        void onEmojiHidden();

        void onKeyboardToggled(boolean checked);

        void onTextStateChanged(boolean hasText);
    }
}
