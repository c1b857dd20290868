/*
 * Stand-in for com.daprlabs.cardstack.SwipeFrameLayout of the daprlabs card-stack library, which no
 * repository serves. The app only casts the container view of fragment_discover to it, so this is a
 * plain FrameLayout with the library class's constructors.
 */
package com.daprlabs.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeFrameLayout extends FrameLayout {

    public SwipeFrameLayout(Context context) {
        super(context);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
