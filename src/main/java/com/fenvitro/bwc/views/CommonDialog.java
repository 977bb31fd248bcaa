/*
 * Wraps an AlertDialog built from a custom layout with a title, body text and two text buttons,
 * and offers chainable setters that fill those views before show is called. The constructor
 * inflates the layout once and keeps its views, so each setter writes straight into them and
 * returns this. A button set without a listener gets one that only dismisses the dialog.
 */
package com.fenvitro.bwc.views;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvitro.bwc.R;

/**
 * 通用Dialog
 */
public class CommonDialog {

    private View contentView;
    private AlertDialog dialog;
    private TextView contentText;
    private TextView button1;
    private TextView button2;
    private TextView titleView;

    /**
     * 创建Dialog并绑定布局中的控件
     */
    public CommonDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, since setView later hands the view to the dialog's own
        // container.
        contentView = inflater.inflate(R.layout.view_common_dialog,null);
        contentText = (TextView) contentView.findViewById(R.id.view_common_dialog_text);
        button1 = (TextView) contentView.findViewById(R.id.view_common_dialog_btn1);
        button2 = (TextView) contentView.findViewById(R.id.view_common_dialog_btn2);
        titleView = (TextView) contentView.findViewById(R.id.view_common_dialog_title);
        builder.setView(contentView);
        // create builds the dialog without displaying it; show displays it later.
        dialog = builder.create();
    }

    /**
     * 取消Dialog
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Dialog是否正在显示
     */
    public boolean isShow() {
        return dialog.isShowing();
    }

    /**
     * 设置第一个按钮的内容
     *
     * @param color null显示默认颜色
     */
    public CommonDialog setButton1(String text, String color, final View.OnClickListener onClickListener) {
        // A button is made visible only when set, so one never configured keeps the visibility the
        // layout gives it.
        button1.setVisibility(View.VISIBLE);
        button1.setText(text);
        if (onClickListener != null) {
            button1.setOnClickListener(onClickListener);
        } else {
            // Default action when no listener is given: a click just closes the dialog.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        if (color != null) {
            // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a color name, and
            // throws IllegalArgumentException for anything else.
            button1.setTextColor(Color.parseColor(color));
        }
        return this;
    }

    /**
     * 设置第二个按钮的内容
     *
     * @param color null显示默认颜色
     */
    public CommonDialog setButton2(String text, String color, View.OnClickListener onClickListener) {
        button2.setVisibility(View.VISIBLE);
        button2.setText(text);
        if (color != null) {
            button2.setTextColor(Color.parseColor(color));
        }
        if (onClickListener != null) {
            button2.setOnClickListener(onClickListener);
        } else {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return this;
    }

    /**
     * 设置文本
     */
    public CommonDialog setContent(String text) {
        contentText.setText(text);
        return this;
    }

    /**
     * 点击外面是否消失
     */
    public CommonDialog setDismissOutside(boolean flag) {
        // With true, only the outside-touch cancel is turned on and the cancelable state is left
        // as it is.
        if (flag) {
            dialog.setCanceledOnTouchOutside(true);   //点击屏幕外是否退出
        } else {
            // setCancelable(false) also blocks dismissal by the back key, not only by outside
            // taps.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);   //禁止点击屏幕外退出
        }
        return this;
    }

    /**
     * 设置标题
     */
    public CommonDialog setTitle(String title) {
        // A null or empty title leaves whatever title text the layout already holds.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * 显示Dialog
     */
    public void show() {
        dialog.show();
    }
}
