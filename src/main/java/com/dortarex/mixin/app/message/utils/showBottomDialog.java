/*
 * Builds and shows a full-width dialog at the bottom of the screen for a phone number found in
 * text. The tv_call view starts an ACTION_CALL intent for "tel:" plus the number. The tv_copy and
 * tv_cancel views both cancel the dialog. Each way out flips TextViewUtil's shown flag once: the
 * call path does it directly before dismiss, and every cancel does it through the cancel listener.
 * DialSpan can then open the dialog again.
 */
package com.dortarex.mixin.app.message.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.R;

public class showBottomDialog {
    /**
     * Holds the most recently inflated layout; each show3 call replaces it.
     */
    private View dialogView;

    /***
     * 电话号码的BottomDialog
     * @param phone 传入的String类型的phone可进行调用手机通话
     */
    public void show3(final Context context, String phone) {
        // Dialog needs an Activity context to attach its window; an application context fails when
        // show is called.
        Dialog dialog = new Dialog(context, R.style.DialogTheme);
        dialogView = View.inflate(context, R.layout.dialog_bottom, null);
        TextView tv_title = (TextView) dialogView.findViewById(R.id.tv_title);
        dialog.setContentView(dialogView);
        Window window = dialog.getWindow();
        // Anchored at the bottom, stretched to the full width, with height wrapping the inflated
        // content.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.main_menu_animStyle);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Shown before the title text and listeners are set; they apply to the dialog already on
        // screen.
        dialog.show();
        tv_title.setText(phone+"可能是电话号，你可以选择");
        // Dialog.findViewById searches the content view installed by setContentView, so these ids
        // must exist in dialog_bottom.
        dialog.findViewById(R.id.tv_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_CALL);
                    // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                    // Without it startActivity throws a SecurityException, which the catch turns
                    // into a toast.
                    intent.setData(Uri.parse("tel:" + phone));
                    context.startActivity(intent);
                    // Toggled here in both outcomes because the dismiss below does not fire the
                    // cancel listener.
                    TextViewUtil.toggleDialogShown();
                } catch (Exception e) {
                    e.printStackTrace();
                    TextViewUtil.toggleDialogShown();
                    Toast.makeText(context, "请打开电话权限!", Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel fires the cancel listener, which resets the shown flag.
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        // Also runs on back press and any other cancel, so the flag resets however the dialog is
        // cancelled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TextViewUtil.toggleDialogShown();
            }
        });
    }
}
