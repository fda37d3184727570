/*
 * Turns touch gestures into a pattern string and reports each finished gesture to the listener as
 * a PatternEvent. perform() must run first, because touches are not consumed until it sets a
 * listener. Down and move events collect cell numbers, and the up event turns them into the
 * string. complete() then either asks the validator or advances the two-step enrolment kept in
 * firstEntry. onDraw reads the same cell list, so the drawn line follows the finger and disappears
 * when the gesture ends.
 */
package com.qualevik.sdk.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots on which the user draws a pattern. A pattern is the string of the cell
 * numbers (1-9, row by row) in the order they were touched. Enrolment takes the pattern twice;
 * authentication hands it to the validator.
 */
public class PatternView extends View {

    public enum PatternAction {
        AUTHENTICATE, ENROLL
    }

    public enum Result {
        VERIFIED, CANCELLED, NOT_VERIFIED, ENROLLED, FIRST_ENROLLMENT_COMPLETE, INVALID_CONFIRMATION_ENROLLMENT,
        INVALID_ENROLMENT_MIN_SIZE, INVALID_ENROLMENT_MAX_SIZE, INVALID_ENROLMENT_WEAK_PATTERN, ERROR
    }

    public interface PatternListener {
        void onVerificationResult(PatternEvent event);
    }

    public static class PatternEvent {
        private final PatternAction action;
        private final Result result;

        PatternEvent(PatternAction action, Result result) {
            this.action = action;
            this.result = result;
        }

        public PatternAction getAction() {
            return action;
        }

        public Result getResult() {
            return result;
        }
    }

    /**
     * GRID is both the row count and the column count, so cell numbers run from 1 to GRID*GRID.
     */
    private static final int GRID = 3;

    private PatternAction action;
    private PatternListener listener;
    private PatternParameters parameters = new PatternParameters();
    private PatternValidator validator;
    /**
     * Cell numbers touched in the current gesture, in order and without repeats.
     */
    private final List<Integer> cells = new ArrayList<>();
    /** The first entry of an enrolment, waiting for its confirmation. */
    private String firstEntry;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(8);
    }

    public void setParameters(PatternParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Clearing firstEntry discards any half-done enrolment, so an ENROLL run always begins with a
     * first entry.
     */
    public void perform(PatternAction action, PatternListener listener, PatternParameters parameters, PatternValidator validator) {
        this.action = action;
        this.listener = listener;
        this.parameters = parameters;
        this.validator = validator;
        firstEntry = null;
        cells.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the events to other views while this view is disabled or has no
        // listener yet.
        if (!isEnabled() || listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cells.clear();
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                addCellAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder pattern = new StringBuilder();
                // Touching cells 1, 5 and 9 builds "159". A gesture that hit no dot gives an empty
                // string and reports nothing.
                for (int cell : cells) pattern.append(cell);
                cells.clear();
                if (pattern.length() > 0) complete(pattern.toString());
                break;
            // Any other masked action, such as a cancel, drops the gesture without a result.
            default:
                cells.clear();
        }
        invalidate();
        return true;
    }

    private void addCellAt(float x, float y) {
        // Each cell spans a third of the view. On a 300x300 view, a touch at (160, 40) falls in
        // column 1, row 0.
        float width = getWidth() / (float) GRID, height = getHeight() / (float) GRID;
        int col = (int) (x / width), row = (int) (y / height);
        if (col < 0 || row < 0 || col >= GRID || row >= GRID) return;
        // only near a dot's centre, so a line passing a cell's corner does not pick it up
        float dx = x - (col + 0.5f) * width, dy = y - (row + 0.5f) * height, radius = Math.min(width, height) / 3;
        int cell = row * GRID + col + 1;
        // On a 300x300 view the radius is about 33.3. The touch (160, 40) is 10 and 10 away from
        // the dot centre (150, 50), so it counts. A cell touched again is not added twice.
        if (dx * dx + dy * dy <= radius * radius && !cells.contains(cell)) cells.add(cell);
    }

    /**
     * Length checks count digits, so a pattern's size is its number of cells. A mismatched
     * confirmation clears firstEntry, so the next gesture starts over as a first entry.
     */
    private void complete(String pattern) {
        if (action == PatternAction.AUTHENTICATE) {
            notify(validator.matchesPattern(pattern) ? Result.VERIFIED : Result.NOT_VERIFIED);
        } else if (firstEntry == null) {
            // With the default limits of 4 and 9, "123" is rejected as too short, while "1235"
            // goes on to the weak check.
            if (pattern.length() < parameters.getMinSize()) notify(Result.INVALID_ENROLMENT_MIN_SIZE);
            else if (pattern.length() > parameters.getMaxSize()) notify(Result.INVALID_ENROLMENT_MAX_SIZE);
            else if (parameters.isWeak(pattern)) notify(Result.INVALID_ENROLMENT_WEAK_PATTERN);
            else {
                firstEntry = pattern;
                notify(Result.FIRST_ENROLLMENT_COMPLETE);
            }
        } else if (firstEntry.equals(pattern)) {
            notify(Result.ENROLLED);
            validator.storePattern(pattern);
        } else {
            firstEntry = null;
            notify(Result.INVALID_CONFIRMATION_ENROLLMENT);
        }
    }

    private void notify(Result result) {
        listener.onVerificationResult(new PatternEvent(action, result));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) GRID, height = getHeight() / (float) GRID;
        float radius = Math.min(width, height) / 8;
        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle((i % GRID + 0.5f) * width, (i / GRID + 0.5f) * height, radius, paint);
        }
        // The loop starts at 1 because each line joins a cell to the one before it, so a single
        // cell draws no line.
        for (int i = 1; i < cells.size(); i++) {
            // Subtracting 1 gives a 0-based index, with column index % GRID and row index / GRID.
            // For example, cell 6 is index 5, which is column 2, row 1.
            int from = cells.get(i - 1) - 1, to = cells.get(i) - 1;
            canvas.drawLine((from % GRID + 0.5f) * width, (from / GRID + 0.5f) * height,
                    (to % GRID + 0.5f) * width, (to / GRID + 0.5f) * height, paint);
        }
    }
}
