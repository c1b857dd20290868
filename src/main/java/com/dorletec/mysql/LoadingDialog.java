package com.dorletec.mysql;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Small dialog with a progress spinner and a line of text, shown while work runs in the background.
 */
public class LoadingDialog {

    private Dialog dialog;
    private TextView tvLoading;

    public LoadingDialog(Context context) {
        View view = View.inflate(context, R.layout.loading_dialog, null);
        tvLoading = (TextView) view.findViewById(R.id.tv_loading);
        dialog = new Dialog(context, R.style.LoadingDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
    }

    public void setLoadingText(String text) {
        tvLoading.setText(text);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissLoadingDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
