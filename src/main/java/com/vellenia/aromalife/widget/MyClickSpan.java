/*
 * Overrides updateDrawState so the span's text uses the given colour and underline flag instead of
 * the paint's link styling; onClick is empty, so tapping the text does nothing here.
 */
package com.vellenia.aromalife.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * 可点击的文字：按给定颜色绘制，是否带下划线由underline决定
 */
public class MyClickSpan extends ClickableSpan {

    private int color;
    private boolean underline;

    public MyClickSpan(Context context, int color, boolean underline) {
        this.color = color;
        this.underline = underline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View widget) {
    }
}
