/*
 * Robolectric tests that drive DrawingView the way an app does: each test lays the view out in a
 * real Activity, sends synthetic touches, then renders the view into a bitmap and checks single
 * pixels and the size of its stroke list. The view field is shared by the helpers and is only set
 * by layout, so layout must run before touch, press, stroke or screen. press leaves the finger
 * down, so the preview can be inspected before an UP commits the stroke.
 */
package hu.brividor.abclearning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The jobs of ../shared/jobs.md, run as an app runs them: the view laid out in an Activity,
// touched through dispatchTouchEvent and read back as pixels from view.draw.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingViewTest {
    /**
     * Every pixel of a fresh ARGB_8888 bitmap is 0, so an untouched spot reads back as this value.
     */
    private static final int NONE = Color.TRANSPARENT;
    private DrawingView view;

    private void layout(int w, int h) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new DrawingView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(w, h));
        // Running the pending main-looper work performs the layout pass, so the view has its w by
        // h size before touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        // The view's consumed flag is returned so tests can check whether a touch was taken, as
        // the read-only test does.
        boolean consumed = view.dispatchTouchEvent(e);
        e.recycle();
        return consumed;
    }

    // DOWN at the start, then MOVEs in 10 px steps to the end; the finger stays down
    private void press(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        // Taking the larger axis distance and rounding up keeps every step at most 10 px. For
        // example, 20..140 gives 120 / 10 = 12 moves, and 3 px gives ceil(0.3) = 1 move. If the
        // start and end are equal, only the DOWN is sent.
        int steps = (int) Math.ceil(Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 10);
        for (int i = 1; i <= steps; i++)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
    }

    private void stroke(float x1, float y1, float x2, float y2) {
        press(x1, y1, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    private Bitmap screen() {
        // The bitmap is sized from the view, so it is only meaningful after layout.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    // 10 x 10, opaque on its left half, transparent on its right half
    private static Bitmap halfMask() {
        Bitmap mask = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Only columns 0..4 are written; the rest keep alpha 0.
        for (int x = 0; x < 5; x++)
            for (int y = 0; y < 10; y++)
                mask.setPixel(x, y, Color.WHITE);
        return mask;
    }

    @Test
    public void penStrokeShowsPreviewThenCommits() {
        layout(200, 200);
        press(20, 50, 140, 50);
        Bitmap s = screen();
        // preview: 12 px wide, blue ring of radius 30 around the last point
        assertEquals(Color.BLACK, s.getPixel(100, 54));
        assertEquals(NONE, s.getPixel(100, 60));
        // The OR forces alpha to opaque, so only the colour channels are compared. (140, 80) is 30
        // px below the last point.
        assertEquals(Color.BLUE, s.getPixel(140, 80) | 0xFF000000);
        assertEquals(0, view.list.size());

        touch(MotionEvent.ACTION_UP, 140, 50);
        s = screen();
        // committed: 30 px wide, black, ring gone
        assertEquals(Color.BLACK, s.getPixel(100, 60));
        assertEquals(NONE, s.getPixel(100, 70));
        assertEquals(NONE, s.getPixel(140, 80));
        assertEquals(1, view.list.size());
    }

    @Test
    public void maskIsScaledToCentredSquareAndClipsPen() {
        // size 100: the mask covers x 50..150, opaque on 50..100
        layout(200, 100);
        view.setBitmapMask(halfMask());
        // The stroke spans x 10..190, so only x 75 is both on the stroke and over the opaque half
        // of the mask.
        stroke(10, 50, 190, 50);
        Bitmap s = screen();
        assertEquals(NONE, s.getPixel(25, 50));
        assertEquals(Color.BLACK, s.getPixel(75, 50));
        assertEquals(NONE, s.getPixel(125, 50));
        assertEquals(NONE, s.getPixel(175, 50));
    }

    @Test
    public void nullMaskKeepsOldOne() {
        layout(200, 100);
        view.setBitmapMask(halfMask());
        view.setBitmapMask(null);
        stroke(10, 50, 190, 50);
        Bitmap s = screen();
        // These are the same results as with the mask alone, which shows that the null call
        // changed nothing.
        assertEquals(Color.BLACK, s.getPixel(75, 50));
        assertEquals(NONE, s.getPixel(125, 50));
    }

    @Test
    public void paintModeShowsWhereMaskIsTransparent() {
        layout(200, 100);
        view.setBitmapMask(halfMask());
        view.setIsPaint(true);
        assertTrue(view.getIsPaint());
        // Running from 60 to 140 crosses both halves of the mask. Ink survives only at 125, over
        // the transparent half.
        stroke(60, 50, 140, 50);
        Bitmap s = screen();
        assertEquals(NONE, s.getPixel(75, 50));
        assertEquals(Color.BLACK, s.getPixel(125, 50));
    }

    @Test
    public void paintWithoutMaskStaysUnderPen() {
        layout(200, 200);
        stroke(100, 20, 100, 180);
        view.setIsPaint(true);
        view.setPenColor(Color.RED);
        stroke(20, 50, 180, 50);
        Bitmap s = screen();
        // (100, 50) is where the red paint stroke crosses the earlier black pen stroke, and the
        // pen stays on top there.
        assertEquals(Color.BLACK, s.getPixel(100, 50));
        assertEquals(Color.RED, s.getPixel(50, 50));
        view.setIsPaint(false);
        assertFalse(view.getIsPaint());
    }

    @Test
    public void undoRemovesLastAndReplaysRestOnTheirLayers() {
        layout(200, 200);
        stroke(20, 50, 180, 50);
        view.setPenColor(Color.GREEN);
        stroke(100, 20, 100, 180);
        view.setIsPaint(true);
        view.setPenColor(Color.RED);
        stroke(20, 150, 180, 150);
        view.setIsPaint(false);
        // There are four strokes: black at y 50, green at x 100, red paint at y 150, and a short
        // black stroke at y 100 that Undo should remove.
        stroke(140, 100, 180, 100);

        view.Undo();
        Bitmap s = screen();
        assertEquals(3, view.list.size());
        assertEquals(NONE, s.getPixel(160, 100));
        assertEquals(Color.BLACK, s.getPixel(50, 50));
        // the later pen stroke stays on top of the earlier one
        assertEquals(Color.GREEN, s.getPixel(100, 50));
        // the paint stroke is replayed to the area layer, under the pen
        assertEquals(Color.GREEN, s.getPixel(100, 150));
        assertEquals(Color.RED, s.getPixel(50, 150));
    }

    @Test
    public void undoWithNothingDrawnChangesNothing() {
        layout(200, 200);
        view.Undo();
        assertEquals(0, view.list.size());
        assertEquals(NONE, screen().getPixel(100, 100));
    }

    @Test
    public void freeHandDiscardsStrokesAndIgnoresMask() {
        layout(200, 100);
        view.setBitmapMask(halfMask());
        stroke(10, 50, 190, 50);
        view.setIsFreeHand(true);
        assertEquals(NONE, screen().getPixel(75, 50));
        stroke(110, 50, 140, 50);
        assertEquals(Color.BLACK, screen().getPixel(125, 50));
    }

    @Test
    public void clearRemovesEveryStroke() {
        layout(200, 200);
        stroke(20, 50, 180, 50);
        view.setIsPaint(true);
        stroke(20, 150, 180, 150);
        view.Clear();
        Bitmap s = screen();
        assertEquals(0, view.list.size());
        assertEquals(NONE, s.getPixel(100, 50));
        assertEquals(NONE, s.getPixel(100, 150));
        stroke(100, 20, 100, 180);
        assertEquals(Color.BLACK, screen().getPixel(100, 100));
    }

    @Test
    public void clearAndUndoBeforeLayoutDoNothing() {
        // The view is never attached or laid out, so it keeps zero size.
        DrawingView v = new DrawingView(Robolectric.buildActivity(Activity.class).setup().get());
        v.Clear();
        v.Undo();
        assertEquals(0, v.list.size());
    }

    @Test
    public void readOnlyConsumesTouchesButDrawsNothing() {
        layout(200, 200);
        view.setReadOnly(true);
        // The DOWN is still consumed even though nothing is drawn.
        assertTrue(touch(MotionEvent.ACTION_DOWN, 20, 50));
        stroke(20, 50, 180, 50);
        assertEquals(NONE, screen().getPixel(100, 50));
        assertEquals(0, view.list.size());

        view.setReadOnly(false);
        stroke(20, 50, 180, 50);
        assertEquals(Color.BLACK, screen().getPixel(100, 50));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void penColorAndWidthApplyToPreviewAndStroke() {
        layout(200, 200);
        view.setPenColor(Color.RED);
        view.setPenWidth(10);
        // At xhdpi the density is 2, so a requested width of 10 becomes 20 px.
        assertEquals(20f, view.getPenWidth(), 0f);

        // 20 px wide around y = 50: rows 40..59
        press(20, 50, 180, 50);
        Bitmap s = screen();
        assertEquals(Color.RED, s.getPixel(100, 59));
        // Row 61 is just past the 20 px band, which shows that the width applies to both the
        // preview and the stroke.
        assertEquals(NONE, s.getPixel(100, 61));
        touch(MotionEvent.ACTION_UP, 180, 50);
        s = screen();
        assertEquals(Color.RED, s.getPixel(100, 59));
        assertEquals(NONE, s.getPixel(100, 61));
    }

    @Test
    public void moveShorterThan4pxAddsNothing() {
        layout(200, 200);
        touch(MotionEvent.ACTION_DOWN, 100, 50);
        touch(MotionEvent.ACTION_MOVE, 103, 50);
        // 103 is 3 px from the DOWN, so no move is recorded and no ring appears.
        assertEquals(NONE, screen().getPixel(103, 80));
        // measured from the DOWN point, not from the skipped move
        touch(MotionEvent.ACTION_MOVE, 104, 50);
        // 104 is 4 px from the DOWN at 100, though only 1 px from the skipped move, so this move
        // is accepted.
        assertEquals(Color.BLUE, screen().getPixel(104, 80) | 0xFF000000);
    }
}
