package com.cynovik.kamikazelander.utils;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DialogHelper {
    public final static String LOG_TAG = "LSD DialogHelper";

    /**
     * Sizes the dialog's window to its root view once that view has been laid out.
     */
    public static void adaptDialogSize(Dialog dialog, int rootID, boolean useMaxWidth) {
        // The dialog must already have its content, or findViewById returns null for rootID and
        // addOnLayoutChangeListener throws.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = useMaxWidth ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        // Height starts at MATCH_PARENT; the listener then shrinks the window to the measured
        // root.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialogWindow.setAttributes(params);
        //
        // Once the root view is laid out, fit the window to it
        //
        View dialogRoot = dialog.findViewById(rootID);
        dialogRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                View dW = dialogWindow.getDecorView();
                float padR = dW.getPaddingRight();
                float padL = dW.getPaddingLeft();
                float padT = dW.getPaddingTop();
                float padB = dW.getPaddingBottom();

                // Padding is summed before rounding. With 12 px above and below, a 400 px tall
                // root gives a 424 px window.
                int roundPadH = Math.round(padT + padB);
                int roundPadW = Math.round(padL + padR);

                //
                // Root view size plus the decor view's padding
                //
                dialogWindow.setLayout(right - left + roundPadW, bottom - top + roundPadH);
                // Removing the listener limits the resize to the first layout pass, even though
                // setLayout itself triggers another layout.
                dialogRoot.removeOnLayoutChangeListener(this);
            }
        });
    }
}
