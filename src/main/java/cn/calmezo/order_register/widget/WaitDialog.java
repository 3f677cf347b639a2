/*
 * Keeps one progress dialog in a static field so any screen can show or hide it with static calls.
 * showDialog builds the dialog on first use, with the MyTransparentDialog style, a fixed layout
 * and cancelling turned off; otherwise it only changes the message of the dialog already held. It
 * then shows the dialog. dismissIfShowing closes a showing dialog and clears the field, so the
 * next showDialog builds a fresh dialog for the context it is given.
 */
package cn.calmezo.order_register.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.AnimatorUtils;

public class WaitDialog extends Dialog {
    public static WaitDialog instance = null;//打开后放在内存里的
    private LayoutInflater inflater = null;
    private View contentView = null;
    private TextView messageView;
    private final int width = 150;
    private final int height = 200;

    public WaitDialog(Context context, int themeResId) {
        super(context, themeResId);
        initWindow(context);
    }

    private void initWindow(Context context) {
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void dismiss() {
        // The base dismiss runs only from the fade's end listener, so the window stays open until
        // the animation ends. The animator set is started only on a thread with a Looper, because
        // Android animators need one.
        ObjectAnimator scaleAnim = AnimatorUtils.scaleAnimator(contentView, 1, 0, 150);
        ObjectAnimator fadeOut = AnimatorUtils.alphaAnimator(contentView, 1, 0, 150);

        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setVisibility(View.INVISIBLE);
                WaitDialog.super.dismiss();
            }
        });

        if (Looper.myLooper() != null) {
            AnimatorSet animatorset = new AnimatorSet();
            animatorset.play(fadeOut).with(scaleAnim);
            animatorset.start();
        }
    }



    /**
     * This must run before setMessage or dismiss, because it assigns the contentView and
     * messageView fields they use.
     */
    @Override
    public void setContentView(int layoutResID) {
        this.contentView = inflater.inflate(layoutResID, null);
        messageView = contentView.findViewById(R.id.id_tv_loadingmsg);
        super.setContentView(contentView);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public static void showDialog(Context context, String message) {
        try {
            if (instance == null) {
                instance = new WaitDialog(context, R.style.MyTransparentDialog);
                instance.setContentView(R.layout.widget_progress_dialog);
                instance.setCancelable(false);
                instance.setCanceledOnTouchOutside(false);
                instance.setMessage(message);

                instance.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dismissIfShowing();
                            }
                        }

                );
            } else {
                instance.setMessage(message);
            }


            // show runs on both paths, so calling showDialog again while the dialog is showing
            // only updates its message.
            instance.show();
        } catch (Exception e) {
            // Any exception while building or showing is printed and dropped, so the caller
            // carries on.
            e.printStackTrace();
        }
    }



    public static void dismissIfShowing() {
        if (instance != null && instance.isShowing()) {
            instance.dismiss();
            // The field is cleared at once, before the dismiss animation has ended.
            instance = null;
        }

    }

}
