/*
 * Shows a modal message with a single confirm button, built from the layout named kbzsdk_dialog
 * and the view ids message and confirm, all resolved by name at runtime. onCreate sets the layout
 * and window size before initViews looks up the views. A click on confirm calls the optional
 * listener and then dismisses the dialog.
 */
package com.torvivel.payment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;

    private String message;
    private String confirmText;

    private TextView messageView;
    private TextView confirmButton;
    private Listener listener;

    /**
     * The theme id goes to Dialog; the message and button text are stored and applied only when
     * the views are set up in onCreate.
     */
    public ConfirmDialog(Context context, int theme, String message, String confirmText) {
        super(context, theme);
        this.context = context;
        this.message = message;
        this.confirmText = confirmText;
    }

    /**
     * Must run after setContentView; before that, findViewById returns null for both ids.
     */
    private void initViews() {
        int messageId = context.getResources().getIdentifier("message", "id", context.getPackageName());
        int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());

        messageView = findViewById(messageId);
        confirmButton = findViewById(confirmId);
        confirmButton.setOnClickListener(this);

        messageView.setText(message);
        confirmButton.setText(confirmText);
    }
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The id is resolved again on each click rather than stored; clicks from any other view
        // are ignored.
        int confirmId = context.getResources().getIdentifier("confirm", "id", context.getPackageName());

        if (confirmId == v.getId()) {
            if (listener != null) {
                // The listener runs before dismiss, so it still sees the dialog showing.
                listener.onConfirm(this);
            }

            dismiss();
        }
    }

    public interface Listener {
        void onConfirm(Dialog dialog);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int layoutId = context.getResources().getIdentifier("kbzsdk_dialog", "layout", context.getPackageName());
        setContentView(layoutId);
        // Neither tapping outside nor Back closes the dialog; the confirm button is the only way
        // out.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // dialog takes 85% of the screen width
        params.width = (int) (ScreenUtils.getInstance(context).getScreenWidth() * 0.85F);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);

        initViews();
    }
}
