/*
 * Shows a ProgressDialog with a custom layout in a 150 dp square window, its loading image running
 * a frame animation.
 */
package cn.calmezo.order_register.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.calmezo.order_register.R;
import cn.calmezo.order_register.util.DensityUtil;

public class LoadingDialog extends ProgressDialog {

    AnimationDrawable animation;

    private Context context;

    public LoadingDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load_progress);

        // Width and height are converted from dp to pixels, and the edited params are written back
        // with setAttributes so they take effect.
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = DensityUtil.dp2px(context, 150);    //设置宽
        lp.height = DensityUtil.dp2px(context, 150);
        this.getWindow().setAttributes(lp);

        // The frame animation is built and started from the show listener, once the dialog is
        // shown, rather than in onCreate.
        setOnShowListener(new OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ImageView imageView = (ImageView) findViewById(R.id.loading_img);
                imageView.setBackgroundResource(R.drawable.anim_list_icon);
                animation = (AnimationDrawable) imageView.getBackground();
                animation.start();
            }
        });

    }
}
