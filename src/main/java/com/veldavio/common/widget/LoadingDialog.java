/*
 * Shows a centered modal loading indicator: a circular SpinKit spinner with an optional text label
 * on a styled background. Each constructor ends up in initDialog, which inflates the layout, looks
 * up the spinner, label and background views, and applies the two cancel flags to Dialog.
 * Listeners make the spinner visible on show and hide it on dismiss. The label and background
 * setters change only views that initDialog found, and do nothing if a lookup returned null.
 */
package com.veldavio.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.style.Circle;
import com.veldavio.common.R;

public class LoadingDialog extends Dialog {
    private SpinKitView progressBar;
    private TextView tvLoading;
    private LinearLayout llLoadgingBg;

    /**
     * Kept so setContentColor can resolve color resource ids.
     */
    private Context context;

    /**
     * Both flags start true, and initDialog reads them during construction.
     */
    private boolean cancelable = true;

    private boolean cancledOnTouchOutside = true;


    public LoadingDialog(Context context) {
        // Applies the CustomLoadingDialog theme by default.
        this(context, R.style.CustomLoadingDialog);
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        initDialog();
    }

    /**
     * The cancelable argument goes through the overridden setCancelable, so it sets both the
     * field and Dialog's own flag.
     */
    protected LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        // Chaining first runs initDialog with both default flags; the calls after it then override
        // cancelability and attach the listener.
        this(context, R.style.CustomLoadingDialog);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);

    }

    private void initDialog() {
        setContentView(R.layout.dialog_download);
        // Centers the dialog by changing the window's layout attributes in place.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        progressBar = (SpinKitView) findViewById(R.id.loading);
        // A Circle drawable sets the spinner's animation style.
        Circle circle = new Circle();
        progressBar.setIndeterminateDrawable(circle);
        tvLoading = (TextView) findViewById(R.id.loadingText);
        llLoadgingBg = (LinearLayout) findViewById(R.id.llRoot);

        // Field initializers have already run, so both flags are true here. Both reach Dialog, the
        // outside-touch value through its own setCanceledOnTouchOutside.
        setCancelable(isCancelable());
        setCanceledOnTouchOutside(isCancledOnTouchOutside());

        // Spinner visibility follows the dialog's show and dismiss events; a later
        // setOnShowListener or setOnDismissListener from a caller would replace these listeners
        // and lose that behaviour.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public void setContent(String content) {
        if (tvLoading != null) {
            tvLoading.setText(content);
        }
    }

    public void setContentColor(int color) {
        if (tvLoading != null) {
            // The argument is a color resource id resolved through the stored context, not a
            // packed ARGB value.
            tvLoading.setTextColor(context.getResources().getColor(color));
        }
    }

    public void setContentSize(float size) {
        if (tvLoading != null) {
            // TextView.setTextSize(float) reads the size in scaled pixels (sp).
            tvLoading.setTextSize(size);
        }
    }

    public void setLoadingBg(int bg_drawable) {
        if (llLoadgingBg != null) {
            // The argument is a drawable resource id, set on the layout root behind the spinner
            // and label.
            llLoadgingBg.setBackgroundResource(bg_drawable);
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * This records the flag and passes it to Dialog's own setCancelable, which back presses obey.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        super.setCancelable(cancelable);
    }

    public boolean isCancledOnTouchOutside() {
        return cancledOnTouchOutside;
    }

    public void setCancledOnTouchOutside(boolean cancledOnTouchOutside) {
        this.cancledOnTouchOutside = cancledOnTouchOutside;
    }
}
