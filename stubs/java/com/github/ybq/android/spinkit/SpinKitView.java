/*
 * Stand-in for the SpinKit library's SpinKitView (com.github.ybq:Android-SpinKit), which is not
 * served by Maven Central. A plain ProgressBar that the layout can inflate.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * Unlike the library's view, no SpinKit style or colour attribute is read here.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
