/*
 * Lets the user finger-draw strokes into two offscreen layers: a pen layer and a paint-area layer.
 * Touch events build a live path shown with a preview paint and a ring. On lift the path is
 * committed to one layer, chosen by drawmode, and recorded in list so Undo and resizes can replay
 * it through RedrawBitmap. onSizeChanged creates every bitmap, canvas and the mask placement that
 * drawing, replay and onDraw rely on. onDraw composites both layers, optionally against a centred
 * square mask.
 */
package hu.brividor.abclearning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawingView extends View {
    // variables
    private Bitmap mBitmap;
    /**
     * Receives strokes committed while paint mode is on; onDraw only shows its pixels where the
     * pen layer or the mask is transparent.
     */
    private Bitmap mBitmapArea;
    private Canvas mCanvas;
    private Canvas mCanvasArea;
    private Path mPath;
    private Paint mBitmapPaint;
    private Paint circlePaint;
    private Path circlePath;

    // override constructors
    public DrawingView(Context context) {
        super(context);
        init(null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private Paint mPaint;
    /**
     * Serves only as a two-state flag here: SRC_OUT means paint mode (strokes go to the area
     * layer) and SRC_IN means pen mode; it is never set on a paint.
     */
    PorterDuff.Mode drawmode = PorterDuff.Mode.SRC_IN;

    // initializes paints and paths
    private void init(AttributeSet attrs) {
        // Scales both stroke widths to the screen; with density 2 the preview stroke is 24 px and
        // the committed pen stroke is 60 px.
        density = getResources().getDisplayMetrics().density;
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);

        circlePaint = new Paint();
        circlePath = new Path();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.BLUE);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.MITER);
        circlePaint.setStrokeWidth(4f);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        // Draws the live, uncommitted path; its width differs from mPaintPen until setPenWidth
        // sets both to the same value.
        mPaint.setStrokeWidth(12*density);

        mPaintPen = new Paint();
        mPaintPen.setAntiAlias(true);
        mPaintPen.setDither(true);
        mPaintPen.setColor(Color.BLACK);
        mPaintPen.setStyle(Paint.Style.STROKE);
        mPaintPen.setStrokeJoin(Paint.Join.ROUND);
        mPaintPen.setStrokeCap(Paint.Cap.ROUND);
        mPaintPen.setStrokeWidth(30*density);
    }

    float density;
    BitmapShader mBitmapShader;
    Paint mPaintShader = new Paint();

    private Bitmap mBitmapMask;
    private Bitmap mBitmapMaskScaled;
    /**
     * Side of the square the mask is scaled to; iMaskX and iMaskY centre it in the view.
     */
    int size;

    public int width;
    public int height;

    int iMaskX;
    int iMaskY;
    int v;

    /**
     * A null mask is ignored, so the previous mask stays. Dropping the scaled copy makes onDraw
     * rescale the new mask on its next pass.
     */
    public void setBitmapMask (Bitmap mask) {
        if (mask == null)
            return;
        mBitmapMask = mask;
        mBitmapMaskScaled = null;
    }

    /**
     * Does nothing before onSizeChanged has created the canvases. Emptying the history means Undo
     * cannot bring the cleared strokes back.
     */
    public void Clear() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvasArea.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            list.clear();
            invalidate();
        }
    }

    /**
     * Adding transparent leaves the pixels unchanged; the actual rollback is RedrawBitmap erasing
     * both layers and replaying what remains in list. With an empty list nothing is removed and
     * the layers stay blank.
     */
    public void Undo() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.ADD);
            mCanvasArea.drawColor(Color.TRANSPARENT, PorterDuff.Mode.ADD);
            invalidate();
            if (list.size() > 0) {
                list.remove(list.size() - 1);
            }
            RedrawBitmap ();
        }
    }

    private Paint mPaintPen;

    /**
     * When true, onTouchEvent still consumes touches but draws nothing.
     */
    Boolean isReadOnly = false;
    public Boolean getReadOnly() { return isReadOnly;}
    public void setReadOnly(Boolean readOnly) { isReadOnly = readOnly;}

    public Boolean getIsPaint() { return drawmode == PorterDuff.Mode.SRC_OUT; }
    public void setIsPaint(Boolean isPaint) { if (isPaint) drawmode = PorterDuff.Mode.SRC_OUT; else drawmode = PorterDuff.Mode.SRC_IN; }

    boolean isfreehand = false;
    public boolean getIsFreeHand() { return isfreehand; }
    /**
     * Switching mode always wipes both layers and the stroke history.
     */
    public void setIsFreeHand(boolean isFreeHand) { isfreehand = isFreeHand; Clear(); }

    Context context;

    List<DrawObject> list = new ArrayList<DrawObject>();

    /**
     * Holds a private copy of a committed path, with the colour, width and target layer it had at
     * commit time.
     */
    public class DrawObject {
        Path path;
        int color;
        float width;
        boolean ispaint;
        public DrawObject (Path path, int color, float width, boolean ispaint) {
            this.path = path;
            this.color = color;
            this.width = width;
            this.ispaint = ispaint;
        }
    }

    /**
     * Rebuilds both layers from list in insertion order, so later strokes still cover earlier
     * ones. One paint is reused, reset to each object's colour and width, and each object goes to
     * the area canvas when ispaint is set. Needs the bitmaps from onSizeChanged.
     */
    void RedrawBitmap () {
        mBitmap.eraseColor(Color.TRANSPARENT);
        mBitmapArea.eraseColor(Color.TRANSPARENT);
        Paint t = new Paint();
        t.setAntiAlias(true);
        t.setDither(true);
        t.setStyle(Paint.Style.STROKE);
        t.setStrokeJoin(Paint.Join.ROUND);
        t.setStrokeCap(Paint.Cap.ROUND);
        for (DrawObject d : list) {
            Canvas c = mCanvas;
            if (d.ispaint)
                c = mCanvasArea;
            t.setColor(d.color);
            t.setStrokeWidth(d.width);
            c.drawPath(d.path, t);
        }
    }

    // size assigned to view
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fresh bitmaps at the new size start empty, which is why the stroke history is replayed
        // just after.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.ADD);
        mBitmapArea = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvasArea = new Canvas(mBitmapArea);
        mCanvasArea.drawColor(Color.TRANSPARENT, PorterDuff.Mode.ADD);
        // strokes drawn before a resize are replayed onto the new bitmaps
        RedrawBitmap();

        // Scratch targets for onDraw's compositing, erased and reused on every frame.
        mResultBitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        mResultCanvas = new Canvas(mResultBitmap);

        mResultAreaBitmap = Bitmap.createBitmap(w, h,Bitmap.Config.ARGB_8888);
        mResultAreaCanvas = new Canvas(mResultAreaBitmap);
        // For a 1080x1920 view, size is 1080, iMaskX is 0 and iMaskY is 960 - 540 = 420.
        size = Math.min(w, h);
        iMaskX = w/2 - size/2;
        iMaskY = h/2 - size/2;

        // Forces onDraw to rescale the mask to the new size.
        mBitmapMaskScaled = null;
    }

    private Bitmap mResultBitmap;
    private Canvas mResultCanvas;
    private Bitmap mResultAreaBitmap;
    private Canvas mResultAreaCanvas;

    // override onDraw
    @Override
    protected void onDraw(Canvas canvas) {
        // draw view
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT);
        // Scales the mask lazily, once per new mask or size change, rather than on every frame.
        if (mBitmapMaskScaled == null && mBitmapMask != null) {
            mBitmapMaskScaled = Bitmap.createScaledBitmap(mBitmapMask, size, size, true);
            v = mBitmapMaskScaled.getWidth();
        }
        // Without a mask, or in freehand mode, the pen layer is drawn as is. SRC_OUT then keeps
        // paint-area pixels only where the pen layer is transparent, so pen strokes stay on top.
        if (mBitmapMaskScaled == null || isfreehand) {
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            Paint mPaintOut = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintOut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            mResultAreaBitmap.eraseColor(Color.TRANSPARENT);
            mResultAreaCanvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            mResultAreaCanvas.drawBitmap(mBitmapArea, 0, 0, mPaintOut);
            canvas.drawBitmap(mResultAreaBitmap, 0, 0, mBitmapPaint);
        } else {
            // With a mask, SRC_IN keeps pen pixels only where the mask is opaque. The second pass
            // uses SRC_OUT to keep paint-area pixels only where the mask is transparent.
            Paint mPaintIn = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintIn.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            mResultBitmap.eraseColor(Color.TRANSPARENT);
            mResultCanvas.drawBitmap(mBitmapMaskScaled, iMaskX, iMaskY, mBitmapPaint);
            mResultCanvas.drawBitmap(mBitmap, 0, 0, mPaintIn);

            canvas.drawBitmap(mResultBitmap, 0, 0, mBitmapPaint);

            Paint mPaintOut = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaintOut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
            mResultAreaBitmap.eraseColor(Color.TRANSPARENT);
            mResultAreaCanvas.drawBitmap(mBitmapMaskScaled, iMaskX, iMaskY, mBitmapPaint);
            mResultAreaCanvas.drawBitmap(mBitmapArea, 0, 0, mPaintOut);

            canvas.drawBitmap(mResultAreaBitmap, 0, 0, mBitmapPaint);
        }

        // The live stroke and the ring are drawn last, outside the compositing, so the mask never
        // clips them.
        canvas.drawPath(mPath, mPaint);
        canvas.drawPath(circlePath, circlePaint);
    }

    private float mX, mY;
    /**
     * A move is ignored unless it shifts at least 4 px on one axis: from (10,10), (12,13) is
     * skipped but (15,11) is accepted.
     */
    private static final float TOUCH_TOLERANCE = 4;

    // when ACTION_DOWN start touch according to the x,y values
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Uses the last accepted point as the control point and the midpoint as the end, which
            // smooths the stroke. From (10,10) to (20,16) the curve ends at (15,13).
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            circlePath.reset();
            // A 30 px ring follows the finger; unlike the stroke widths, it is not scaled by
            // density.
            circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
        }
    }

    private void touch_up() {
        // Finishes the stroke from the last midpoint to the last accepted point.
        mPath.lineTo(mX, mY);
        circlePath.reset();

        Path p = new Path();
        // The copy is needed because mPath is reset and reused for the next stroke.
        p.set(mPath);

        boolean ispaint = drawmode == PorterDuff.Mode.SRC_OUT;

        // commit the path to our offscreen
        if (!ispaint)
            mCanvas.drawPath(mPath, mPaintPen);
        else
            mCanvasArea.drawPath(mPath, mPaintPen);

        // The history stores mPaintPen's colour and width, not the preview paint's.
        list.add(new DrawObject(p, mPaintPen.getColor(), mPaintPen.getStrokeWidth(), ispaint));
        // kill this so we don't double draw
        mPath.reset();
    }

    public int getPenColor() {
        return mPaintPen.getColor();
    }

    public void setPenColor(int color) {
        mPaintPen.setColor(color);
        // Applies only to future strokes; objects already in list keep their own colour on replay.
        mPaint.setColor(color);
    }

    public float getPenWidth() {
        // Returns pixels, while setPenWidth multiplies by density: setPenWidth(10) at density 2
        // makes this return 20.
        return mPaintPen.getStrokeWidth();
    }

    public void setPenWidth(float width) {
        mPaintPen.setStrokeWidth(width*density);
        mPaint.setStrokeWidth(width*density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isReadOnly)
            return true;
        float x = event.getX();
        float y = event.getY();
        // Any other action, such as a second pointer going down, matches no case and is consumed
        // without effect.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // a cancelled stroke is dropped with its preview and ring
                mPath.reset();
                circlePath.reset();
                invalidate();
                break;
        }
        return true;
    }
}
