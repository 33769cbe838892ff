/*
 * Draws a 3-by-4 PIN keypad (digits 1 to 9, then Clear, 0 and Delete) inside the view's padding
 * and turns presses into a list of digits reported to a PinListener. Each ACTION_DOWN maps the
 * touch to a shared Cell through rowAt and columnAt and edits the pattern. ACTION_UP hands a
 * four-digit pattern to onPatternComplete and then empties it. Holding a press for one second
 * starts an edit mode: a non-corner cell moves the grid by shifting padding, and a corner cell
 * resizes it through resizeGrid. The new padding is reported on lift, and edit mode ends through a
 * Handler runnable one second after the last lift, or at once on a press outside the grid. The
 * pattern and the input, stealth and feedback flags survive recreation through SavedState.
 */
package com.lansator.unitylock.patternlock;

import android.content.Context;
import android.content.res.Resources.NotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lansator.unitylock.R;

import java.util.ArrayList;
import java.util.List;

public class LockPinView extends View{
    /**
     * The cell under the current press, set on ACTION_DOWN outside edit mode and cleared on
     * ACTION_UP; onDraw highlights the cell with the same key while pressed is true.
     */
    private Cell pressedCell;
    /**
     * Fallback when the vibration array resource is missing, in the Vibrator pattern format of
     * alternating wait and vibrate durations in milliseconds, starting with a wait.
     */
    private static final long[] defaultVibePattern;
    private PinListener pinListener;
    /**
     * Cell size in pixels; the grid is 3 cells wide and 4 tall from the top-left padding corner,
     * so every hit test, draw and resize derives its geometry from these two values plus the
     * padding.
     */
    private float squareHeight;
    private float squareWidth;
    private Paint bitmapPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint strokePaint = new Paint();
    private int textColor = 0x64FFFFFF;
    private int highlightColor = 0xA4FF3FFF;
    /**
     * A zero alpha in fillColor or strokeColor switches off the cell background or outline in
     * onDraw.
     */
    private int fillColor = 0x00000000;
    private int strokeColor = 0x00000000;
    /**
     * Digits entered so far; Clear and Delete edit the list rather than being stored, and
     * ACTION_UP empties it once it holds four entries.
     */
    private ArrayList<Integer> pattern = new ArrayList<Integer>(4);
    private DisplayMode displayMode = DisplayMode.Correct;
    private boolean enabled = true;
    private boolean stealthMode = false;
    private boolean tactileFeedback = false;
    private Bitmap arrowBitmap1;
    private Bitmap arrowBitmap2;
    private float pressScale = 0.5f;
    /**
     * Fraction of each cell, centred, that counts as a hit in rowAt and columnAt; at 1.0 the bands
     * touch and the whole grid is hittable.
     */
    private float hitScale = 1.0f;
    /**
     * Replaced in the constructor by 5% of the smaller display side; resizeGrid refuses, and
     * layoutGrid and onSizeChanged round up, anything smaller.
     */
    private int minSquareWidth = 50;
    private int minSquareHeight = 50;
    private float minWidthRatio = 0.05f;
    private float minHeightRatio = 0.05f;
    private float touchSlop = 0.5f;
    /**
     * When true, longPressRunnable returns at once, so a long press cannot start move or resize
     * mode.
     */
    private boolean disablePosSizeChange = false;
    /**
     * Both setters clear the other flag when enabling their own; while either is set, onDraw shows
     * the edit overlay and arrows and ACTION_UP does not report a completed pattern.
     */
    private boolean inPositionChange = false;
    private boolean inSizeChange = false;
    /**
     * Edit mode: set by the long press and kept across lifts until delayedClearRunnable or
     * resetDragState clears it; while set, presses enter no digits. dragActive marks that the
     * current press actually moves or resizes.
     */
    private boolean dragging = false;
    private boolean dragActive = false;
    /**
     * True between ACTION_DOWN and ACTION_UP; delayedClearRunnable leaves edit mode only while it
     * is false.
     */
    private boolean pressed = false;
    /**
     * Screen position of the previous touch event; ACTION_MOVE applies only the difference since
     * then, so the grid follows the finger step by step.
     */
    private float lastRawX = 0;
    private float lastRawY = 0;
    /**
     * Result of getHitZone for the press that started or resumed editing: -1 outside the grid, 0
     * move, 1 to 4 the corner being resized.
     */
    private int dragZone = -1;
    private Context context;
    int resizeDrawableH = R.drawable.resize_direction1;
	int resizeDrawableV = R.drawable.resize_direction2;
	/**
	 * View-local position of the latest ACTION_DOWN, kept because longPressRunnable runs later
	 * without access to the event.
	 */
	private float downX = 0;
	private float downY = 0;
	/**
	 * Created without a looper argument, so it runs longPressRunnable and delayedClearRunnable on
	 * the looper of the thread that built the view.
	 */
	Handler handler = new Handler();
    private Vibrator vibrator;
    private long[] vibePattern;
    private RectF rect = new RectF();
    private Paint overlayPaint = new Paint(); 
    private boolean gestureEnabled = true;
	private boolean forceSquare = false;
	private GestureDetector gestureDetector;
	
    static {
        defaultVibePattern = new long[] { 0, 1, 40, 41 };
    }
    
    /**
     * Centre of a column in view coordinates; for column 2, squareWidth 100 and left padding 20:
     * 200 + 20 + 50 = 270.
     */
    private float getCellCenterX(int column) {
        return column * this.squareWidth + getPaddingLeft() + this.squareWidth / 2.0f;
    }

    private float getCellCenterY(int row) {
        return row * this.squareHeight + getPaddingTop() + this.squareHeight / 2.0f;
    }

    /**
     * Scans the three columns for a hit band of width squareWidth*hitScale centred in each cell.
     * With squareWidth 100, hitScale 0.8 and padding 20 the bands are 30-110, 130-210 and 230-310,
     * so x = 120 returns -1. At hitScale 1.0 a shared edge matches the lower column first.
     */
    private int columnAt(float x) {
        float cellSize = this.squareWidth;
        float bandSize = cellSize * this.hitScale;
        float firstBandStart = ((cellSize - bandSize) / 2.0f + getPaddingLeft());
        for (int i = 0; i < 3; ++i) {
            float bandStart = firstBandStart + cellSize * i;
            if ((x < bandStart) || (x > (bandSize + bandStart))) continue;
            return i;
        }
        return -1;
    }

    /**
     * Same band search over the four rows using squareHeight and the top padding; y above, below
     * or between bands returns -1.
     */
    private int rowAt(float y) {
        float cellSize = this.squareHeight;
        float bandSize = cellSize * this.hitScale;
        float firstBandStart = ((cellSize - bandSize) / 2.0f + getPaddingTop());
        for (int i = 0; i < 4; ++i) {
            float bandStart = firstBandStart + cellSize * i;
            if ((y < bandStart) || (y > (bandSize + bandStart))) continue;
            return i;
        }
        return -1;
    }
    
    /**
     * Sets up paints, the gesture detector, the minimum cell size, the vibration pattern and the
     * resize arrow bitmaps; cell sizes stay zero until onSizeChanged or layoutGrid runs.
     */
    public LockPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        String str = context.obtainStyledAttributes(attrs, R.styleable.LockPinView).getString(R.styleable.LockPinView_aspect);
        if ("square".equals(str)) {
        }
        else if ("lock_width".equals(str)) {
        }
        else if ("lock_height".equals(str));
        setClickable(true);
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        // -1 is opaque white, made half transparent by alpha 128; onDraw overwrites color and
        // style per cell, so this is only the starting state.
        this.strokePaint.setColor(-1);
        this.strokePaint.setAlpha(128);
        this.strokePaint.setStyle(Style.STROKE);
        this.strokePaint.setStrokeJoin(Join.ROUND);
        this.strokePaint.setStrokeCap(Cap.ROUND);
        
        // Built here so double taps and flings are seen from the start; setGesturesEnabled keeps
        // gestureEnabled equal to whether this detector exists.
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // On a 1080 by 1920 display this gives 54 and 96; both then become 54, so minimum cells
        // are square.
        this.minSquareWidth = ((int) (width * this.minWidthRatio));
        this.minSquareHeight = ((int) (height * this.minHeightRatio));
        int min = Math.min(this.minSquareWidth, this.minSquareHeight);
        this.minSquareWidth = min;
        this.minSquareHeight = min;
        this.vibePattern = loadVibePattern(R.array.config_virtualKeyVibePattern);
        this.arrowBitmap1 = loadBitmap(this.resizeDrawableH);
        this.arrowBitmap2 = loadBitmap(this.resizeDrawableV);
        resetPattern();
        this.gestureEnabled = true;
    }
    /**
     * Decodes a drawable from the view's resources; the two arrow bitmaps are drawn only in edit
     * mode.
     */
    private Bitmap loadBitmap(int resId) {
        return BitmapFactory.decodeResource(getContext().getResources(), resId);
    }
    /**
     * Converts an int array resource into the long[] that Vibrator.vibrate(long[], int) takes; a
     * missing resource is logged and the default pattern is used instead.
     */
    private long[] loadVibePattern(int resId) {
        try {
            int[] intPattern = getResources().getIntArray(resId);

            if (intPattern == null)
                return defaultVibePattern;
            long[] longPattern = new long[intPattern.length];
            for (int i = 0; i < intPattern.length; ++i) {
                longPattern[i] = intPattern[i];
            }
            return longPattern;
        }
        catch (NotFoundException e) {
            Log.e("LockPinView", "Vibrate pattern missing, using default", e);
            return defaultVibePattern;
        }
    }
    /**
     * Empties the pattern and redraws without any listener callback; clearPattern and
     * longPressRunnable use it silently, ACTION_CANCEL follows it with onPatternCleared.
     */
    private void resetPattern() {
        this.pattern.clear();
        this.displayMode = DisplayMode.Correct;
        invalidate();
    }

    /**
     * Leaves edit mode completely: stops dragging, reports an empty pattern, clears both mode
     * flags and removes the background tint the mode setters applied.
     */
    public void resetDragState() {
        this.dragging = false;
        this.pattern.clear();
        if (this.pinListener != null) {
            this.pinListener.onPatternChanged(this.pattern);
        }
        this.dragActive = false;
        // The mode setters only clear their own flag when passed false, so both are called.
        setInPositionChangeMode(false);
        setInSizeChangeMode(false);
        setBackgroundColor(Color.argb(0, 0, 0, 0));
        invalidate();
    }
    /**
     * Applies one key: a digit is appended, Clear (-1) empties the list and Delete (-2) removes
     * the last entry if any; [1, 2] then Delete gives [1]. The listener then receives the view's
     * own list, not a copy.
     */
    private void addToPattern(Cell cell) {
        if (cell == null) {
            return;
        }
        int i = cell.keyOf(cell);
        if (i > -1) {
            this.pattern.add(i);
        } else if (i == -1) {
            this.pattern.clear();
        } else if (i == -2) {
            i = this.pattern.size();
            if (i > 0) {
                this.pattern.remove(i - 1);
            }
        } else if (this.pattern.size() > 4) {
            this.pattern.clear();
        }
        if (this.pinListener != null) {
            this.pinListener.onPatternChanged(this.pattern);
        }
    }
    /**
     * A hit needs both the row and the column band; the result is the shared Cell instance from
     * Cell.obtain.
     */
    private Cell cellAt(float x, float y) {
        int i = rowAt(y);
        if (i < 0) {
            return null;
        }
        int j = columnAt(x);
        if (j < 0) {
            return null;
        }
        return Cell.obtain(i, j);
    }
	/**
	 * Inclusive test against the full 3-by-4 cell area from the padding corner, ignoring hitScale,
	 * so gaps between hit bands still count as inside.
	 */
	private boolean isInsideGrid(float x, float y) {
		float gridLeft = getPaddingLeft();
		float gridRight = getPaddingLeft() + squareWidth * 3;
		if ((x >= gridLeft) && (x <= gridRight)) {
			float gridTop = getPaddingTop();
			float gridBottom = getPaddingTop() + squareHeight * 4;
			return (y >= gridTop) && (y <= gridBottom);
		}
		return false;
	}
    // -1 outside the grid, 0 move, 1-4 resize from a corner cell
    private int getHitZone(float x, float y) {
        if (!isInsideGrid(x, y))
            return -1;
        // The lookup goes through handleHit, so it keeps its side effects: outside edit mode the
        // cell's key is also entered, and with tactile feedback on the device vibrates.
        Cell cell = handleHit(x, y);
        // A press inside the grid that lands on a non-corner cell or between hit bands stays 0,
        // meaning move.
        int i = 0;
        if (cell != null)
        {
	        if (cell.getRow() == 0)
	        {
	            // Corners are numbered clockwise from top-left (1 top-left, 2 top-right, 3
	            // bottom-right, 4 bottom-left); ACTION_MOVE depends on this numbering to choose
	            // which padding sides change.
	            if (cell.getColumn() == 0)
	            {
	                i = 1;
	            }
	            else if (cell.getColumn() == 2)
	            {
	                i = 2;
	            }
	        }
	        else if (cell.getRow() == 3)
	        {
	            if (cell.getColumn()==0)
	            {
	                i = 4;
	            }
	            else if (cell.getColumn()==2)
	            {
	                i = 3;
	            }
	        }
        }
        return i;
    }
    
    /**
     * Maps a point to a cell; enters its key only outside edit mode and vibrates on any hit when
     * tactile feedback is on. A miss returns null with no side effect.
     */
    private Cell handleHit(float x, float y) {
        Cell cell = cellAt(x, y);
        if (cell != null) {
            if (!this.dragging) {
                addToPattern(cell);
            }
            if (this.tactileFeedback)
                this.vibrator.vibrate(this.vibePattern, -1);
            return cell;
        }return null;
    }
    /**
     * onTouchEvent ignores every event while this flag is false, in addition to the View's own
     * enabled state.
     */
    public void enableInput() {
        this.enabled = true;
    }
    public boolean isStealthMode() {
        return this.stealthMode;
    }
    
    /**
     * Fits the grid inside the given padding, with negatives clamped to 0, and returns true in
     * every case. With a 600 by 800 view, 50 on every side and minimum 54, cells are 500/3 by 175.
     * If the padding leaves less than the minimum, cells still get the minimum size and the grid
     * reaches past the padding box.
     */
    public boolean layoutGrid(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right < 0) {
            right = 0;
        }
        if (bottom < 0) {
            bottom = 0;
        }
        int availableCellWidth = getWidth() - left - right;
        int availableCellHeight = getHeight() - top - bottom;

        if (availableCellWidth < minSquareWidth * 3)
            availableCellWidth = minSquareWidth * 3;

        if (availableCellHeight < minSquareHeight * 4)
            availableCellHeight = minSquareHeight * 4;

        this.squareWidth = (availableCellWidth / 3f);
        this.squareHeight = (availableCellHeight / 4f);

        setPadding(left, top, right, bottom);

        int viewSize = Math.min(getWidth(), getHeight());
        int drawSize = Math.min(availableCellWidth, availableCellHeight);

        return true;
    }

	/**
	 * Copies the given digits into the view's own list, so the caller's list is not retained; a
	 * null list throws. setDisplayMode triggers the redraw.
	 */
	public void setPattern(DisplayMode displayMode, List<Integer> pattern) {
		this.pattern.clear();
		this.pattern.addAll(pattern);
		setDisplayMode(displayMode);
	}
	/**
	 * Only stores the colors; they appear at the next redraw.
	 */
	public void setColors(int textColor, int highlightColor, int fillColor, int strokeColor) {
		this.textColor = textColor;
		this.highlightColor = highlightColor;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
	}

	/**
	 * Keeps gestureEnabled equal to whether a detector exists; disabling also stops a long press
	 * from starting edit mode. forceSquare takes effect at the next measure pass.
	 */
	public void setGesturesEnabled(boolean enabled, boolean forceSquare) {
		if (enabled) {
			if (this.gestureDetector == null) {
				this.gestureDetector = new GestureDetector(this.context,
						new GestureListener());
				enabled = true;
				this.gestureEnabled = enabled;
			}
		}else {
			this.gestureDetector = null;
			enabled = false;
			this.gestureEnabled = enabled;
		}
		this.forceSquare = forceSquare;
	}
	public float getSquareHeight() {
		return this.squareHeight;
	}
	public float getSquareWidth() {
		return this.squareWidth;
	}
    /**
     * Draws in layers: the dark overlay in edit mode, then per cell a glyph outline, fill, border,
     * press highlight and solid glyph, then in edit mode a yellow border glow and corner arrows.
     */
    protected void onDraw(Canvas canvas) {
        float width = this.squareWidth;
        float height = this.squareHeight;
        boolean isCorrectMode = !this.stealthMode || this.displayMode == DisplayMode.Wrong;
        if (isCorrectMode && !inPositionChange && !inSizeChange) {
        }

        // Dims the whole grid area while moving or resizing.
        if (inPositionChange || inSizeChange) {
			overlayPaint.setColor(Color.argb(100, 0, 0, 0));
			float left = getPaddingLeft();
			float right = getPaddingLeft() + squareWidth * 3;
			float top = getPaddingTop();
			float bottom = getPaddingTop() + squareHeight * 4;
			rect.set(left, top, right, bottom);
			canvas.drawRect(rect, overlayPaint);
        }

        int rowStartPadding = getPaddingTop();
        int colStartPadding = getPaddingLeft();
        // Label size is half the smaller cell side, so labels scale with the grid.
        float fontSize = Math.min(width / 2f, height / 2f);
        this.textPaint.setDither(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTypeface(Typeface.MONOSPACE);
        for (int row = 0; row < 4; row++) {
            // rowCenterY is the top edge of the row; the text position adds half a cell height to
            // it.
            float rowCenterY = rowStartPadding + row * height;
            float rowEnd = rowStartPadding + (row + 1) * height;

            // keyX starts at the left padding and advances one cell per column, so it always
            // equals colCenterX, the left edge of the cell.
            float keyX = colStartPadding + 0 * width;
            for (int col = 0; col < 3; col++, keyX += width) {
                float colStart = colStartPadding + col * width;
                float colEnd = colStartPadding + (col + 1) * width;
                float colCenterX = colStartPadding + col * width;

                // Flag value 1 is Paint.ANTI_ALIAS_FLAG; setFlags replaces all flags, so dithering
                // set above is dropped for each key.
                this.textPaint.setFlags(1);
                this.textPaint.setStrokeWidth(1.5f);
                // First pass draws the glyph outline in black at textColor's alpha, under the
                // solid text drawn later; textColor 0x64FFFFFF gives an outline of 0x64000000.
                int mask = Color.argb(Color.alpha(this.textColor), 0, 0, 0);
                this.textPaint.setColor(mask);
                this.textPaint.setStyle(Style.STROKE);
                this.textPaint.setTextSize(fontSize);
                Cell cell = Cell.obtain(row, col);
                int key = cell.keyOf(cell);
                String keyStr;
                if (key == -1) {
                    keyStr = "CLR";
                }
                else if (key == -2) {
                    keyStr = "DEL";
                }
                else {
                    keyStr = String.valueOf(key);
                }
                if (keyStr != null) {
                    float textWidth = this.textPaint.measureText(keyStr);
                    Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
                    float textX = keyX + width / 2f - textWidth / 2f;
                    // Subtracting half of ascent plus descent centres the glyphs vertically;
                    // ascent -30 and descent 8 put the baseline 11 px below the cell centre.
                    float textY = rowCenterY + height / 2f - (fontMetrics.ascent + fontMetrics.descent) / 2f;
                    canvas.drawText(keyStr, textX, textY, this.textPaint);
                    this.strokePaint.setStyle(Style.FILL);
                    this.strokePaint.setColor(-12303292);
                    this.strokePaint.setAlpha(120);
                    // The rounded cell box is the cell inset by 5 px on each side; a 100 by 120
                    // cell gives a 90 by 110 box.
                    this.rect.set(colCenterX, rowCenterY, colEnd, rowEnd);
                    this.rect.inset(5f, 5f);
                    // The fill is skipped in edit mode so the dark overlay shows through.
                    if (Color.alpha(this.fillColor) != 0 && !this.inPositionChange && !this.inSizeChange) {
                        this.strokePaint.setColor(this.fillColor);
                        this.strokePaint.setStyle(Style.FILL);
                        canvas.drawRoundRect(this.rect, 10f, 10f, this.strokePaint);
                    }

                    if (Color.alpha(this.strokeColor) != 0) {
                        this.strokePaint.setColor(this.strokeColor);
                        this.strokePaint.setStyle(Style.STROKE);
                        canvas.drawRoundRect(this.rect, 10f, 10f, this.strokePaint);
                        this.strokePaint.setStyle(Style.FILL);
                    }
                    // Cells are matched by key, which is unique per cell, and the highlight is
                    // drawn over the fill and border but under the final text.
                    if ((this.pressedCell != null) && (this.pressedCell.keyOf(this.pressedCell) == cell.keyOf(cell))) {
                        boolean isValid = (this.pressed) && (!this.inPositionChange) && (!this.inSizeChange);
                        if (isValid) {
                            this.strokePaint.setColor(this.highlightColor);
                            canvas.drawRoundRect(this.rect, 10f, 10f, this.strokePaint);
                        }
                    }

                    // Second pass draws the solid label at textColor on top of the outline and
                    // highlight.
                    this.textPaint.setStrokeWidth(0f);
                    this.textPaint.setStyle(Style.FILL);
                    this.textPaint.setColor(textColor);
                    canvas.drawText(keyStr, textX, textY, this.textPaint);
                }
            }
        }
        // The previous filtering state is restored once the arrows are drawn.
        boolean oldMode = (this.bitmapPaint.getFlags() & Paint.FILTER_BITMAP_FLAG) == Paint.FILTER_BITMAP_FLAG;
        this.bitmapPaint.setFilterBitmap(true);
        if (this.inPositionChange || this.inSizeChange) {
            float left = getPaddingLeft();
            // right and bottom are the left and top edges of the last column and row, where the
            // corner arrows go; the rect adds one cell to span the whole grid.
            float right = getPaddingLeft() + squareWidth * 2;
            float top = getPaddingTop();
            float bottom = getPaddingTop() + squareHeight * 3;
            rect.set(left, top, right + squareWidth, bottom + squareHeight);

            int testColor = 0xFFFFFF00;
            overlayPaint.setColor(testColor);
            overlayPaint.setStyle(Style.STROKE);
            overlayPaint.setDither(true);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setFilterBitmap(true);
            // Draws 21 strokes on the same edge, width shrinking from 45 to 0 while alpha rises
            // from 0 to 10, so yellow piles up near the edge line and fades outward. At i = 10:
            // alpha 5, width 22.5.
            for (int i = 0; i <= 20; i++) {
                float r = i / 20.0F;
                int alpha = (int) (10 * r);
                overlayPaint.setAlpha(alpha);
                float strokeWidth = 45 * (1 - r);
                overlayPaint.setStrokeWidth(strokeWidth);
                canvas.drawRect(rect, overlayPaint);
            }

            // Offsets centre a bitmap in a cell and are truncated to whole pixels; they are
            // computed from arrowBitmap1 only and reused for arrowBitmap2.
            float baseX = (int) ((squareWidth - arrowBitmap1.getWidth()) / 2);
            float baseY = (int) ((squareHeight - arrowBitmap1.getHeight()) / 2);
            // arrowBitmap1 goes in the top-left and bottom-right cells, arrowBitmap2 in the
            // top-right and bottom-left cells, matching resize zones 1 and 3 versus 2 and 4.
            canvas.drawBitmap(arrowBitmap1, left + baseX, top + baseY, this.bitmapPaint);
            canvas.drawBitmap(arrowBitmap1, right + baseX, bottom + baseY, this.bitmapPaint);
            canvas.drawBitmap(arrowBitmap2, right + baseX, top + baseY, this.bitmapPaint);
            canvas.drawBitmap(arrowBitmap2, left + baseX, bottom + baseY, this.bitmapPaint);
        }
        this.bitmapPaint.setFilterBitmap(oldMode);
    }
    /**
     * Uses the spec sizes whatever their mode; forceSquare gives a square of the smaller side,
     * otherwise only a landscape size is squared. 1080 by 600 becomes 600 by 600, while 600 by
     * 1080 is kept.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (forceSquare) {
			width = Math.min(width, height);
			height = width;
		} else if (width > height) {
			width = Math.min(width, height);
			height = width;
		}
		setMeasuredDimension(width, height);
    }
    /**
     * The cast expects the object written by onSaveInstanceState. setPattern forces Correct, so
     * the saved display mode is applied after it.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        setPattern(DisplayMode.Correct, PinLockUtils.stringToPin(savedState.getPattern()));
        this.displayMode = DisplayMode.values()[savedState.getDisplayModeOrdinal()];
        this.enabled = savedState.isInputEnabled();
        this.stealthMode = savedState.isStealthMode();
        this.tactileFeedback = savedState.isTactileFeedback();
    }
    /**
     * The display mode is stored as its ordinal, so reordering the DisplayMode constants changes
     * how saved state is read back.
     */
    protected Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();

        return new SavedState(superParcelable, PinLockUtils.pinToString(this.pattern), this.displayMode.ordinal(),
                this.enabled, this.stealthMode, this.tactileFeedback);
    }
    /**
     * Recomputes cell sizes from the new size and current padding, raised to the minimum; a 600 by
     * 800 view with no padding gives 200 by 200 cells.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int availableWidth = w - getPaddingLeft() - getPaddingRight();
        int availableHeight = h - getPaddingTop() - getPaddingBottom();

        this.squareWidth = Math.max(availableWidth / 3f, this.minSquareWidth);
        this.squareHeight = Math.max(availableHeight / 4f, this.minSquareHeight);

        int minSize = Math.min(getWidth(), getHeight());
        float usedSize = Math.min(this.squareWidth * 3, this.squareHeight * 4);
    }
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.enabled || !isEnabled()) {
            return false;
        }
        // The detector sees every event first; none of the listener's overrides return true, so
        // events go on to the switch below.
        if ((this.gestureDetector != null) && (this.gestureDetector.onTouchEvent(event))) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The long press is only armed outside edit mode and is cancelled on ACTION_UP,
            // ACTION_CANCEL and fling, so holding for one second without lifting starts editing.
            if (!dragging) {
				handler.postDelayed(longPressRunnable, 1000L);
            }
            pressed = true;
            lastRawX = event.getRawX();
            lastRawY = event.getRawY();
            downX = event.getX();
            downY = event.getY();
            // A press during edit mode re-checks the zone, vibrating only when it differs from the
            // previous zone. Zone -1 clears pressed before posting delayedClearRunnable, so its
            // check passes and edit mode ends.
            if (dragging) {
                int prevZone = dragZone;
                dragZone = getHitZone(x, y);
                if (dragZone == 0) {
                    if (dragZone != prevZone)
                        this.vibrator.vibrate(this.vibePattern, -1);
                    dragging = true;
                    dragActive = true;
                    setInPositionChangeMode(true);
                }
                else if (dragZone > 0) {
                    if (dragZone != prevZone)
                        this.vibrator.vibrate(this.vibePattern, -1);
                    dragging = true;
                    dragActive = true;
                    setInSizeChangeMode(true);
                }
                else if (dragZone == -1) {
                    if (dragZone != prevZone)
                        this.vibrator.vibrate(this.vibePattern, -1);
                    handler.removeCallbacks(delayedClearRunnable);
                    pressed = false;
                    handler.post(delayedClearRunnable);
                }
            }
            else {
                // Normal key entry: handleHit has already applied the key before the checks below.
                Cell cell = handleHit(x, y);
                this.pressedCell = cell;
                if ((cell != null) && (this.pinListener != null)) {
                    // Because the key was already applied, the list is empty here only when the
                    // press was Clear, or Delete removed the last digit.
                    if ((this.pattern != null) && (this.pattern.size() == 0)) {
                        this.displayMode = DisplayMode.Correct;
                        this.pinListener.onPatternStart();
                    }
                } else if (this.pinListener != null) {
	                this.pinListener.onPatternCleared();
                }
                if (cell != null) {
                    float cx = getCellCenterX(cell.column);
                    float cy = getCellCenterY(cell.row);
                    invalidate();
                }
            }
            return true;
        case MotionEvent.ACTION_MOVE:
        {
            // Moves only matter in edit mode; outside it sliding across keys enters nothing.
            if (dragging) {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                // The (int) casts below truncate toward zero and lastRaw is updated regardless, so
                // the fractional part of each delta is not carried to the next event.
                float dx = rawX - lastRawX;
                float dy = rawY - lastRawY;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                if (dragActive) {
                    switch (dragZone) {
                        case 0:
                            shiftPadding((int) dx, (int) dy);
                            break;
                        // Top-left corner: dx and dy are cut so left and top padding stay at or
                        // above 0; with left padding 10 and dx -15, dx becomes -10 and left
                        // padding ends at 0.
                        case 1:
                            float newLeftPadding = getPaddingLeft() + dx;
                            if (newLeftPadding < 0)
                                dx = -getPaddingLeft();
                            float newTopPadding = getPaddingTop() + dy;
                            if (newTopPadding < 0)
                                dy = -getPaddingTop();
                            resizeGrid((int) dx, (int) dy, 0, 0);
                            break;
                        // Top-right corner: moving right shrinks right padding; with right padding
                        // 10 and dx 25, dx becomes 10 and right padding ends at 0.
                        case 2:
                            float newRightPadding = getPaddingRight() - dx;
                            if (newRightPadding < 0)
                                dx = getPaddingRight();
                            float newPaddingTop2 = getPaddingTop() + dy;
                            if (newPaddingTop2 < 0)
                                dy = -getPaddingTop();
                            resizeGrid(0, (int) dy, -(int) (dx), 0);
                            break;
                        // Bottom-right corner: right and bottom padding shrink as the finger moves
                        // right and down, limited so neither goes below 0.
                        case 3:
                            float newPaddingRight2 = getPaddingRight() - dx;
                            if (newPaddingRight2 < 0)
                                dx = getPaddingRight();
                            float newPaddingBottom2 = getPaddingBottom() - dy;
                            if (newPaddingBottom2 < 0)
                                dy = getPaddingBottom();
                            resizeGrid(0, 0, -(int) (dx), -(int) (dy));
                            break;
                        // Bottom-left corner: left padding follows dx and bottom padding shrinks
                        // as the finger moves down.
                        case 4:
                            float newPaddingLeft2 = getPaddingLeft() + dx;
                            if (newPaddingLeft2 < 0)
                                dx = -getPaddingLeft();
                            float newPaddingBottom3 = getPaddingBottom() - dy;
                            if (newPaddingBottom3 < 0)
                                dy = getPaddingBottom();
                            resizeGrid((int) dx, 0, 0, -(int) (dy));
                            break;
                        // Zone -1 ends the event without a redraw.
                        default:
                            return true;
                    }
                    invalidate();
                }
                
            }
            return true;
        }
        case MotionEvent.ACTION_UP:
            pressed = false;
            this.pressedCell = null;
            this.dragActive = false;
            handler.removeCallbacks(this.longPressRunnable);
            // Reports the final padding and schedules leaving edit mode one second later; a new
            // press before then sets pressed, so the runnable keeps edit mode.
            if (dragging && this.pinListener != null) {
                this.pinListener.onPaddingChanged(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
                handler.removeCallbacks(delayedClearRunnable);
                handler.postDelayed(delayedClearRunnable, 1000L);
            }
            if ((!this.pattern.isEmpty()) && (this.pinListener != null)) {
                // Since each press is followed by this lift, the list is checked after every key.
                // At four entries it is emptied even in edit mode, but only reported as complete
                // outside it, and no onPatternChanged follows the emptying.
                if (this.pattern.size() == 4) {
                    boolean correct = !this.inPositionChange && !this.inSizeChange;
                    if (correct)
                        this.pinListener.onPatternComplete(this.pattern);
                    this.pattern.clear();
                }
            }
            invalidate();
            return true;
        // Cancel only stops the long-press timer and empties the pattern; edit mode is left as it
        // was.
        case MotionEvent.ACTION_CANCEL:
            handler.removeCallbacks(longPressRunnable);
            resetPattern();
            if (this.pinListener != null)
                this.pinListener.onPatternCleared();
            return true;
    	}
    	// Actions not listed, such as extra pointers, are not handled.
    	return false;
    }
    // Moves the grid while keeping its size, clamped to the view bounds
    public void shiftPadding(int dx, int dy) {
        // The grid's size stays fixed; each padding side is clamped to 0..left+right, so the two
        // sides always sum to the same value. With width 600, left 50, right 100 and dx -80: left
        // becomes 0 and right 150, keeping the grid 450 wide.
        int gridWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int gridHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int newLeft = getPaddingLeft() + dx;
        int newTop = getPaddingTop() + dy;
        int newRight = getPaddingRight() - dx;
        int newBottom = getPaddingBottom() - dy;
        setPadding(Math.min(Math.max(newLeft, 0), getWidth() - gridWidth), Math.min(Math.max(newTop, 0), getHeight() - gridHeight),
                Math.min(Math.max(newRight, 0), getWidth() - gridWidth), Math.min(Math.max(newBottom, 0), getHeight() - gridHeight));
        invalidate();
    }
    /**
     * Checked only when the long press fires, so an edit mode already in progress is not ended.
     */
    public void setDisablePosSizeChangeMode(boolean disablePosSizeChange) {
        this.disablePosSizeChange = disablePosSizeChange;
    }
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }
    /**
     * Enabling clears size mode and tints the background; disabling only clears the flag and
     * leaves the tint, which resetDragState removes.
     */
    public void setInPositionChangeMode(boolean inPositionChange) {
        this.inPositionChange = inPositionChange;
        if (inPositionChange){
            this.inSizeChange = false;
            setBackgroundColor(Color.argb(24, 0, 0, 255));
        }
    }
    /**
     * Same pattern as position mode with a different tint; enabling clears position mode.
     */
    public void setInSizeChangeMode(boolean inSizeChange) {
        this.inSizeChange = inSizeChange;
        if (inSizeChange){
            this.inPositionChange = false;
            setBackgroundColor(Color.argb(24, 255, 0, 255));
        }
    }
    /**
     * The flag is saved and restored with the view state; setting it does not redraw.
     */
    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
    }
    /**
     * May be null; every callback site checks for it.
     */
    public void setOnPinListener(PinListener listener) {
        this.pinListener = listener;
    }
    /**
     * Controls only the vibration on key hits in handleHit; edit-mode vibrations happen
     * regardless.
     */
    public void setTactileFeedbackEnabled(boolean tactileFeedback) {
        this.tactileFeedback = tactileFeedback;
    }
	/**
	 * Adds the deltas to the padding, clamps each side at 0 and applies the result only if the
	 * remaining area holds 3 by 4 minimum cells; otherwise nothing changes and false is returned.
	 * With a 600 by 800 view and minimum 54, the area must stay at least 162 wide and 216 tall.
	 */
	public boolean resizeGrid(int dLeft, int dTop, int dRight, int dBottom) {
		int newLeft = getPaddingLeft() + dLeft;
		int newTop = getPaddingTop() + dTop;
		int newRight = getPaddingRight() + dRight;
		int newBottom = getPaddingBottom() + dBottom;
		if (newLeft < 0)
			newLeft = 0;
		if (newTop < 0)
			newTop = 0;
		if (newRight < 0)
			newRight = 0;
		if (newBottom < 0)
			newBottom = 0;
		int availableWidth = getWidth() - newLeft - newRight;
		int availableHeight = getHeight() - newTop - newBottom;
		boolean enoughSpace = (availableWidth >= minSquareWidth * 3)
				&& (availableHeight >= minSquareHeight * 4);

		if (enoughSpace) {
			squareWidth = availableWidth / 3.0f;
			squareHeight = availableHeight / 4.0f;
			setPadding(newLeft, newTop, newRight, newBottom);
			int viewSize = Math.min(getWidth(), getHeight());
			int drawSize = Math.min(availableWidth, availableHeight);
			return true;
		}
		return false;

	}
	/**
	 * Runs one second after ACTION_DOWN unless cancelled. getHitZone runs before dragging is set,
	 * so its handleHit call enters the held cell's key into the just-cleared pattern. A press
	 * outside the grid does nothing.
	 */
	private Runnable longPressRunnable = new Runnable() {
		public void run() {
			if ((disablePosSizeChange) || (dragging) || (!gestureEnabled))
				return;
            resetPattern();
			dragZone = getHitZone(downX, downY);
			if (dragZone == 0) {
				vibrator.vibrate(vibePattern, -1);
				dragging = true;
				dragActive = true;
				setInPositionChangeMode(true);
			} else if (dragZone > 0) {
				vibrator.vibrate(vibePattern, -1);
				dragging = true;
				dragActive = true;
				setInSizeChangeMode(true);
			}
		}
	};
    /**
     * Ends edit mode only if it is still on and no press is in progress.
     */
    private Runnable delayedClearRunnable = new Runnable() {
        public void run() {
            if ((dragging) && (!pressed)) {
            	resetDragState();
            }
        }
    };
	/**
	 * Public way to empty the pattern; it redraws but sends no listener callback.
	 */
	public void clearPattern() {
		resetPattern();
	}
	public void disableInput() {
		this.enabled = false;
	}
	/**
	 * Receives the view's input events; onPatternChanged and onPatternComplete get the view's own
	 * list, which keeps changing after the call.
	 */
	public static abstract interface PinListener {
        public abstract void onDoubleTap(MotionEvent event);
        public abstract void onPaddingChanged(int left, int top, int right, int bottom);
        public abstract void onPatternChanged(List<Integer> pattern);
        public abstract void onPatternCleared();
        public abstract void onPatternComplete(List<Integer> pattern);
        public abstract void onPatternStart();
    }
    /**
     * Set to Correct on reset and when a press leaves the pattern empty; saved as its ordinal.
     */
    public static enum DisplayMode {
        Correct, Wrong;
    }
    /**
     * Twelve shared instances, one per grid position, built once; obtain always returns the same
     * object for a position.
     */
    public static class Cell {
        static Cell[][] cells = new Cell[4][3];
        /**
         * Throws IllegalArgumentException for a row outside 0-3 or a column outside 0-2.
         */
        public static synchronized Cell obtain(int row, int column) {
            checkRange(row, column);
            return cells[row][column];
        }
        static {
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 3; ++j) {
                    cells[i][j] = new Cell(i, j);
                }
            }
        }
        private static void checkRange(int row, int column) {
            if ((row < 0) || (row > 3)) {
                throw new IllegalArgumentException("row must be in range 0-3");
            }
            if ((column < 0) || (column > 2)) {
                throw new IllegalArgumentException(
                        "column must be in range 0-2");
            }
        }
        int column;
        int row;

        private Cell(int row, int column) {
            checkRange(row, column);
            this.row = row;
            this.column = column;
        }
        public int getColumn() {
            return this.column;
        }
        // Return -2 if Cell is Delete, -1 is Clear.
        public int keyOf(Cell cell) {
            // The receiver is ignored and only the argument is read; a null argument yields -1,
            // the same as Clear. Row 2, column 1 gives 8, and row 3, column 1 gives 0.
            int returnKey = -1;
            if (cell != null) {
                int row = cell.getRow();
                int col = cell.getColumn();
                if (row == 0) {
                    returnKey = col + 1;
                } else if (row == 1) {
                    returnKey = col + 4;
                } else if (row == 2) {
                    returnKey = col + 7;
                } else if (row == 3) {
                    if (col == 1)
                        returnKey = 0;
                    else if (col == 0)
                        returnKey = -1; // Clear
                    else if (col == 2)
                        returnKey = -2; // Delete
                }

            }
            return returnKey;
        }
        public int getRow() {
            return this.row;
        }
        public String toString() {
            return "(row=" + this.row + ",clmn=" + this.column + ")";
        }
    }
	/**
	 * Only double tap and fling do anything; the other callbacks return false so onTouchEvent
	 * still handles the events.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onDoubleTap(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			// Only double taps outside the grid are forwarded, so quick presses on keys stay plain
			// key presses.
			if ((!isInsideGrid(x, y)) && (LockPinView.this.pinListener != null)) {
				LockPinView.this.pinListener.onDoubleTap(e);
			}
			return super.onDoubleTap(e);
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling cancels the pending long press so it cannot start edit mode.
			LockPinView.this.handler.removeCallbacks(LockPinView.this.longPressRunnable);
			return false;
		}
	}
    /**
     * Carries the pattern as a string plus the display mode ordinal and the three flags across
     * view recreation.
     */
    private static class SavedState extends View.BaseSavedState {
    	private final String pattern;
        private final int displayModeOrdinal;
        private final boolean enabled;
        private final boolean stealthMode;
        private final boolean tactileFeedback;

        public static final Parcelable.Creator<SavedState> CREATOR;
        static {
            CREATOR = new Parcelable.Creator<SavedState>() {
                public LockPinView.SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }
                public LockPinView.SavedState[] newArray(int size) {
                    return new LockPinView.SavedState[size];
                }
            };
        }
        /**
         * Fields are read in the order writeToParcel writes them; the booleans travel as boxed
         * values through writeValue and readValue and are unboxed here.
         */
        private SavedState(Parcel in) {
            super(in);
        	this.pattern = in.readString();
        	this.displayModeOrdinal = in.readInt();
            this.enabled = (Boolean) in.readValue(null);
            this.stealthMode = (Boolean) in.readValue(null);
            this.tactileFeedback = (Boolean) in.readValue(null);
        }

        private SavedState(Parcelable parcelable, String pattern,
				int displayModeOrdinal, boolean enabled, boolean stealthMode, boolean tactileFeedback) {
			super(parcelable);
			this.pattern = pattern;
			this.displayModeOrdinal = displayModeOrdinal;
			this.enabled = enabled;
			this.stealthMode = stealthMode;
			this.tactileFeedback = tactileFeedback;
		}
        public int getDisplayModeOrdinal() {
            return displayModeOrdinal;
        }
		public String getPattern() {
			return pattern;
		}
		public boolean isStealthMode() {
			return stealthMode;
		}
		public boolean isInputEnabled() {
			return enabled;
		}
		public boolean isTactileFeedback() {
			return tactileFeedback;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.pattern);
            dest.writeInt(this.displayModeOrdinal);
            dest.writeValue(this.enabled);
            dest.writeValue(this.stealthMode);
            dest.writeValue(this.tactileFeedback);
        }
    }

}
