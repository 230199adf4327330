/*
 * Renders a bound cell as a circle filling the smaller side of the view, coloured by
 * getStateColor, with its icon above the centre and its text below. The cell data holds the state,
 * icon and text. Callers change it and then redraw through setCell, startInAction or
 * updateVisualState. Tap listeners set here are used by subclasses, and initCellAndDeviceIcons
 * needs a cell bound first.
 */
package com.calnelio.gtoaccess.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calnelio.gtoaccess.util.ImageAssets;

/**
 * Draws one cell as a filled circle whose colour tells its state apart: closed or off, open or on,
 * in action, offline; with the device icon and the cell's text on it.
 */
public class CellView extends View {

    public enum State {
        DEFAULT,
        DEFAULT_CLOSE_OR_OFF,
        DEFAULT_OPEN_OR_ON,
        IN_ACTION,
        IN_ACTION_OPENING_OR_TURNING_ON,
        IN_ACTION_CLOSING_OR_TURNING_OFF,
        IN_ACTION_OPEN_OR_ON,
        IN_ACTION_CLOSE_OR_OFF,
        NO_DEVICE_CONNECTED,
        EMPTY_NEW_GROUP,
        ENTER_EMPTY_NEW_GROUP
    }

    public enum DeviceType {
        UNKNOWN,
        GDO,
        LIGHT,
        GATE,
        DUAL_SWING_GATE,
        SWING_GATE,
        AUX_SWING,
        AUX_DUAL_SWING
    }

    public enum DrawingSize {
        FOUR
    }

    public interface OnTapListener {
        void onSingleTap(CellData cell);

        void onDoubleTap(CellData cell);

        void onLongPress(CellData cell);
    }

    public static final int COLOR_CLOSED_OR_OFF = Color.rgb(0x15, 0x65, 0xC0);
    public static final int COLOR_OPEN_OR_ON = Color.rgb(0x2E, 0x7D, 0x32);
    public static final int COLOR_IN_ACTION = Color.rgb(0xE6, 0x51, 0x00);
    public static final int COLOR_OFFLINE = Color.rgb(0x61, 0x61, 0x61);

    protected CellData cellData;
    protected OnTapListener tapListener;
    /**
     * One Paint is reused for the circle and the text, so onDraw sets the colour again for each
     * part.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCell(CellData cellData) {
        this.cellData = cellData;
        invalidate();
    }

    public CellData getCellData() {
        return cellData;
    }

    public void initCellAndDeviceIcons() {
        ImageAssets.getInstance().updateDeviceIcon(cellData);
        invalidate();
    }

    public void setOnTapListener(OnTapListener listener) {
        tapListener = listener;
    }

    /** Shows the cell in action until the device answers. */
    public void startInAction() {
        cellData.setCellViewState(State.IN_ACTION);
        invalidate();
    }

    /** Redraws the cell in its current state. */
    public void updateVisualState() {
        invalidate();
    }

    /**
     * Offline wins over any state. States without a colour of their own (DEFAULT,
     * NO_DEVICE_CONNECTED and the two group states) fall back to the offline colour too.
     */
    public int getStateColor() {
        if (cellData.isOffline()) {
            return COLOR_OFFLINE;
        }
        switch (cellData.getCellViewState()) {
            case DEFAULT_OPEN_OR_ON:
            case IN_ACTION_OPEN_OR_ON:
                return COLOR_OPEN_OR_ON;
            case IN_ACTION:
            case IN_ACTION_OPENING_OR_TURNING_ON:
            case IN_ACTION_CLOSING_OR_TURNING_OFF:
                return COLOR_IN_ACTION;
            case DEFAULT_CLOSE_OR_OFF:
            case IN_ACTION_CLOSE_OR_OFF:
                return COLOR_CLOSED_OR_OFF;
            default:
                return COLOR_OFFLINE;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a cell is bound.
        if (cellData == null) {
            return;
        }
        // For a 200 by 300 view this gives radius 100 and centre (100, 150).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(getStateColor());
        canvas.drawCircle(cx, cy, radius, paint);
        if (cellData.mDeviceIcon != null) {
            // In that example the icon fills (66.7, 70) to (133.3, 135), a box two thirds of the
            // radius wide sitting above the centre.
            canvas.drawBitmap(cellData.mDeviceIcon, null,
                    new RectF(cx - radius / 3, cy - radius * 0.8f, cx + radius / 3, cy - radius * 0.15f), null);
        }
        if (cellData.mText != null) {
            // A text colour of 0 means unset and draws white.
            paint.setColor(cellData.mTextColor != 0 ? cellData.mTextColor : Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text size defaults to a third of the radius, about 33.3 at radius 100.
            paint.setTextSize(cellData.mTextSize == CellData.CALCULATED_TEXT_SIZE || cellData.mTextSize == 0
                    ? radius / 3 : cellData.mTextSize);
            float width = paint.measureText(cellData.mText);
            // Text wider than 1.8 radii is shrunk in proportion: at radius 100, a width of 240
            // scales 33.3 down to 25, bringing the width to about 180.
            if (width > radius * 1.8f) {
                paint.setTextSize(paint.getTextSize() * radius * 1.8f / width);
            }
            // The CENTER alignment centres the text on cx, with its baseline half a radius below
            // the centre, at 200 in the example.
            canvas.drawText(cellData.mText, cx, cy + radius / 2, paint);
        }
    }
}
