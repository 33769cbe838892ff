/*
 * Draws a 3x3 grid of dots, follows a finger across it to build an ordered pattern of cells, and
 * reports each stage to an OnPatternListener. Touches go through onTouchEvent: a down clears and
 * starts a pattern, each move adds cells through selectCellAt (which also adds a skipped middle
 * cell), and an up hands the finished list to the listener. A finger held for one second instead
 * starts a change mode, where dragging moves the grid or resizes it from a corner by rewriting the
 * view's padding; every padding or size change recomputes squareWidth/squareHeight and reloads the
 * dot bitmaps at a matching scale. The ordered list pattern and the lookup table selectedCells are
 * shared by input and drawing and agree except while the Animate mode replays the pattern cell by
 * cell. Dot bitmaps come either from drawables or are painted in code from colours stored in
 * preferences, chosen by patternColorType, and SavedState carries the pattern and flags across a
 * state save and restore.
 */
package com.lansator.unitylock.patternlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lansator.unitylock.R;
import com.lansator.unitylock.settings.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A view for drawing and detecting patterns, similar to the one used for
 * Android's lock screen.
 */
public class LockPatternView extends View {
    /**
     * Fallback returned by loadVibratePattern when the resource array cannot be read; every
     * vibrate call here passes a repeat index of -1, so the pattern plays once.
     */
    private static final long[] defaultVibratePattern = { 0, 1, 40, 41 };
    /**
     * Resize arrows drawn in the corner squares during change mode: the first at top-left and
     * bottom-right, the second at top-right and bottom-left.
     */
    int resizeArrow1ResId = R.drawable.resize_direction1;
    int resizeArrow2ResId = R.drawable.resize_direction2;
    /**
     * Loaded once in the constructor at their native size, unlike the dot bitmaps, which are
     * rescaled whenever the grid size changes.
     */
    private Bitmap resizeArrow1;
    private Bitmap resizeArrow2;
    /**
     * Dot, ring and arrow bitmaps; all six stay null until onSizeChanged, updateLayout or
     * resizePadding loads them through loadScaledBitmap.
     */
    private Bitmap defaultBitmap;
    private Bitmap touchedBitmap;
    private Bitmap correctDotAreaBitmap;
    private Bitmap wrongDotAreaBitmap;
    private Bitmap correctArrowBitmap;
    private Bitmap wrongArrowBitmap;
    /**
     * Size of the scaled defaultBitmap; drawDot and drawArrow centre the dot, the ring and the
     * arrow box in a square using this one size.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Size of one grid cell in pixels; the grid spans three squares on each axis starting at the
     * left and top padding.
     */
    private float squareWidth;
    private float squareHeight;
    private Paint bitmapPaint = new Paint();
    private Paint pathPaint = new Paint();
    private Context context;
    /**
     * Overlay colours for the grid rectangle; onDraw paints each one only when its alpha is
     * non-zero, so the default of 0 paints nothing.
     */
    private int fillColor = 0;
    private int borderColor = 0;
    /**
     * Cells in the order they were entered; findCellAt refuses cells already in selectedCells, so
     * each cell appears at most once and nine is the largest size.
     */
    private ArrayList<Cell> pattern = new ArrayList<Cell>(9);
    /**
     * Lookup table for the circles of the pattern we are currently drawing. This
     * will be the cells of the complete pattern unless we are animating, in which
     * case we use this to hold the cells we are drawing for the in progress
     * animation.
     */
    private boolean[][] selectedCells = new boolean[3][3];
    /**
     * Set by setDisplayMode(Animate); onDraw measures the replay position as elapsed time since
     * this moment.
     */
    private long animateStartTime;
    /**
     * End point of the trailing line segment: the finger position while drawing, or the
     * interpolated point between two cells while animating.
     */
    private float currentX = -1f;
    private float currentY = -1f;
    /**
     * Consulted before any other handling in onTouchEvent; setGestureDetection(false) sets it to
     * null.
     */
    private GestureDetector gestureDetector;
    private OnPatternListener listener;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * When false, onTouchEvent returns false for every event, so neither drawing nor change mode
     * can start.
     */
    private boolean inputEnabled = true;
    /**
     * Hides the path and arrows and draws every dot as unselected, except when the display mode is
     * Wrong.
     */
    private boolean stealthMode = false;
    /**
     * When true, selectCellAt vibrates once for each touch that adds a cell.
     */
    private boolean tactileFeedback = false;
    /**
     * Indicates if the user is currently in the middle of a pattern
     */
    private boolean inProgress = false;
    /**
     * Width of the path as a fraction of half the square width.
     */
    private float pathWidthRatio = 0.5f;
    /**
     * Part of a square (per axis) that counts as a hit on its cell.
     */
    private float hitAreaRatio = 0.6f;
    /**
     * Reused buffers: linePath is rewound and rebuilt on each onDraw, dirtyRect holds the area to
     * redraw after a move event.
     */
    private final Path linePath = new Path();
    private final Rect dirtyRect = new Rect();
    /**
     * Floor for one square's size; the constructor replaces these values with a fraction of the
     * display size before any layout happens.
     */
    private int minSquareWidth = 50;
    private int minSquareHeight = 50;
    /**
     * minimum cell size as a fraction of the display size
     */
    private float minWidthRatio = 0.1f;
    private float minHeightRatio = 0.1f;
    /**
     * Factor in scale = bitmapScale * minSize / boxSize, the divisor loadScaledBitmap applies to
     * each bitmap's width and height.
     */
    private float bitmapScale = 0.5f;
    private Vibrator vibrator;
    private long[] vibratePattern;
    /**
     * When true, enterChangeModeTask does nothing, so a long press never starts move or resize.
     */
    private boolean disablePosSizeChange = false;
    /**
     * Position and size change are set one at a time; turning either on through its setter turns
     * the other off, and either one hides the path and arrows.
     */
    private boolean inPositionChange = false;
    private boolean inSizeChange = false;
    /**
     * changeModeActive marks that the view is in move/resize mode until endChangeMode;
     * changeModeEntered marks that the current finger may drag the grid, and ACTION_UP clears it.
     */
    private boolean changeModeActive = false;
    private boolean changeModeEntered = false;
    /**
     * exitChangeModeTask ends change mode only while this is false, so keeping a finger down keeps
     * the mode alive.
     */
    private boolean fingerDown = false;
    /**
     * Screen coordinates of the previous event; each change-mode move applies the delta since then
     * and stores the new position.
     */
    private float lastRawX = 0;
    private float lastRawY = 0;
    /**
     * Region chosen at the last down: -1 outside the grid, 0 move, 1 to 4 the corner being
     * dragged.
     */
    private int hitRegion = -1;

    /**
     * Drawable ids for the dots, rings and arrows; createStyledBitmap also uses them as switch
     * keys to choose which shape to paint.
     */
    int defaultDotResId = R.drawable.btn_code_lock_default_holo;
    int touchedDotResId = R.drawable.btn_code_lock_touched_holo;
    int correctDotAreaResId = R.drawable.indicator_code_lock_point_area_green_holo;
    int wrongDotAreaResId = R.drawable.indicator_code_lock_point_area_red_holo;
    int correctArrowResId = R.drawable.indicator_code_lock_drag_direction_green_up;
    int wrongArrowResId = R.drawable.indicator_code_lock_drag_direction_red_up;
    // 0=drawable resources, 1=lock screen colors from preferences, 2=app lock colors from preferences
    int patternColorType = 0;
    /**
     * View coordinates of the last down, read by enterChangeModeTask a second later to decide
     * which region was pressed.
     */
    private float downX = 0;
    private float downY = 0;
    /**
     * Runs the delayed enter and exit tasks for change mode on the thread that created the view.
     */
    Handler handler = new Handler();
    /**
     * Scratch rectangle and paint reused by onDraw for the fill, border, dim layer and glow.
     */
    private RectF tempRectF = new RectF();
    private Paint overlayPaint = new Paint();
    /**
     * Must be true for a long press to start change mode; setGestureDetection switches it along
     * with the detector.
     */
    private boolean gestureEnabled = true;
    /**
     * Read by onMeasure; when true the view measures as a square even if it is taller than wide.
     */
    private boolean forceSquare = false;

    /**
     * Sets up paints, the gesture detector, the minimum square size and the vibration pattern; the
     * dot bitmaps are loaded later once the view has a size.
     */
    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Kept for every vibration in this class; each call site uses it without a null check.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LockPatternView);
        // The aspect attribute is read but none of its branches changes any state.
        final String aspect = a.getString(R.styleable.LockPatternView_aspect);

        // the aspect values are recognized but have no effect
        if ("square".equals(aspect)) {
        } else if ("lock_width".equals(aspect)) {
        } else if ("lock_height".equals(aspect)) {
        }

        // Makes the view clickable, so it is treated as an interactive element and accepts press
        // feedback.
        setClickable(true);

        // Default path style: half-transparent white with round joins and caps;
        // setPatternColorType may replace the colour.
        pathPaint.setAntiAlias(true);
        pathPaint.setDither(true);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setAlpha(128);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        gestureDetector = new GestureDetector(context, new PatternGestureListener());

        // The minimum square is a tenth of the smaller display side, used for both axes; on a
        // 1080x1920 display the two values are 108 and 192, so both become 108.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int viewWidth = display.getWidth();
        int viewHeight = display.getHeight();

        minSquareWidth = (int) (viewWidth * minWidthRatio);
        minSquareHeight = (int) (viewHeight * minHeightRatio);
        minSquareWidth = minSquareWidth < minSquareHeight ? minSquareWidth : minSquareHeight;
        minSquareHeight = minSquareWidth;

        // Resize arrows are decoded once here without scaling; onDraw centres them in the corner
        // squares using their own size.
        vibratePattern = loadVibratePattern(R.array.config_virtualKeyVibePattern);
        resizeArrow1 = loadBitmap(resizeArrow1ResId);
        resizeArrow2 = loadBitmap(resizeArrow2ResId);
        gestureEnabled = true;
    }

    /**
     * Posted with a one-second delay on a down outside change mode and cancelled by a lift, a
     * fling, a cancel or a pattern of two or more cells. When it runs, it clears the pattern and
     * classifies the down point. getHitRegion works by selecting the cell under the point, so that
     * cell is added to the cleared pattern and the listener hears about it; the change-mode setter
     * then clears the lookup table. A down outside the grid (-1) leaves the view in normal mode.
     */
    private Runnable enterChangeModeTask = new Runnable() {
        public void run() {
            if(!disablePosSizeChange) {
                if (!changeModeActive && gestureEnabled) {
                    clearPattern();
                    hitRegion = getHitRegion(downX, downY);
                    if (hitRegion == 0) {
                        vibrator.vibrate(vibratePattern, -1);
                        changeModeActive = true;
                        changeModeEntered = true;
                        setInPositionChangeMode(true);
                    } else if (hitRegion > 0) {
                        vibrator.vibrate(vibratePattern, -1);
                        changeModeActive = true;
                        changeModeEntered = true;
                        setInSizeChangeMode(true);
                    }
                }
            }
        }
    };

    /**
     * Posted one second after a lift in change mode, or at once when a down lands outside the
     * grid; it does nothing if a finger is down again by then.
     */
    private Runnable exitChangeModeTask = new Runnable() {
        public void run() {
            if (changeModeActive && !fingerDown) {
                endChangeMode();
            }
        }
    };

    /**
     * Returns the newly added cell, or null when the point is outside every hit area or on a cell
     * already used. When the jump from the last cell skips exactly one cell in a straight or
     * diagonal line, that middle cell is added first. Example: last (0,0) to (2,2) gives dRow 2
     * and dColumn 2, so (1,1) is filled in; last (0,0) to (0,2) fills (0,1); last (0,0) to (2,1)
     * matches neither rule, since one step is 1, so nothing is filled in.
     */
    private Cell selectCellAt(float x, float y) {
        Cell curCell = findCellAt(x, y);
        Cell fillInGapCell = null;
        if (curCell == null) {
            return null;
        }

        final ArrayList<Cell> pattern = this.pattern;
        if (!pattern.isEmpty()) {
            final Cell lastCell = pattern.get(pattern.size() - 1);
            final int dRow = curCell.row - lastCell.row;
            final int dColumn = curCell.column - lastCell.column;

            int fillInRow = lastCell.row;
            int fillInColumn = lastCell.column;
            // A two-row jump counts as skipping a cell only when the column step is 0 or 2; a
            // knight-like move of 2 and 1 has no cell exactly between.
            if (Math.abs(dRow) == 2 && Math.abs(dColumn) != 1) {
                fillInRow = lastCell.row + ((dRow > 0) ? 1 : -1);
            }
            if (Math.abs(dColumn) == 2 && Math.abs(dRow) != 1) {
                fillInColumn = lastCell.column + ((dColumn > 0) ? 1 : -1);
            }
            // When neither rule applies, the fill-in coordinates are still those of the last cell,
            // which is already selected, so the check below skips it.
            fillInGapCell = Cell.get(fillInRow, fillInColumn);
        }

        // A skipped cell already in the pattern is not added again, keeping each cell at most
        // once.
        if (fillInGapCell != null &&
                !selectedCells[fillInGapCell.row][fillInGapCell.column]) {
            addCell(fillInGapCell);
        }
        addCell(curCell);
        // One vibration per touch, even when a gap cell was added with it.
        if (tactileFeedback) {
            vibrator.vibrate(vibratePattern, -1);
        }

        return curCell;
    }

    /**
     * Draws the direction arrow inside the start cell's square, rotated to face the end cell. The
     * angle is atan2(rowDiff, columnDiff) in degrees plus 90, because the arrow bitmap points up.
     * Example: end cell to the right gives atan2(0,1) = 0, so 90°, and on the screen's y-down
     * canvas an up arrow turned 90° points right; end cell below gives 90 + 90 = 180°, pointing
     * down.
     */
    private void drawArrow(Canvas canvas, float leftX, float topY, Cell startCell, Cell endCell) {
        // Only Wrong uses the red arrow; Correct and Animate both use the green one.
        boolean correct = displayMode != DisplayMode.Wrong ? true: false;

        int rowDiff = endCell.row - startCell.row;
        int columnDiff = endCell.column - startCell.column;

        // Offset that centres a bitmap-sized box in the square; the arrow is positioned inside
        // that box.
        final int squareWidthOffset = ((int)squareWidth - bitmapWidth) / 2;
        final int squareHeightOffset = ((int)squareHeight - bitmapHeight) / 2;
        Bitmap arrow = correct ? correctArrowBitmap : wrongArrowBitmap;
        Matrix matrix = new Matrix();

        // The pivot is the centre of the ring bitmap, so the arrow, drawn at the top of the ring
        // before rotation, swings around the dot's centre.
        int arrowWidth = correctDotAreaBitmap.getWidth();
        int arrowHeight = correctDotAreaBitmap.getHeight();
        // Rotate the arrow so that it points in the right direction.
        float angleRadians = (float) Math.atan2(rowDiff, columnDiff);
        float angle = (float) Math.toDegrees(angleRadians) + 90.0f;
        // Rotate around the center
        matrix.setTranslate(leftX + squareWidthOffset, topY + squareHeightOffset);
        matrix.preRotate(angle, arrowWidth / 2.0f, arrowHeight / 2.0f);
        // Translate arrow to correct location
        matrix.preTranslate((arrowWidth - arrow.getWidth()) / 2.0f, 0);
        canvas.drawBitmap(arrow, matrix, bitmapPaint);
    }

    /**
     * @param partOfPattern Whether this cell is part of the pattern.
     */
    private void drawDot(Canvas canvas, int leftX, int topY, boolean partOfPattern) {
        Bitmap dotSourceDefaultBitmap = null;
        Bitmap dotSourceAreaBitmap = null;

        // Checks run in this order: unselected cells, stealth mode (unless Wrong) and change mode
        // all show only the plain dot; otherwise an active drawing shows the touched dot over the
        // correct ring regardless of displayMode, and only a finished pattern uses the Wrong or
        // Correct colours.
        if (!partOfPattern || (stealthMode && displayMode != DisplayMode.Wrong)
                || inPositionChange || inSizeChange) {
            // unselected circle
            dotSourceDefaultBitmap = defaultBitmap;
        } else if (inProgress) {
            // user is in middle of drawing a pattern
            dotSourceDefaultBitmap = touchedBitmap;
            dotSourceAreaBitmap = correctDotAreaBitmap;
        } else if (displayMode == DisplayMode.Wrong) {
            // the pattern is wrong
            dotSourceDefaultBitmap = defaultBitmap;
            dotSourceAreaBitmap = wrongDotAreaBitmap;
        } else if (displayMode == DisplayMode.Correct ||
                displayMode == DisplayMode.Animate) {
            // the pattern is correct
            dotSourceDefaultBitmap = defaultBitmap;
            dotSourceAreaBitmap = correctDotAreaBitmap;
        } else {
            // Reached only by a DisplayMode value not handled by the branches above.
            throw new IllegalStateException("unknown display mode " + displayMode);
        }

        final int width = bitmapWidth;
        final int height = bitmapHeight;

        // The ring is drawn first so the dot sits on top of it; both use the same offset, computed
        // from the default bitmap's size.
        if (dotSourceAreaBitmap != null) {
            canvas.drawBitmap(dotSourceAreaBitmap,
                    leftX + (int) ((squareWidth - width) / 2.0f),
                    topY + (int) ((squareHeight - height) / 2.0f),
                    bitmapPaint
            );
        }
        if (dotSourceDefaultBitmap != null) {
            canvas.drawBitmap(dotSourceDefaultBitmap,
                    leftX + (int) ((squareWidth - width) / 2.0f),
                    topY + (int) ((squareHeight - height) / 2.0f),
                    bitmapPaint
            );
        }
    }

    /**
     * Decodes a drawable at its native size, ignoring patternColorType; used for the resize
     * arrows.
     */
    private Bitmap loadBitmap(int resId) {
        return BitmapFactory.decodeResource(getContext().getResources(), resId);
    }


    /**
     * Centre of a column in view coordinates; with paddingLeft 20 and squareWidth 100, column 2
     * lies at 20 + 200 + 50 = 270.
     */
    private float getCellCenterX(int column) {
        float hMargin = getPaddingLeft();
        return hMargin + column * squareWidth + squareWidth / 2.0f;
    }

    /**
     * Same as getCellCenterX on the vertical axis, measured from the top padding.
     */
    private float getCellCenterY(int row) {
        float vMargin = getPaddingTop();
        return vMargin + row * squareHeight + squareHeight / 2.0f;
    }

    /**
     * Only the middle 60% of each square (hitAreaRatio) counts as a hit; the 20% bands on each
     * side return -1. Example: no padding, squareWidth 100: the hit band of column 0 is 20 to 80
     * and of column 1 is 120 to 180, so x = 130 gives 1 and x = 85 gives -1.
     */
    private int getColumnAt(float x) {
        float squareWidth = this.squareWidth;
        float lineCenterOffset = (squareWidth * (1.0f - hitAreaRatio)) / 2.0f;
        float hMargin = getPaddingLeft() + lineCenterOffset;
        float width = squareWidth * hitAreaRatio;
        for (int j = 0; j < 3; j++) {
            float dX = x - hMargin - squareWidth * j;
            if (0.0f <= dX && dX <= width) {
                return j;
            }
        }
        return -1;
    }

    /**
     * Same banded test as getColumnAt, applied to rows and the top padding.
     */
    private int getRowAt(float y) {
        float squareHeight = this.squareHeight;
        float lineCenterOffset = (squareHeight * (1.0f - hitAreaRatio)) / 2.0f;
        float vMargin = getPaddingTop() + lineCenterOffset;
        float height = squareHeight * hitAreaRatio;
        for (int i = 0; i < 3; i++) {
            float dY = y - vMargin - squareHeight * i;
            if (0.0f <= dY && dY <= height) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the source by patternColorType: 1 and 2 paint a bitmap from preference colours,
     * anything else decodes the drawable. The result is divided by scale, so a scale above 1
     * shrinks it: with scale 0.833 an 84 px bitmap becomes 100 px. A scale of exactly 1, a null
     * bitmap or an empty one is returned as it is.
     */
    private Bitmap loadScaledBitmap(int resId, float scale) {

        Bitmap bitmap = null;
        if(patternColorType == 1) {
            bitmap = createStyledBitmap(resId, 1);
        }else if(patternColorType == 2) {
            bitmap = createStyledBitmap(resId, 2);
        } else {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        }
        if (scale == 1.0f) return bitmap;
        if (bitmap == null) return bitmap;
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return bitmap;
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale), (int) (bitmap.getHeight() / scale), true);
        // createScaledBitmap can hand back the source itself when the size does not change, so the
        // source is recycled only when a new bitmap was made.
        if (bitmap != resizedBitmap) {
            bitmap.recycle();
        }
        return resizedBitmap;
    }

    /**
     * Reads an integer array resource and widens it to the long[] that Vibrator expects; a missing
     * resource is logged and the default pattern is used.
     */
    private long[] loadVibratePattern(int id) {
        int[] pattern = null;
        try {
            pattern = getResources().getIntArray(id);
        } catch (Resources.NotFoundException e) {
            Log.e("LockPatternView", "Vibrate pattern missing, using default", e);
        }
        if (pattern == null) {
            return defaultVibratePattern;
        }

        long[] tmpPattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            tmpPattern[i] = pattern[i];
        }
        return tmpPattern;
    }

    /**
     * Clear the pattern.
     */
    private void clearPattern() {
        pattern.clear();
        clearSelected();
        // Resetting to Correct means a Wrong display from an earlier attempt does not colour the
        // next one.
        displayMode = DisplayMode.Correct;
        invalidate();
    }

    /**
     * Add the cell to the pattern.
     */
    private void addCell(Cell cell) {
        // The lookup table is set before the list grows; the listener receives the view's own
        // list, not a copy.
        selectedCells[cell.getRow()][cell.getColumn()] = true;
        pattern.add(cell);
        if (listener != null) {
            listener.onPatternCellAdded(pattern);
        }
    }

    /**
     * Row is tested before column; a miss on either axis, or a cell already used, gives null,
     * which is how each cell is limited to a single use.
     */
    private Cell findCellAt(float x, float y) {
        int row = getRowAt(y);
        if (row < 0) {
            return null;
        }

        int column = getColumnAt(x);
        if (column < 0) {
            return null;
        }

        if (selectedCells[row][column]) {
            return null;
        }

        return Cell.get(row, column);
    }

    /**
     * Whether the point lies inside the 3x3 grid.
     */
    private boolean isInsideGrid(float x, float y) {
        // Bounds are inclusive and cover whole squares, unlike the smaller hit bands used by
        // getRowAt and getColumnAt.
        if (x < getPaddingLeft() || x > getPaddingLeft() + squareWidth * 3)
            return false;
        if (y < getPaddingTop() || y > getPaddingTop() + squareHeight * 3)
            return false;
        return true;
    }

    /**
     * @return -1=outside grid,0=Position,1=LeftTop,2=RightTop,3=RightBottom,4=LeftBottom
     */
    private int getHitRegion(float x, float y) {
        // Any point inside the grid that does not select a corner cell, including edge and centre
        // cells, already used cells and the gaps between hit bands, returns 0 for move. Example: a
        // point on the top-right cell selects (0,2) and returns 2. Selecting the cell also adds it
        // to the pattern and notifies the listener.
        if (!isInsideGrid(x, y)) {
            return -1;
        }
        int region = 0;
        Cell hitCell = selectCellAt(x, y);
        if(hitCell != null) {
            if(hitCell.getRow() == 0) {
                if(hitCell.getColumn() == 0) {
                    region = 1;
                } else if(hitCell.getColumn() == 2) {
                    region = 2;
                }
            }else if(hitCell.getRow() == 2) {
                if(hitCell.getColumn() == 0) {
                    region = 4;
                } else if(hitCell.getColumn() == 2) {
                    region = 3;
                }
            }
        }
        return region;
    }

    /**
     * Clears only the lookup table; the pattern list keeps its cells, which Animate relies on to
     * reveal them again over time.
     */
    private void clearSelected() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                selectedCells[i][j] = false;
            }
        }
    }

    /**
     * Paints replacements for the six drawables: 84x84 bitmaps for the dots and rings, 21x21 for
     * the arrows. Type 1 reads the lock_pattern_* preference keys and type 2 the
     * app_lock_pattern_* keys, with white, green or red when none is stored. Any other type or
     * drawable id returns null.
     */
    private Bitmap createStyledBitmap(int resId, int type) {
        Bitmap resultBitmap = null;
        if (type == 1) {
            SharedPreferences pref = AppConfig.getPrefs(context);
            switch (resId) {
                case R.drawable.btn_code_lock_default_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    Paint transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // Clears every pixel to transparent so only the shape below is visible around
                    // the dot.
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    Paint paint = new Paint();
                    paint.setColor(pref.getInt("lock_pattern_color_default", Color.WHITE));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    int circleRadius = 4;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    // Plain dot: a ring of radius 4 and stroke width 2 at the centre of the
                    // bitmap.
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.btn_code_lock_touched_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("lock_pattern_color_default", Color.WHITE));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    circleRadius = 4;
                    // Touched dot: the same radius 4 circle, filled instead of outlined.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_point_area_green_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("lock_pattern_color_point_area_correct", Color.GREEN));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    int circleWidth = 4;
                    paint.setStrokeWidth(circleWidth);
                    // Result ring of radius 33 and stroke 4, drawn twice: first with a blur of
                    // radius 2 for a soft glow, then sharp on top of it.
                    BlurMaskFilter blurMaskFilter = new BlurMaskFilter(circleWidth / 2, BlurMaskFilter.Blur.NORMAL);
                    circleRadius = 33;
                    paint.setMaskFilter(blurMaskFilter);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    paint.setMaskFilter(null);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_point_area_red_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("lock_pattern_color_point_area_incorrect", Color.RED));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    circleWidth = 4;
                    paint.setStrokeWidth(circleWidth);
                    blurMaskFilter = new BlurMaskFilter(circleWidth / 2, BlurMaskFilter.Blur.NORMAL);
                    circleRadius = 33;
                    paint.setMaskFilter(blurMaskFilter);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    paint.setMaskFilter(null);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_drag_direction_green_up:
                    resultBitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(1);
                    paint.setColor(pref.getInt("lock_pattern_color_point_area_correct", Color.GREEN));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    // A small triangle near the top centre, apex at (10,1) with its base from
                    // (6,4) to (14,4), so it points up until drawArrow rotates it.
                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(10f, 1f);
                    path.lineTo(14f, 4f);
                    path.lineTo(6f, 4f);
                    path.lineTo(10f, 1f);
                    path.close();

                    canvas.drawPath(path, paint);
                    break;
                case R.drawable.indicator_code_lock_drag_direction_red_up:
                    resultBitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(1);
                    paint.setColor(pref.getInt("lock_pattern_color_point_area_incorrect", Color.RED));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(10f, 1f);
                    path.lineTo(14f, 4f);
                    path.lineTo(6f, 4f);
                    path.lineTo(10f, 1f);
                    path.close();

                    canvas.drawPath(path, paint);
                    break;
            }
        }
        else if(type == 2) {
            // Draws the same shapes and sizes as type 1, reading the app_lock_pattern_* preference
            // keys instead.
            SharedPreferences pref = AppConfig.getPrefs(context);

            switch (resId) {
                case R.drawable.btn_code_lock_default_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(resultBitmap);
                    Paint transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    Paint paint = new Paint();
                    paint.setColor(pref.getInt("app_lock_pattern_color_default", Color.WHITE));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    int circleRadius = 4;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.btn_code_lock_touched_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("app_lock_pattern_color_default", Color.WHITE));
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    circleRadius = 4;
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_point_area_green_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("app_lock_pattern_color_point_area_correct", Color.GREEN));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    int circleWidth = 4;
                    paint.setStrokeWidth(circleWidth);
                    BlurMaskFilter blurMaskFilter = new BlurMaskFilter(circleWidth / 2, BlurMaskFilter.Blur.NORMAL);
                    circleRadius = 33;
                    paint.setMaskFilter(blurMaskFilter);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    paint.setMaskFilter(null);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_point_area_red_holo:
                    resultBitmap = Bitmap.createBitmap(84, 84, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint();
                    paint.setColor(pref.getInt("app_lock_pattern_color_point_area_incorrect", Color.RED));
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setAntiAlias(true);
                    paint.setDither(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    circleWidth = 4;
                    paint.setStrokeWidth(circleWidth);
                    blurMaskFilter = new BlurMaskFilter(circleWidth / 2, BlurMaskFilter.Blur.NORMAL);
                    circleRadius = 33;
                    paint.setMaskFilter(blurMaskFilter);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    paint.setMaskFilter(null);
                    canvas.drawCircle(resultBitmap.getWidth() / 2, resultBitmap.getHeight() / 2, circleRadius, paint);
                    break;
                case R.drawable.indicator_code_lock_drag_direction_green_up:
                    resultBitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(1);
                    paint.setColor(pref.getInt("app_lock_pattern_color_point_area_correct", Color.GREEN));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    Path path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(10f, 1f);
                    path.lineTo(14f, 4f);
                    path.lineTo(6f, 4f);
                    path.lineTo(10f, 1f);
                    path.close();

                    canvas.drawPath(path, paint);
                    break;
                case R.drawable.indicator_code_lock_drag_direction_red_up:
                    resultBitmap = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(resultBitmap);

                    transparent = new Paint();
                    transparent.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(
                            0,
                            0,
                            resultBitmap.getWidth(),
                            resultBitmap.getHeight(),
                            transparent);

                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStrokeWidth(1);
                    paint.setColor(pref.getInt("app_lock_pattern_color_point_area_incorrect", Color.RED));
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    paint.setAntiAlias(true);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setStrokeCap(Paint.Cap.ROUND);

                    path = new Path();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    path.moveTo(10f, 1f);
                    path.lineTo(14f, 4f);
                    path.lineTo(6f, 4f);
                    path.lineTo(10f, 1f);
                    path.close();

                    canvas.drawPath(path, paint);
                    break;
            }
        }
        return resultBitmap;
    }

    /**
     * Blocks touch handling in onTouchEvent without changing the pattern shown.
     */
    public void disableInput() {
        inputEnabled = false;
    }

    /**
     * Lets onTouchEvent handle touches again.
     */
    public void enableInput() {
        inputEnabled = true;
    }

    /**
     * Clears both change modes and the flags for entering them, and replaces the tint set by the
     * change-mode setters with a fully transparent background.
     */
    public void endChangeMode() {
        changeModeActive = false;
        changeModeEntered = false;
        setInPositionChangeMode(false);
        setInSizeChangeMode(false);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        invalidate();
    }

    /**
     * Sets absolute padding, clamping negative values to 0, then grows the inner box to at least
     * three minimum squares even if that exceeds the view. Example: width 1000, minimum square
     * 108, paddings 400 and 400 give an inner width of 200, which is raised to 324, so squares
     * become 108 wide. It returns true in every case and then reloads all six bitmaps at the new
     * scale.
     */
    public boolean updateLayout(int left, int top, int right, int bottom) {
        left = Math.max(left, 0);
        top = Math.max(top, 0);
        right = Math.max(right, 0);
        bottom = Math.max(bottom, 0);
        int innerWidth = getWidth() - left - right;
        int innerHeight = getHeight() - top - bottom;
        if (innerWidth < minSquareWidth * 3) {
            innerWidth = minSquareWidth * 3;
        }
        if (innerHeight < minSquareHeight * 3) {
            innerHeight = minSquareHeight * 3;
        }
        squareWidth = innerWidth / 3.0f;
        squareHeight = innerHeight / 3.0f;
        setPadding(left, top, right, bottom);
        {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            final int boxWidth = innerWidth;
            final int boxHeight = innerHeight;
            final int minSize = Math.min(viewWidth, viewHeight);
            final int boxSize = Math.min(boxWidth, boxHeight);
            // A smaller grid raises the scale and so shrinks the bitmaps: a 1000x800 view with a
            // 600x450 box gives 0.5 * 800 / 450 ≈ 0.889, turning an 84 px bitmap into 94 px.
            final float scale = bitmapScale * minSize / boxSize;
            // Each current bitmap is recycled before its replacement is loaded at the new scale.
            if (defaultBitmap != null) {
                defaultBitmap.recycle();
            }
            if (touchedBitmap != null) {
                touchedBitmap.recycle();
            }
            if (correctDotAreaBitmap != null) {
                correctDotAreaBitmap.recycle();
            }
            if (wrongDotAreaBitmap != null) {
                wrongDotAreaBitmap.recycle();
            }
            if (correctArrowBitmap != null) {
                correctArrowBitmap.recycle();
            }
            if (wrongArrowBitmap != null) {
                wrongArrowBitmap.recycle();
            }
            defaultBitmap = loadScaledBitmap(defaultDotResId, scale);
            touchedBitmap = loadScaledBitmap(touchedDotResId, scale);
            correctDotAreaBitmap = loadScaledBitmap(correctDotAreaResId, scale);
            wrongDotAreaBitmap = loadScaledBitmap(wrongDotAreaResId, scale);
            correctArrowBitmap = loadScaledBitmap(correctArrowResId, scale);
            wrongArrowBitmap = loadScaledBitmap(wrongArrowResId, scale);

            bitmapWidth = defaultBitmap.getWidth();
            bitmapHeight = defaultBitmap.getHeight();
        }
        return true;
    }

    /**
     * Set the pattern explicitly.
     *
     * @param pattern The pattern.
     */
    public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
        this.pattern.clear();
        this.pattern.addAll(pattern);
        clearSelected();
        for (Cell cell : pattern) {
            selectedCells[cell.getRow()][cell.getColumn()] = true;
        }
        setDisplayMode(displayMode);
    }

    /**
     * Enabling creates a detector only when none exists; disabling drops the detector and also
     * clears gestureEnabled, which blocks the long press into change mode. forceSquare takes
     * effect at the next measure.
     */
    public void setGestureDetection(boolean gestureDetection, boolean forceSquare) {
        if (gestureDetector == null && gestureDetection) {
            gestureDetector = new GestureDetector(context, new PatternGestureListener());
            gestureEnabled = true;
        } else if (!gestureDetection) {
            gestureDetector = null;
            gestureEnabled = false;
        }
        this.forceSquare = forceSquare;
    }

    /**
     * Only stores the colours; they appear at the next redraw.
     */
    public void setColors(int fillColor, int borderColor) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
    }

    public float getSquareHeight() {
        return squareHeight;
    }

    public float getSquareWidth() {
        return squareWidth;
    }

    /**
     * Each frame advances the animation if any, sizes the path, paints the fill, border and
     * change-mode dim layer, then the path, dots, arrows and finally the change-mode glow with its
     * resize arrows.
     */
    protected void onDraw(Canvas canvas) {
        final ArrayList<Cell> pattern = this.pattern;
        final int count = pattern.size();
        final boolean[][] selectedCells = this.selectedCells;
        Cell cell;

        // The replay gives each cell 700 ms plus one extra cycle with the full pattern shown, then
        // loops. Example: four cells loop every 3500 ms; at 1800 ms numCircles is 2 and 400 / 700
        // ≈ 57% of the way from the second cell toward the third.
        if (displayMode == DisplayMode.Animate) {

            final int oneCycle = 700;
            int spotInCycle = (int) (SystemClock.elapsedRealtime() -
                    animateStartTime) % ((count + 1) * oneCycle);
            int numCircles = spotInCycle / oneCycle;

            clearSelected();
            for (int i = 0; i < numCircles; i++) {
                cell = pattern.get(i);
                selectedCells[cell.getRow()][cell.getColumn()] = true;
            }
            // No trailing point is moved before the first cell appears or once all cells are
            // shown.
            boolean needToUpdateInProgressPoint = numCircles > 0
                    && numCircles < count;

            if (needToUpdateInProgressPoint) {
                final float percentageOfNextCircle =
                        ((float) (spotInCycle % oneCycle)) / oneCycle;

                Cell currentCell = pattern.get(numCircles - 1);
                final float centerX = getCellCenterX(currentCell.column);
                final float centerY = getCellCenterY(currentCell.row);

                Cell nextCell = pattern.get(numCircles);
                final float nextCircleX = getCellCenterX(nextCell.column);
                final float nextCircleY = getCellCenterY(nextCell.row);
                final float x = centerX + (nextCircleX - centerX)
                        * percentageOfNextCircle;
                final float y = centerY + (nextCircleY - centerY)
                        * percentageOfNextCircle;

                currentX = x;
                currentY = y;
            }
            // Invalidating from inside onDraw keeps the view redrawing every frame while Animate
            // is set.
            invalidate();
        }

        final float squareWidth = this.squareWidth;
        final float squareHeight = this.squareHeight;

        // Draw the trail of the pattern that has been entered so far.
        pathPaint.setStrokeWidth(pathWidthRatio * squareWidth * 0.5f);
        // The stroke width set above is a quarter of a square at the default ratio (0.5 × 0.5),
        // e.g. 25 px for 100 px squares. The path is rewound so each frame rebuilds it from the
        // lookup table.
        linePath.rewind();

        // Controls both the path and the arrows; stealth mode (unless Wrong) and change mode turn
        // it off, while dots are still drawn.
        boolean anyCircles = true;
        if (stealthMode && displayMode != DisplayMode.Wrong) {
            anyCircles = false;
        }
        if (anyCircles && (inPositionChange || inSizeChange)) {
            anyCircles = false;
        }

        // The fill covers the whole three-by-three grid and is painted first so everything else
        // sits on it.
        if (Color.alpha(fillColor) != 0) {
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(fillColor);
            final float left = getPaddingLeft();
            final float right = getPaddingLeft() + squareWidth * 3;
            final float top = getPaddingTop();
            final float bottom = getPaddingTop() + squareHeight * 3;
            tempRectF.set(left, top, right, bottom);
            canvas.drawRect(tempRectF, overlayPaint);
        }
        if (Color.alpha(borderColor) != 0) {
            overlayPaint.setStyle(Paint.Style.STROKE);
            overlayPaint.setColor(borderColor);
            final float left = getPaddingLeft();
            final float right = getPaddingLeft() + squareWidth * 3;
            final float top = getPaddingTop();
            final float bottom = getPaddingTop() + squareHeight * 3;
            tempRectF.set(left, top, right, bottom);
            canvas.drawRect(tempRectF, overlayPaint);
        }
        // Darkens the grid while it is being moved or resized.
        if (inPositionChange || inSizeChange) {
            overlayPaint.setStyle(Paint.Style.FILL);
            overlayPaint.setColor(Color.argb(100, 0, 0, 0));
            final float left = getPaddingLeft();
            final float right = getPaddingLeft() + squareWidth * 3;
            final float top = getPaddingTop();
            final float bottom = getPaddingTop() + squareHeight * 3;
            tempRectF.set(left, top, right, bottom);
            canvas.drawRect(tempRectF, overlayPaint);
        }

        if (anyCircles) {
            // Stops at the first cell missing from the lookup table, which limits the path to the
            // cells already revealed during animation.
            boolean drawLineTo = false;
            for (int i = 0; i < count; i++) {
                cell = pattern.get(i);

                // only draw the part of the pattern stored in
                // the lookup table (this is only different in the case
                // of animation).
                if (!selectedCells[cell.row][cell.column]) {
                    break;
                }
                float centerX = getCellCenterX(cell.column);
                float centerY = getCellCenterY(cell.row);
                if (i == 0) {
                    linePath.moveTo(centerX, centerY);
                } else {
                    linePath.lineTo(centerX, centerY);
                }
                drawLineTo = true;
            }

            // add last in progress section
            if ((inProgress || displayMode == DisplayMode.Animate) && drawLineTo) {
                // Adds the trailing segment from the last drawn cell to the finger, or to the
                // animated point, only while drawing or animating.
                linePath.lineTo(currentX, currentY);
            }
            canvas.drawPath(linePath, pathPaint);
        }


        // draw the circles
        int paddingTop = getPaddingTop();
        // Dots are drawn after the path so they cover its joints.
        int paddingLeft = getPaddingLeft();

        for (int i = 0; i < 3; i++) {
            float topY = paddingTop + i * squareHeight;
            for (int j = 0; j < 3; j++) {
                float leftX = paddingLeft + j * squareWidth;
                drawDot(canvas, (int) leftX, (int) topY, selectedCells[i][j]);
            }
        }

        // Bitmap filtering is forced on for the rotated arrows and restored to its previous state
        // at the end of the frame.
        boolean prevFilter = (bitmapPaint.getFlags() & Paint.FILTER_BITMAP_FLAG) != 0;
        bitmapPaint.setFilterBitmap(true);
        // Draw arrows to each point.
        if (anyCircles) {
            // An arrow is drawn in the earlier cell of each consecutive pair, stopping at the
            // first pair whose target cell is not yet shown.
            for (int i = 0; i < count - 1; i++) {
                Cell cell1 = pattern.get(i);
                Cell cell2 = pattern.get(i + 1);
                if (!selectedCells[cell2.row][cell2.column]) {
                    break;
                }

                float leftX = paddingLeft + cell1.column * squareWidth;
                float topY = paddingTop + cell1.row * squareHeight;
                drawArrow(canvas, leftX, topY, cell1, cell2);
            }
        }
        if (inPositionChange || inSizeChange) {
            float leftX = paddingLeft + 0 * squareWidth;
            float topY = paddingTop + 0 * squareHeight;
            float rightX = paddingLeft + 2 * squareWidth;
            float bottomY = paddingTop + 2 * squareHeight;
            // rightX and bottomY are the left and top edges of the last column and row, so adding
            // one square spans the full grid.
            tempRectF.set(leftX, topY, rightX + squareWidth, bottomY + squareHeight);

            Paint paint;
            paint = overlayPaint;
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            // glow around the grid: strokes get thinner while the alpha grows
            for (float i = 0.0f; i <= 20.0f; i += 1.0f) {
                float rateOfChange = i / 20.0f;
                paint.setAlpha((int) (10.0f * rateOfChange));
                paint.setStrokeWidth((1.0f - rateOfChange) * 45.0f);
                canvas.drawRect(tempRectF, paint);
            }

            // The offsets come from resizeArrow1's size and are also used to place resizeArrow2.
            int bitmapLeftOffset = (int) ((squareWidth - resizeArrow1.getWidth()) / 2.0f);
            int bitmapTopOffset = (int) ((squareHeight - resizeArrow1.getHeight()) / 2.0f);

            canvas.drawBitmap(resizeArrow1, leftX + bitmapLeftOffset, topY + bitmapTopOffset, bitmapPaint);
            canvas.drawBitmap(resizeArrow1, rightX + bitmapLeftOffset, bottomY + bitmapTopOffset, bitmapPaint);
            canvas.drawBitmap(resizeArrow2, rightX + bitmapLeftOffset, topY + bitmapTopOffset, bitmapPaint);
            canvas.drawBitmap(resizeArrow2, leftX + bitmapLeftOffset, bottomY + bitmapTopOffset, bitmapPaint);

        }
        // Restores the filtering flag saved before the arrows were drawn.
        bitmapPaint.setFilterBitmap(prevFilter);
    }

    /**
     * Uses the smaller side for both dimensions when forced square or when wider than tall.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes whatever their mode; a view wider than tall is reduced to a square
        // on its height, e.g. 1920x1080 becomes 1080x1080, while 1080x1920 is kept unless
        // forceSquare is set.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (forceSquare || width > height) {
            width = Math.min(width, height);
            height = width;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The display mode is stored as an ordinal, so the order of the DisplayMode values must
        // stay fixed for saved states to read back correctly.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setPattern(DisplayMode.Correct,
                PatternLockUtils.stringToPattern(ss.getPattern()));
        // Assigned directly after setPattern, so setDisplayMode's Animate setup of clock and trail
        // start is not run here.
        displayMode = DisplayMode.values()[ss.getDisplayMode()];
        inputEnabled = ss.isInputEnabled();
        stealthMode = ss.isStealthMode();
        tactileFeedback = ss.isTactileFeedback();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The pattern goes into the state as the string from PatternLockUtils and the display mode
        // as its ordinal.
        final Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState,
                PatternLockUtils.patternToString(pattern),
                displayMode.ordinal(), inputEnabled,
                stealthMode, tactileFeedback);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Square size is the inner size over three, but never below the minimum; the padding stays
        // as it is. Example: width 900 with paddings 30 and 30 gives 840 / 3 = 280 px squares.
        final int width = w - getPaddingLeft() - getPaddingRight();
        squareWidth = Math.max(width / 3.0f, minSquareWidth);

        final int height = h - getPaddingTop() - getPaddingBottom();
        squareHeight = Math.max(height / 3.0f, minSquareHeight);


        {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            final int boxWidth = (int) (squareWidth * 3);
            final int boxHeight = (int) (squareHeight * 3);
            final int minSize = Math.min(viewWidth, viewHeight);
            final int boxSize = Math.min(boxWidth, boxHeight);
            // Same scale formula as updateLayout, here with the box taken as three squares on each
            // side.
            final float scale = bitmapScale * minSize / boxSize;

            defaultBitmap = loadScaledBitmap(defaultDotResId, scale);
            touchedBitmap = loadScaledBitmap(touchedDotResId, scale);
            correctDotAreaBitmap = loadScaledBitmap(correctDotAreaResId, scale);
            wrongDotAreaBitmap = loadScaledBitmap(wrongDotAreaResId, scale);
            correctArrowBitmap = loadScaledBitmap(correctArrowResId, scale);
            wrongArrowBitmap = loadScaledBitmap(wrongArrowResId, scale);

            bitmapWidth = defaultBitmap.getWidth();
            bitmapHeight = defaultBitmap.getHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Disabled input or a disabled view consumes nothing, so the events go to other handlers.
        if (!inputEnabled || !isEnabled() ) {
            return false;
        }
        // The remaining handling is skipped only when the detector reports the event handled.
        if (gestureDetector != null && ( gestureDetector.onTouchEvent(event))) {
            return true;
        }

        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The long-press timer starts only outside change mode; inside it, a down picks
                // what the next drag does.
                if(!changeModeActive)
                    handler.postDelayed(enterChangeModeTask, 1000L);
                fingerDown = true;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();
                // In change mode a down inside the grid picks move (0) or a corner resize (1 to
                // 4), and a down outside schedules the exit at once. The vibration plays only when
                // the region differs from the previous down.
                if (changeModeActive) {
                    int lastHitRegion = hitRegion;
                    hitRegion = getHitRegion(x, y);
                    if(hitRegion == 0){

                        if(hitRegion != lastHitRegion)
                            vibrator.vibrate(vibratePattern, -1);
                        changeModeActive = true;
                        changeModeEntered = true;
                        setInPositionChangeMode(true);
                    }else if(hitRegion > 0) {

                        if(hitRegion != lastHitRegion)
                            vibrator.vibrate(vibratePattern, -1);
                        changeModeActive = true;
                        changeModeEntered = true;
                        setInSizeChangeMode(true);
                    } else if(hitRegion == -1) {
                        if(hitRegion != lastHitRegion)
                            vibrator.vibrate(vibratePattern, -1);
                        handler.removeCallbacks(exitChangeModeTask);

                        // Clearing fingerDown lets exitChangeModeTask pass its check although the
                        // finger is still down.
                        fingerDown = false;
                        handler.post(exitChangeModeTask);
                    }
                    return true;
                }

                // A normal down always starts from an empty pattern. Only with a listener does a
                // hit mark the pattern in progress and report its start; a miss reports an abort.
                clearPattern();
                Cell hitCell = selectCellAt(x, y);
                if (hitCell != null && listener != null) {
                    inProgress = true;
                    displayMode = DisplayMode.Correct;
                    listener.onPatternStart();
                } else {
                    if (listener != null) {
                        inProgress = false;
                        listener.onPatternAbort();
                    }
                }
                if (hitCell != null) {
                    final float startX = getCellCenterX(hitCell.column);
                    final float startY = getCellCenterY(hitCell.row);

                    final float widthOffset = squareWidth / 2f;
                    final float heightOffset = squareHeight / 2f;

                    // Only the hit cell's square needs redrawing, since the path has a single
                    // point.
                    invalidate((int) (startX - widthOffset),
                            (int) (startY - heightOffset),
                            (int) (startX + widthOffset),
                            (int) (startY + heightOffset));
                }
                currentX = x;
                currentY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Two or more cells mean the user is drawing, so the long-press timer is
                // cancelled; a finger resting on one cell can still enter change mode.
                if (pattern.size() > 1) {
                    handler.removeCallbacks(enterChangeModeTask);
                }

                if (changeModeActive) {

                    // Delta in screen coordinates since the previous event, truncated to whole
                    // pixels when applied.
                    float dx = event.getRawX() - lastRawX;
                    float dy = event.getRawY() - lastRawY;

                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();

                    if (changeModeEntered) {
                        // Corner deltas are clamped so no padding goes below 0. Example for the
                        // top-left corner: paddingLeft 10 and dx -25 would give -15, so -10 is
                        // used and the left padding becomes 0. For the top-right corner,
                        // paddingRight 10 and dx 25 make tmpW 10, so the right padding also ends
                        // at 0. resizePadding rejects a change that would shrink a square below
                        // the minimum, and lastRawX/Y have already advanced by then.
                        switch (hitRegion) {
                            case 0:
                                movePadding((int) dx ,(int) dy);
                                break;
                            case 1:
                                resizePadding((int)(getPaddingLeft() + dx < 0 ? -getPaddingLeft() : dx),
                                        (int)(getPaddingTop() + dy < 0 ? -getPaddingTop() : dy), 0, 0);
                                break;
                            case 2:
                                float tmpW = (getPaddingRight() - dx < 0 ? getPaddingRight() : dx);
                                resizePadding(0,(int)(getPaddingTop() + dy < 0 ? -getPaddingTop() : dy), - (int)tmpW, 0);
                                break;
                            case 3:
                                resizePadding(0,0,
                                        -(int)(getPaddingRight() - dx < 0 ? getPaddingRight() : dx),
                                        -(int)(getPaddingBottom() - dy < 0 ? getPaddingBottom() : dy));
                                break;
                            case 4:
                                resizePadding((int)(getPaddingLeft() + dx < 0 ? -getPaddingLeft() : dx),
                                        0,0,
                                        -(int)(getPaddingBottom() - dy < 0 ? getPaddingBottom() : dy));
                                break;
                            default:
                                // A -1 region neither moves anything nor redraws.
                                return true;
                        }
                        invalidate();
                    }

                    return true;
                }
                // Size before this move, used below to find the cell that was last before any
                // cells were added.
                int patternSize = pattern.size();

                hitCell = selectCellAt(x, y);
                int patternSizeAfter = pattern.size();
                if (hitCell != null && listener != null ) {
                    // A size of one after the move means the first cell was reached by dragging in
                    // from outside the hit bands, so the start is reported here instead of on the
                    // down.
                    if (patternSizeAfter == 1) {
                        inProgress = true;
                        listener.onPatternStart();
                    }
                }

                // Moves shorter than 1% of a square in Manhattan distance are ignored, e.g. under
                // 1 px for 100 px squares.
                if (Math.abs(x - currentX) + Math.abs(y - currentY) > squareWidth * 0.01f ) {
                    float oldX = currentX;
                    float oldY = currentY;
                    currentX = x;
                    currentY = y;

                    // only need to redraw the current section
                    if (inProgress && patternSizeAfter > 0) {
                        final ArrayList<Cell> pattern = this.pattern;
                        float circleDiameter = this.squareWidth * pathWidthRatio * 0.5f;

                        final Cell lastCell = pattern.get(patternSizeAfter - 1);
                        float startX = getCellCenterX(lastCell.column);
                        float startY = getCellCenterY(lastCell.row);

                        // last cell to current position
                        float left = Math.min(startX, x) - circleDiameter;
                        float right = Math.max(startX, x) + circleDiameter;
                        float top = Math.min(startY, y) - circleDiameter;
                        float bottom = Math.max(startY, y) + circleDiameter;

                        dirtyRect.set((int) left, (int) top, (int) right, (int) bottom);

                        // last cell to the previous position
                        float invalidateLeft = Math.min(oldX, startX) - circleDiameter;
                        float invalidateRight = Math.max(oldX, startX) + circleDiameter;
                        float invalidateTop = Math.min(oldY, startY) - circleDiameter;
                        float invalidateBottom = Math.max(oldY, startY) + circleDiameter;
                        dirtyRect.union((int) invalidateLeft, (int) invalidateTop,
                                (int) invalidateRight, (int) invalidateBottom);

                        // a new cell was hit: redraw from the previous last cell to the hit cell
                        if (hitCell != null) {
                            float hitLeft = getCellCenterX(hitCell.column);
                            float hitTop = getCellCenterY(hitCell.row);
                            float hitRight;
                            float hitBottom;

                            if (patternSizeAfter >= 2) {
                                // This works out to patternSize - 1; e.g. two cells before and
                                // four after (a filled gap plus the hit) gives index 1.
                                int beforeCellIndex = (patternSizeAfter - 1) - (patternSizeAfter - patternSize);
                                final Cell beforeHitCell = pattern.get(beforeCellIndex);
                                hitRight = getCellCenterX(beforeHitCell.column);
                                hitBottom = getCellCenterY(beforeHitCell.row);

                                // Swapped so the box runs from the smaller to the larger
                                // coordinate on each axis.
                                if (!(hitLeft < hitRight)) {
                                    float tmp = hitRight;
                                    hitRight = hitLeft;
                                    hitLeft = tmp;
                                }
                                if (!(hitTop < hitBottom)) {
                                    float tmp = hitTop;
                                    hitTop = hitBottom;
                                    hitBottom = tmp;
                                }
                            } else {
                                // With a single cell the box is just that cell's square.
                                hitRight = hitLeft;
                                hitBottom = hitTop;
                            }

                            final float dirtyOffset = this.squareWidth / 2;
                            final float dirtyAreaHeightOffset = this.squareHeight / 2;

                            dirtyRect.set((int) (hitLeft - dirtyOffset),
                                    (int) (hitTop - dirtyAreaHeightOffset),
                                    (int) (hitRight + dirtyOffset),
                                    (int) (hitBottom + dirtyAreaHeightOffset)
                            );
                        }

                        invalidate(dirtyRect);
                    } else {
                        // Outside an active drawing the whole view is redrawn.
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // The lift ends the finger's drag and cancels a pending long press.
                fingerDown = false;
                changeModeEntered = false;
                handler.removeCallbacks(enterChangeModeTask);
                // In change mode, only when a listener is set are the new paddings reported and
                // the exit scheduled for a second later, unless the finger returns first.
                if (changeModeActive) {
                    if(listener != null) {
                        listener.onPaddingChanged(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
                        handler.removeCallbacks(exitChangeModeTask);
                        handler.postDelayed(exitChangeModeTask, 1000);
                    }
                }

                // A finished pattern is reported only when a listener is set and neither change
                // mode is on; inProgress is cleared only in that listener case.
                if (!pattern.isEmpty()) {
                    if (listener != null) {
                        inProgress = false;
                        if(!inPositionChange && !inSizeChange) {
                            listener.onPatternDetected(pattern);
                        }
                        invalidate();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:

                // A cancelled gesture drops the pattern and, with a listener, reports an abort.
                handler.removeCallbacks(enterChangeModeTask);
                clearPattern();
                if (listener != null) {
                    inProgress = false;
                    listener.onPatternAbort();
                }
                return true;
        }
        // Other actions are not consumed.
        return false;
    }

    /**
     * Shifts the grid while keeping its inner size: each padding is clamped between 0 and the view
     * size minus the inner size. Example: width 1000 with paddings 100 and 100 (inner 800) and dx
     * 150 gives left 250, clamped to 200, and right -50, clamped to 0, so the grid meets the right
     * edge. The square size stays as it was.
     */
    public void movePadding(int dx, int dy){

        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft() + dx;
        int top = getPaddingTop() + dy;
        int right = getPaddingRight() - dx ;
        int bottom = getPaddingBottom() - dy ;
        setPadding(Math.min(Math.max(left,0),getWidth()-innerWidth),Math.min(Math.max(top,0),getHeight()-innerHeight),Math.min(Math.max(right,0),getWidth()-innerWidth),Math.min(Math.max(bottom,0),getHeight()-innerHeight));
        invalidate();
    }

    /**
     * disable in position/ size change mode
     */
    public void setDisablePosSizeChangeMode(boolean disable) {
        // Only prevents entering change mode through the long press; it does not leave a mode
        // already active.
        this.disablePosSizeChange = disable;
    }

    /**
     * Set the display mode of the current pattern.  This can be useful, for
     * instance, after detecting a pattern to tell this view whether change the
     * in progress result to correct or wrong.
     *
     * @param displayMode The display mode.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        // Animate throws on an empty pattern, restarts the clock, starts the trail at the first
        // cell's centre and clears the lookup table so onDraw can reveal the cells over time.
        this.displayMode = displayMode;
        if (displayMode == DisplayMode.Animate) {
            if (pattern.size() == 0) {
                throw new IllegalStateException("you must have a pattern to "
                        + "animate if you want to set the display mode to animate");
            }
            animateStartTime = SystemClock.elapsedRealtime();
            final Cell first = pattern.get(0);
            currentX = getCellCenterX(first.getColumn());
            currentY = getCellCenterY(first.getRow());
            clearSelected();
        }
        invalidate();
    }

    /**
     * in position change mode
     */
    public void setInPositionChangeMode(boolean inPosChange) {
        // Turning it on clears size change and the selection highlights and tints the background;
        // turning it off only clears the flag, and endChangeMode resets the background.
        this.inPositionChange = inPosChange;
        if(inPosChange) {
            inSizeChange = false;
            clearSelected();
            setBackgroundColor(Color.argb(24,0,0,255));
        }
    }

    /**
     * in size change mode
     */
    public void setInSizeChangeMode(boolean inSizeChange) {
        // Mirror of setInPositionChangeMode with its own background tint.
        this.inSizeChange = inSizeChange;
        if(inSizeChange) {
            inPositionChange = false;
            clearSelected();
            setBackgroundColor(Color.argb(24,255,0,255));
        }
    }

    /**
     * Set whether the view is in stealth mode.  If true, there will be no
     * visible feedback as the user enters the pattern.
     *
     * @param inStealthMode Whether in stealth mode.
     */
    public void setInStealthMode(boolean inStealthMode) {
        // Only stores the flag; the change appears at the next redraw.
        this.stealthMode = inStealthMode;
    }

    /**
     * Register a callback to be invoked when the user enters or clears a
     * pattern.
     *
     * @param onPatternListener The callback.
     */
    public void setOnPatternListener(
            OnPatternListener onPatternListener) {
        // Every listener call in this class is guarded by a null check, so passing null silences
        // the callbacks.
        this.listener = onPatternListener;
    }

    public void setPatternColorType(int colorType) {
        // The type is stored for later bitmap loads, while the path colour is set at once: types 1
        // and 2 read their own path colour key, and any other type restores the constructor's
        // colour and alpha.
        patternColorType = colorType;
        if(colorType == 1) {
            SharedPreferences pref = AppConfig.getPrefs(context);
            int color = pref.getInt("lock_pattern_color_path", 0x80ffffff);
            pathPaint.setColor(color);
        }else if(colorType == 2) {
            SharedPreferences pref = AppConfig.getPrefs(context);
            int color = pref.getInt("app_lock_pattern_color_path", 0x80ffffff);
            pathPaint.setColor(color);
        } else {
            pathPaint.setColor(Color.WHITE);
            pathPaint.setAlpha(128);
        }
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        // Only affects vibration in selectCellAt; the change-mode vibrations always play.
        this.tactileFeedback = tactileFeedbackEnabled;
    }

    /**
     * set padding size
     */
    public boolean resizePadding(int left, int top, int right, int bottom) {
        // The arguments are changes added to the current padding, each side clamped at 0. If the
        // inner box would drop below three minimum squares, false is returned and nothing changes;
        // e.g. with width 1000 and a minimum of 108 the inner width must stay at least 324. On
        // success the squares, padding and bitmaps are updated and true is returned.
        left = Math.max(getPaddingLeft() + left, 0);
        top = Math.max(getPaddingTop() + top, 0);
        right = Math.max(getPaddingRight() + right, 0);
        bottom = Math.max(getPaddingBottom() + bottom, 0);
        int innerWidth = getWidth() - left - right;
        int innerHeight = getHeight() - top - bottom;
        boolean result = false;
        if (innerWidth < minSquareWidth * 3) {
            return false;
        }
        if (innerHeight < minSquareHeight * 3) {
            return false;
        }
        result = true;
        squareWidth = innerWidth / 3.0f;
        squareHeight = innerHeight / 3.0f;
        setPadding(left, top, right, bottom);
        {
            final int viewWidth = getWidth();
            final int viewHeight = getHeight();
            final int boxWidth = innerWidth;
            final int boxHeight = innerHeight;
            final int minSize = Math.min(viewWidth, viewHeight);
            final int boxSize = Math.min(boxWidth, boxHeight);
            final float scale = bitmapScale * minSize / boxSize;
            if (defaultBitmap != null) {
                defaultBitmap.recycle();
            }
            if (touchedBitmap != null) {
                touchedBitmap.recycle();
            }
            if (correctDotAreaBitmap != null) {
                correctDotAreaBitmap.recycle();
            }
            if (wrongDotAreaBitmap != null) {
                wrongDotAreaBitmap.recycle();
            }
            if (correctArrowBitmap != null) {
                correctArrowBitmap.recycle();
            }
            if (wrongArrowBitmap != null) {
                wrongArrowBitmap.recycle();
            }
            defaultBitmap = loadScaledBitmap(defaultDotResId, scale);
            touchedBitmap = loadScaledBitmap(touchedDotResId, scale);
            correctDotAreaBitmap = loadScaledBitmap(correctDotAreaResId, scale);
            wrongDotAreaBitmap = loadScaledBitmap(wrongDotAreaResId, scale);
            correctArrowBitmap = loadScaledBitmap(correctArrowResId, scale);
            wrongArrowBitmap = loadScaledBitmap(wrongArrowResId, scale);

            bitmapWidth = defaultBitmap.getWidth();
            bitmapHeight = defaultBitmap.getHeight();
        }
        return result;
    }

    /**
     * Reset the view.
     */
    public void reset() {
        // Clears the pattern and lookup table and resets the mode to Correct without telling the
        // listener.
        clearPattern();
    }
    /**
     * Forwards a double tap outside the grid to the listener and cancels the long-press timer on a
     * fling; its other callbacks return false so onTouchEvent does the remaining handling.
     */
    public class PatternGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // Double taps inside the grid are not reported, so quick taps on cells still go to
            // pattern drawing.
            if (!isInsideGrid(x, y) && listener != null) {
                listener.onDoubleTap(e);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false from the down callback leaves the down to onTouchEvent.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // A fling cancels the pending move into change mode.
            handler.removeCallbacks(enterChangeModeTask);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * Display mode of the current pattern.
     */
    public enum DisplayMode {

        /**
         * The pattern drawn is correct (i.e draw it in a friendly color)
         */
        Correct,

        /**
         * The pattern is in the middle of an animation.
         */
        Animate,

        /**
         * The pattern is wrong (i.e draw a foreboding color)
         */
        Wrong
    }

    /**
     * A callback for receiving notifications about the pattern.
     */
    public interface OnPatternListener {

        /**
         * A new pattern has begun.
         */
        void onPatternStart();

        /**
         * The pattern was cleared.
         */
        void onPatternAbort();

        /**
         * A new cell has been added to the pattern
         */
        void onPatternCellAdded(List<Cell> pattern);

        /**
         * The user finished drawing a pattern.
         */
        void onPatternDetected(List<Cell> pattern);

        /**
         * Called for a double tap outside the grid.
         */
        void onDoubleTap(MotionEvent e);

        /**
         * The padding was changed in position or size change mode.
         */
        void onPaddingChanged(int left, int top, int right, int bottom);
    }

    /**
     * Represents a cell in the 3 X 3 matrix of the unlock pattern view.
     */
    public static class Cell {

        /**
         * One shared instance per position, built in the static block; Cell.get hands out the same
         * object for the same coordinates, so cells can be compared by identity.
         */
        static Cell[][] cells = new Cell[3][3];

        static {
            // keep # objects limited to 9
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    cells[i][j] = new Cell(i, j);
                }
            }
        }

        int row;
        int column;
        /**
         * Private so that the table built in the static block holds the only instances.
         */
        private Cell(int row, int column) {
            checkRange(row, column);
            this.row = row;
            this.column = column;
        }
        /**
         * Rejects any row or column outside 0 to 2 with an IllegalArgumentException.
         */
        private static void checkRange(int row, int column) {
            if (row < 0 || row > 2) {
                throw new IllegalArgumentException("row must be in range 0-2");
            }
            if (column < 0 || column > 2) {
                throw new IllegalArgumentException("column must be in range 0-2");
            }
        }

        /**
         * Checks the range and returns the shared instance from the table.
         */
        public synchronized static Cell get(int row, int column) {
            checkRange(row, column);
            return cells[row][column];
        }

        public int getColumn() {
            return column;
        }

        public int getRow() {
            return row;
        }

        /**
         * Text form used when a cell is printed or logged.
         */
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * Holds the pattern as a string, the display mode as an ordinal and the three flags; the
     * parcel constructor reads fields in the same order writeToParcel writes them.
     */
    private static class SavedState extends BaseSavedState {

        private final String pattern;
        private final int displayMode;
        private final boolean inputEnabled;
        private final boolean stealthMode;
        private final boolean tactileFeedback;
        private SavedState(Parcelable superState, String pattern,
                           int displayMode, boolean inputEnabled, boolean stealthMode,
                           boolean tactileFeedback) {
            super(superState);
            this.pattern = pattern;
            this.displayMode = displayMode;
            this.inputEnabled = inputEnabled;
            this.stealthMode = stealthMode;
            this.tactileFeedback = tactileFeedback;
        }

        /**
         * The read order must match writeToParcel exactly, since parcel fields carry no names.
         */
        private SavedState(Parcel in) {
            super(in);
            pattern = in.readString();
            displayMode = in.readInt();
            // The flags are written as boxed values, so they are read back with readValue and
            // unboxed.
            inputEnabled = (Boolean) in.readValue(null);
            stealthMode = (Boolean) in.readValue(null);
            tactileFeedback = (Boolean) in.readValue(null);
        }
        public int getDisplayMode() {
            return displayMode;
        }

        public String getPattern() {
            return pattern;
        }
        public boolean isStealthMode() {
            return stealthMode;
        }

        public boolean isInputEnabled() {
            return inputEnabled;
        }

        public boolean isTactileFeedback() { return tactileFeedback; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(pattern);
            dest.writeInt(displayMode);
            dest.writeValue(inputEnabled);
            dest.writeValue(stealthMode);
            dest.writeValue(tactileFeedback);
        }

        /**
         * Used by the platform to rebuild the state from a parcel.
         */
        @SuppressWarnings({ "UnusedDeclaration" })
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
