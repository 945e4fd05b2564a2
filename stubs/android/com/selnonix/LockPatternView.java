// Stand-in for the gesture-lock library's view: a 3x3 grid a finger draws a pattern on.
package com.selnonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LockPatternView extends View {

    public enum DisplayMode {
        Correct, Animate, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    public static class Cell {
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    sCells[row][column] = new Cell(row, column);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The shared cell at row, column (each 0..2). */
        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2)
                throw new IllegalArgumentException("row and column must be 0..2");
            return sCells[row][column];
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        @Override
        public String toString() {
            return "(row=" + row + ",column=" + column + ")";
        }
    }

    /** The cells as digits row*3+column, in order; "" for null. */
    public static String patternToString(List<Cell> pattern) {
        if (pattern == null)
            return "";
        StringBuilder builder = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            builder.append(cell.getRow() * 3 + cell.getColumn());
        }
        return builder.toString();
    }

    private static final int COLOR_GRID = Color.LTGRAY;
    private static final int COLOR_CORRECT = 0xFF2196F3;
    private static final int COLOR_WRONG = 0xFFE53935;

    private final List<Cell> mPattern = new ArrayList<>();
    private final boolean[][] mDrawn = new boolean[3][3];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private OnPatternListener mListener;
    private boolean mInProgress;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        mListener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public void clearPattern() {
        resetPattern();
        invalidate();
        if (mListener != null)
            mListener.onPatternCleared();
    }

    private void resetPattern() {
        mPattern.clear();
        for (boolean[] row : mDrawn) {
            Arrays.fill(row, false);
        }
        mDisplayMode = DisplayMode.Correct;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean widthFree = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean heightFree = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int size;
        if (widthFree && heightFree)
            size = (int) (240 * getResources().getDisplayMetrics().density);
        else if (widthFree)
            size = height;
        else if (heightFree)
            size = width;
        else
            size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float cellWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    private float radius() {
        return Math.min(cellWidth(), cellHeight()) / 3f;
    }

    private Cell cellAt(float x, float y) {
        float radius = radius();
        if (radius <= 0)
            return null;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                if (dx * dx + dy * dy <= radius * radius)
                    return Cell.of(row, column);
            }
        }
        return null;
    }

    /**
     * Only a cell whose circle the touch point enters is added, so a fast stroke from cell 0 to
     * cell 2 can skip cell 1. The platform's LockPatternView also adds the cell passed over
     * between two chosen cells.
     */
    private void addCellAt(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell == null || mDrawn[cell.row][cell.column])
            return;
        mDrawn[cell.row][cell.column] = true;
        mPattern.add(cell);
        invalidate();
        if (mListener != null)
            mListener.onPatternCellAdded(new ArrayList<>(mPattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetPattern();
                mInProgress = true;
                invalidate();
                if (mListener != null)
                    mListener.onPatternStart();
                addCellAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mInProgress) {
                    mInProgress = false;
                    addCellAt(event.getX(), event.getY());
                    if (mListener != null) {
                        if (mPattern.isEmpty())
                            mListener.onPatternCleared();
                        else
                            mListener.onPatternDetected(new ArrayList<>(mPattern));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    clearPattern();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = radius();
        if (radius <= 0)
            return;
        // Animate is drawn here exactly like Correct. The platform view replays the pattern step
        // by step in that mode.
        int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 8f);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                mPaint.setColor(mDrawn[row][column] ? color : COLOR_GRID);
                canvas.drawCircle(centerX(column), centerY(row), radius, mPaint);
            }
        }

        mPaint.setColor(color);
        mPaint.setStrokeWidth(radius / 5f);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell from = mPattern.get(i - 1);
            Cell to = mPattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        for (Cell cell : mPattern) {
            canvas.drawCircle(centerX(cell.column), centerY(cell.row), radius / 3f, mPaint);
        }
    }
}
