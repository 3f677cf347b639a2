/*
 * Stand-in for the AutoLayout library (com.zhy.autolayout, not served by any
 * registry): AutoFrameLayout lays out exactly as the plain android.widget.FrameLayout; the screen-size scaling
 * of the library is not done.
 */
package com.zhy.autolayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AutoFrameLayout extends FrameLayout {
    public AutoFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
