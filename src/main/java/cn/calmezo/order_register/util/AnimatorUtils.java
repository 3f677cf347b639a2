package cn.calmezo.order_register.util;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.view.View;

public class AnimatorUtils {

    /****
     * 创建View显示隐藏渐变动画(属性值为alpha)
     *
     * @param view 需要操作的View
     * @param from 起始值
     * @param to 目标值
     * @param duration 时长
     * @return ObjectAnimator
     */
    public static ObjectAnimator alphaAnimator(View view, float from, float to, long duration) {
        // Animates the view's alpha property by name over duration milliseconds. The animator is
        // returned unstarted, so the caller chooses when to start it.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(duration);
        return animator;
    }

    /****
     * 创建View显示隐藏时的缩放动画(属性分别为scaleY和scaleX)
     * 使用PropertyValuesHolder来支持多属性同时改变
     *
     * @param view 需要操作的View
     * @param from 起始值
     * @param to 目标值
     * @param duration 时长
     * @return ObjectAnimator
     */
    @TargetApi(14)
    public static ObjectAnimator scaleAnimator(View view, float from, float to, long duration) {
        // Both axes take the same from and to values, so the view scales uniformly.
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, from, to);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, from, to);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleY, scaleX);
        animator.setDuration(duration);
        return animator;
    }
}
