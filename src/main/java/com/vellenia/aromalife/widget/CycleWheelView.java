/*
 * Keeps the chosen index plus a pixel offset of at most half a row, and draws the centre row at
 * mid-height shifted by that offset, with fading rows on each side. A drag adds to the offset;
 * each time it passes half a row the index steps by one and a whole row is taken back off. Release
 * snaps the offset to zero and reports the index. setSelection is the one place that clamps or
 * wraps the index, and setLabels and setCycleEnable both go through it.
 */
package com.vellenia.aromalife.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚轮：显示wheelSize行文字，居中的一行为选中项；拖动换行，松手时回调选中项。
 * 可循环时滚过两端会从另一端接上。
 */
public class CycleWheelView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 44 dp in pixels; measuring, drawing and the drag thresholds all scale with it.
     */
    private final float rowHeight;
    private List<String> labels = new ArrayList<>();
    private int selection;
    private int wheelSize = 5;
    private boolean cycleEnable;
    private float alphaGradual = 0.7f;
    private int labelColor = Color.DKGRAY;
    private int labelSelectColor = Color.BLACK;
    private int dividerColor = Color.TRANSPARENT;
    private int dividerHeight;
    private int solidColor = Color.TRANSPARENT;
    private int selectedSolidColor = Color.TRANSPARENT;
    /**
     * Drag distance not yet turned into a change of row; it is within ±rowHeight/2 after each move
     * and 0 when idle.
     */
    private float offset;
    /**
     * Y of the previous event, so each move adds only the distance since then.
     */
    private float lastY;
    private WheelItemSelectedListener wheelItemSelectedListener;

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
    }

    public void setLabels(List<String> labels) {
        // The copy keeps later changes to the caller's list out of the wheel; re-applying the
        // selection fits it to the new size, e.g. 7 with 5 labels becomes 4, or 2 when cycling.
        this.labels = new ArrayList<>(labels);
        setSelection(selection);
    }

    public void setLabelSelectColor(int labelSelectColor) {
        this.labelSelectColor = labelSelectColor;
        invalidate();
    }

    public void setCycleEnable(boolean cycleEnable) {
        this.cycleEnable = cycleEnable;
        // The current index is already in range under either rule, so it stays put; the call still
        // drops any part-dragged offset and redraws.
        setSelection(selection);
    }

    public void setSelection(int selection) {
        // Empty labels force 0; cycling wraps any integer (-1 with 5 labels gives 4); otherwise
        // the index is clamped to 0..size-1. No listener call happens here.
        this.selection = labels.isEmpty() ? 0 : cycleEnable ? wrap(selection)
                : Math.max(0, Math.min(labels.size() - 1, selection));
        offset = 0;
        invalidate();
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Rows shown: an odd number, at least 3, so that one row stands in the centre.
     */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        // Checked before any field changes, so a rejected size leaves the old one in place.
        if (wheelSize < 3 || wheelSize % 2 == 0) {
            throw new CycleWheelViewException("Wheel size must be an odd number of 3 or more: " + wheelSize);
        }
        this.wheelSize = wheelSize;
        // onMeasure asks for rowHeight × wheelSize, so the height has to be measured again.
        requestLayout();
        invalidate();
    }

    /**
     * Each row away from the centre is drawn with this fraction of the previous row's opacity.
     */
    public void setAlphaGradual(float alphaGradual) {
        this.alphaGradual = alphaGradual;
        invalidate();
    }

    public void setDivider(int dividerColor, int dividerHeight) {
        this.dividerColor = dividerColor;
        this.dividerHeight = dividerHeight;
        invalidate();
    }

    public void setSolid(int solidColor, int selectedSolidColor) {
        this.solidColor = solidColor;
        this.selectedSolidColor = selectedSolidColor;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener wheelItemSelectedListener) {
        this.wheelItemSelectedListener = wheelItemSelectedListener;
    }

    private int wrap(int index) {
        // Java's % keeps the dividend's sign, so adding size and taking % again maps negatives
        // into range: (-1 % 5 + 5) % 5 = 4. labels must not be empty, or this divides by zero.
        return (index % labels.size() + labels.size()) % labels.size();
    }

    /**
     * Never true on an empty list and always true when cycling; otherwise true only if selection +
     * step stays within 0..size-1.
     */
    private boolean canMove(int step) {
        int next = selection + step;
        return !labels.isEmpty() && (cycleEnable || next >= 0 && next < labels.size());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asks for wheelSize rows, e.g. 5 × 44 dp, but resolveSize lets an exact spec,
        // or a smaller at-most spec, win; the width follows the parent.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (rowHeight * wheelSize), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Top of the centre row, which stays in the middle whatever the measured height.
        float top = (getHeight() - rowHeight) / 2;
        canvas.drawColor(solidColor);
        paint.setColor(selectedSolidColor);
        canvas.drawRect(0, top, getWidth(), top + rowHeight, paint);
        paint.setColor(dividerColor);
        // Divider bands sit just above and below the centre row; with the default height 0 they
        // cover nothing.
        canvas.drawRect(0, top - dividerHeight, getWidth(), top, paint);
        canvas.drawRect(0, top + rowHeight, getWidth(), top + rowHeight + dividerHeight, paint);
        // One more row on each side than wheelSize shows, so a row is already drawn while the
        // offset slides it in; wheelSize 5 draws rows -3 to 3.
        int half = wheelSize / 2 + 1;
        for (int row = -half; row <= half; row++) {
            int index = selection + row;
            // Without cycling, rows past either end stay blank; with cycling every row finds a
            // label through wrap.
            if (labels.isEmpty() || !cycleEnable && (index < 0 || index >= labels.size())) {
                continue;
            }
            float y = top + rowHeight * row + offset;
            paint.setColor(row == 0 ? labelSelectColor : labelColor);
            // Alpha is set after the colour because setColor also resets alpha. With 0.7, row 1
            // gets 255 × 0.7 ≈ 178 and row 2 about 124.
            paint.setAlpha((int) (255 * Math.pow(alphaGradual, Math.abs(row))));
            canvas.drawText(labels.get(wrap(index)), getWidth() / 2f,
                    y + (rowHeight - paint.ascent() - paint.descent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down claims the gesture, so the moves and the release come
                // here.
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down by more than half a row brings the row above into the centre.
                while (offset > rowHeight / 2 && canMove(-1)) {
                    selection = wrap(selection - 1);
                    offset -= rowHeight;
                }
                // Mirror of the loop above, for dragging up. Looping lets one fast move cross
                // several rows, and canMove stops both loops at the ends of a non-cycling list.
                while (offset < -rowHeight / 2 && canMove(1)) {
                    selection = wrap(selection + 1);
                    offset += rowHeight;
                }
                // At an end the offset could keep growing, so it is capped and the wheel slides at
                // most half a row past the last item, e.g. ±66 px when rowHeight is 132 px.
                offset = Math.max(-rowHeight / 2, Math.min(rowHeight / 2, offset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The index already names the centred row, so only the offset is cleared; the
                // listener fires on every release or cancel, even when the row did not change.
                offset = 0;
                invalidate();
                if (wheelItemSelectedListener != null && !labels.isEmpty()) {
                    wheelItemSelectedListener.onItemSelected(selection, labels.get(selection));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    /**
     * A checked exception, so every caller of setWheelSize has to handle a bad size.
     */
    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String message) {
            super(message);
        }
    }
}
