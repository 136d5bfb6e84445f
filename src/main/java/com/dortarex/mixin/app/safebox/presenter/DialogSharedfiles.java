/*
 * Bottom action sheet with forward, share and cancel rows, whose handlers a subclass supplies
 * through the three abstract hooks. onCreate inflates the layout, wires every row to onClick and
 * stretches the window across the screen near its bottom. Each row runs its hook first and then
 * closes the dialog with cancel().
 */
package com.dortarex.mixin.app.safebox.presenter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.dortarex.mixin.R;

public abstract class DialogSharedfiles extends Dialog implements View.OnClickListener
{

    private RelativeLayout forwardLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout cancelLayout;

    /**
     * The activity is kept only so setDialogPosition can read the screen metrics.
     */
    private Activity activity;

    public DialogSharedfiles(Activity context)
    {
        super(context, R.style.ActionSheetDialogStyle);
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bottomdialog);

        // The rows are looked up after setContentView, and each id must exist in that layout,
        // otherwise setOnClickListener fails on null.
        forwardLayout = (RelativeLayout)findViewById(R.id.btn_safe_forward);
        shareLayout = (RelativeLayout)findViewById(R.id.btn_safe_share);
        cancelLayout = (RelativeLayout)findViewById(R.id.btn_safe_cancel);
        forwardLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);

        setDialogPosition();
        // Touching outside closes the dialog without calling any of the abstract hooks.
        setCanceledOnTouchOutside(true);
    }

    // 设置Dialog大小位置
    private void setDialogPosition()
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Setting y to the full height in pixels (for example 1920 on a 1920-pixel-tall screen)
        // requests the lowest position, and MATCH_PARENT width spans the screen.
        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
        p.x = 0; // 新位置X坐标
        p.y = screenHeight; // 新位置Y坐标
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The edited attributes take effect only when they are passed back to the window here.
        onWindowAttributesChanged(p);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // The hook runs before cancel(). Dialog.cancel closes the dialog and notifies any
            // cancel listener, while the abstract onCancel is a separate method that only the
            // cancel row calls.
            case R.id.btn_safe_forward:
                onForward();
                cancel();
                break;
            case R.id.btn_safe_share:
                onShare();
                cancel();
                break;
            case R.id.btn_safe_cancel:
                onCancel();
                cancel();
                break;
        }
    }

    public abstract void onForward();

    public abstract void onShare();

    public abstract void onCancel();
}
