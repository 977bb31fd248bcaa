/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it has focus and
 * holds text, and empties the text when a touch is released over that icon. Each constructor calls
 * initClearIcon, which picks the icon, hides it and registers the view as its own focus and text
 * listener. From then on onFocusChange and onTextChanged toggle the icon through
 * setClearIconVisible, and onTouchEvent reads the same right slot to decide whether a tap hit it.
 * The focused field links the two listeners, so text changed while unfocused never shows the icon.
 */
package com.fenvitro.bwc.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenvitro.bwc.R;

/**
 * 自带清理功能的EditText
 */
public class Clear_EditText extends AppCompatEditText implements TextWatcher,View.OnFocusChangeListener{

    /**
     * Extra pixels to the left of the icon that still count as a tap on it.
     */
    private final int iconTouchPadding = 20;
    private Drawable icon ;
    private boolean focused;

    public Clear_EditText(Context context) {
        super(context);
        initClearIcon();
    }

    public Clear_EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public Clear_EditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    private void initClearIcon(){
        // Index 2 of getCompoundDrawables is the right slot, so a drawable given there in XML
        // becomes the clear icon, with a resource as fallback.
        icon = getCompoundDrawables()[2];
        if (icon==null){
            icon = getResources().getDrawable(R.mipmap.common_clear);
        }
        // setCompoundDrawables draws a drawable only if its bounds are already set, so the bounds
        // are fixed once here to the intrinsic size.
        icon.setBounds(0,0,icon.getIntrinsicWidth(),icon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    protected void setClearIconVisible(boolean visible){
        // Only the right slot changes; the left, top and bottom drawables are read back and passed
        // unchanged.
        Drawable right = visible?icon:null;
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                right,
                getCompoundDrawables()[3]);
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        focused = hasFocus;
        if (hasFocus) {
            // On gaining focus the icon appears only if text is already present.
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                //清除图标显示时，点击在图标区域则清空文本
                if ((int) event.getX() > getWidth() - getCompoundDrawables()[2].getBounds().width() - iconTouchPadding) {
                    setText("");
                }
            }
        }
        // The event always reaches super, so cursor and focus handling still run after a clear.
        return super.onTouchEvent(event);
    }
}
