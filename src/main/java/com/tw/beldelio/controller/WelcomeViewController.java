/*
 * Drives the loading layout found inside parentView. It picks a pad or phone background image and
 * wires the exit button to finish the activity and end the process. It also switches the tip text
 * between the upgrade and failure messages and hides the layout when it is no longer needed.
 */
package com.tw.beldelio.controller;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fqcx.goshboard.beldelio.R;
import com.tw.beldelio.utils.PlatformUtils;

/**
 * 欢迎界面
 */
public class WelcomeViewController {

    private View parentView;
    private View contentView;
    private Activity activity;
    private ImageView imageViewBg;
    private TextView tipTextView;
    private Button exitButton;

    public WelcomeViewController(Activity activity, View parentView) {
        this.parentView = parentView;
        this.activity = activity;
        initViews();
    }
    private void initViews(){
        contentView = parentView.findViewById(R.id.layout_loading);
        imageViewBg = contentView.findViewById(R.id.imageview_bg);
        tipTextView = contentView.findViewById(R.id.tip_textview);
        exitButton = contentView.findViewById(R.id.exit_system);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
                // System.exit(0) right after finish ends the whole process, not only this
                // activity.
                System.exit(0);
            }
        });
        if(PlatformUtils.isPad(activity)){
            imageViewBg.setImageResource(R.drawable.statupbg_pad);
        } else {
            imageViewBg.setImageResource(R.drawable.statupbg);
        }

    }

    public boolean isShowing(){
        // Only VISIBLE counts as showing; both INVISIBLE and GONE return false.
        return contentView.getVisibility() == View.VISIBLE;
    }

    public void hide(){
        contentView.setVisibility(View.GONE);
    }

    public void change2ExitMode(){
        exitButton.setVisibility(View.VISIBLE);
        // Shows the exit button but leaves tipTextView's visibility unchanged, unlike
        // change2UpgradeMode.
        tipTextView.setText("系统更新失败");
    }

    public void change2UpgradeMode(){
        tipTextView.setVisibility(View.VISIBLE);
        tipTextView .setText("系统更新中，请稍候......");
    }

}
