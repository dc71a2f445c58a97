/*
 * Touchable 3x3 grid on which a pattern is drawn by dragging. Touches add cells to mPattern,
 * OnPatternListener is told on start, on each added cell, on clear and on release, and onDraw
 * shows the path and the circles. A pattern is a list of Cell instances, one shared per position,
 * and converts to and from a string of the digits 0 to 8. Callers colour the result with
 * setDisplayMode and ignore touches with disableInput; clearPattern resets the mode to Correct.
 */
package im.doit.pro.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3x3 grid on which the user draws an unlock pattern by dragging across the cells.
 */
public class LockPatternView extends View {

    /** A cell of the grid; there is one shared instance per position, so patterns compare with equals. */
    public static class Cell {
        /**
         * This array is filled once in the static block, so Cell.of returns the same object for a
         * position, and contains and equals match by identity.
         */
        private static final Cell[][] sCells = new Cell[3][3];

        static {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    sCells[i][j] = new Cell(i, j);
                }
            }
        }

        private final int mRow;
        private final int mColumn;

        private Cell(int row, int column) {
            mRow = row;
            mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public int getColumn() {
            return mColumn;
        }

        /**
         * row and column must each be 0 to 2; other values fall outside the array.
         */
        public static Cell of(int row, int column) {
            return sCells[row][column];
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    private OnPatternListener mOnPatternListener;
    private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    private DisplayMode mDisplayMode = DisplayMode.Correct;
    private boolean mInputEnabled = true;
    private boolean mPatternInProgress = false;
    private float mInProgressX;
    private float mInProgressY;

    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(2 * density);
        mPathPaint.setStrokeWidth(6 * density);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Each cell becomes row * 3 + column, so (1, 2) gives 5 and the cells (0,0), (1,1), (2,2) give
     * "048".
     */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder();
        for (Cell cell : pattern) {
            sb.append(cell.getRow() * 3 + cell.getColumn());
        }
        return sb.toString();
    }

    /**
     * Reverse of patternToString: '5' gives index 5, row 5 / 3 = 1 and column 5 % 3 = 2. Every
     * character must be a digit from 0 to 8 to land in the grid.
     */
    public static List<Cell> stringToPattern(String string) {
        List<Cell> result = new ArrayList<Cell>();
        for (int i = 0; i < string.length(); i++) {
            int index = string.charAt(i) - '0';
            result.add(Cell.of(index / 3, index % 3));
        }
        return result;
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        mDisplayMode = displayMode;
        invalidate();
    }

    public DisplayMode getDisplayMode() {
        return mDisplayMode;
    }

    /**
     * This also resets the display mode to Correct. It calls no listener; onTouchEvent does that
     * itself.
     */
    public void clearPattern() {
        mPattern.clear();
        mPatternInProgress = false;
        mDisplayMode = DisplayMode.Correct;
        invalidate();
    }

    public void enableInput() {
        mInputEnabled = true;
    }

    public void disableInput() {
        mInputEnabled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The view is square: the smaller side is used for both, which lets getCellSize work from
        // the width alone.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private float getCellSize() {
        return getWidth() / 3f;
    }

    private float getCenterX(int column) {
        return getCellSize() * column + getCellSize() / 2;
    }

    private float getCenterY(int row) {
        return getCellSize() * row + getCellSize() / 2;
    }

    /** The cell whose inner circle holds the point, or null. */
    private Cell detectCell(float x, float y) {
        // A touch must fall inside a circle of one third of the cell size, not just anywhere in
        // the cell. With width 300, the cell is 100 and the radius 33.3: point (150, 150) hits the
        // centre cell, while (110, 110) lies 56.6 from that centre and gives null.
        int column = (int) (x / getCellSize());
        int row = (int) (y / getCellSize());
        if (row < 0 || row > 2 || column < 0 || column > 2) {
            return null;
        }
        float dx = x - getCenterX(column);
        float dy = y - getCenterY(row);
        float radius = getCellSize() / 3;
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private void addCellAt(float x, float y) {
        Cell cell = detectCell(x, y);
        // Cells already in the pattern are skipped, and a middle cell is added only if absent, so
        // each cell appears at most once.
        if (cell == null || mPattern.contains(cell)) {
            return;
        }
        if (!mPattern.isEmpty()) {
            // A straight move across a cell, e.g. from 0 to 2, takes the skipped middle cell too.
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.getRow() - last.getRow();
            int dColumn = cell.getColumn() - last.getColumn();
            // Only moves with no row or column step of exactly 1 take a middle cell. From (0,0) to
            // (2,2) the move adds (1,1); from (0,0) to (2,1) it adds none.
            if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
                Cell middle = Cell.of(last.getRow() + dRow / 2, last.getColumn() + dColumn / 2);
                if (!mPattern.contains(middle)) {
                    mPattern.add(middle);
                }
            }
        }
        mPattern.add(cell);
        if (mOnPatternListener != null) {
            mOnPatternListener.onPatternCellAdded(mPattern);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go elsewhere; every other path returns true and consumes
        // the whole gesture.
        if (!mInputEnabled || !isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new gesture always starts from an empty pattern in Correct mode, and listeners are
            // told the pattern was cleared before they are told it started.
            clearPattern();
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternCleared();
                mOnPatternListener.onPatternStart();
            }
            mPatternInProgress = true;
            addCellAt(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            addCellAt(x, y);
            break;
        case MotionEvent.ACTION_UP:
            mPatternInProgress = false;
            // A pattern is reported only if it has at least one cell; a release that never hit a
            // cell sends nothing.
            if (!mPattern.isEmpty() && mOnPatternListener != null) {
                mOnPatternListener.onPatternDetected(mPattern);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            clearPattern();
            if (mOnPatternListener != null) {
                mOnPatternListener.onPatternCleared();
            }
            break;
        }
        // The last touch point is kept for onDraw, which draws a line from the last cell to the
        // finger.
        mInProgressX = x;
        mInProgressY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Wrong colours the path and the selected circles red, Correct colours them blue, and
        // unselected circles stay grey. Lines are drawn first so the circles are painted over
        // them.
        int color = mDisplayMode == DisplayMode.Wrong ? 0xFFE53935 : 0xFF1E88E5;
        mPathPaint.setColor(color);
        for (int i = 1; i < mPattern.size(); i++) {
            Cell a = mPattern.get(i - 1);
            Cell b = mPattern.get(i);
            canvas.drawLine(getCenterX(a.getColumn()), getCenterY(a.getRow()),
                    getCenterX(b.getColumn()), getCenterY(b.getRow()), mPathPaint);
        }
        if (mPatternInProgress && !mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            canvas.drawLine(getCenterX(last.getColumn()), getCenterY(last.getRow()), mInProgressX, mInProgressY,
                    mPathPaint);
        }
        float radius = getCellSize() / 3;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean selected = mPattern.contains(Cell.of(row, column));
                mCirclePaint.setColor(selected ? color : 0xFF9E9E9E);
                canvas.drawCircle(getCenterX(column), getCenterY(row), radius, mCirclePaint);
            }
        }
    }
}
