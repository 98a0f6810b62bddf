/*
 * Shows an overlay image on a transparent surface placed above the window, and lets the user erase
 * it with finger strokes so the content beneath shows through. Touch events add paths to a shared
 * list and set a dirty flag. A background render thread redraws the surface only when that flag is
 * set, clearing the stroked areas with a CLEAR-mode paint. Roughly every hundred loop passes, the
 * same thread replays the strokes into a quarter-size test bitmap. It then compares random samples
 * with an unscratched reference to decide when enough is revealed. The path list and flags are
 * shared between the UI thread and the render thread, and both sides synchronize on the surface
 * holder before touching them.
 */
package ch.elletia.ajoy.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.creator.WrappingGalleryAdapter;
import ch.elletia.ajoy.utilities.BitmapHelper;

import java.util.ArrayList;
import java.util.List;

public class ScratchOffSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = ScratchOffSurfaceView.class.getSimpleName();

    /**
     * Render thread, non-null only between surfaceCreated and surfaceDestroyed; its surface holder
     * is the lock for all shared drawing state.
     */
    private ScratchViewThread mThread = null;
    /**
     * Ends scratching mode 300 ms after the last qualifying move.
     */
    private Handler mTimerScratchingHandler = null;
    /**
     * Hides the instruction banner after INSTRUCTION_TIME, unless a touch has already hidden it.
     */
    private Handler mTimerInstructionHandler = null;
    private Runnable mTimerScratchingRunnable = null;
    private Runnable mTimerInstructionRunnable = null;
    private Callback mCallback = null;
    /**
     * Stroke in progress; it is also the last element of mPathList, so lines added on move show up
     * at the next redraw.
     */
    private Path mPath = null;
    /**
     * Every stroke since the last reset, drawn in order over the overlay on each frame and
     * replayed into the test bitmap.
     */
    private List<Path> mPathList = null;
    private TextView mTextView = null;
    private LinearLayout mTextLayout = null;

    /**
     * Decoded overlay, kept only when the view is too large for a full-size copy; it is then
     * stretched into mRecDest on each draw.
     */
    private Bitmap mBitmapSource = null;
    /**
     * Overlay at exact view size, built when width*height*4 bytes stay under 5,000,000; otherwise
     * null.
     */
    private Bitmap mBitmapScaled = null;
    /**
     * Test-size render taken once at first layout, normally before any strokes exist; it serves as
     * the unscratched baseline.
     */
    private Bitmap mBitmapTestReference = null;
    /**
     * Redrawn with the current strokes before each reveal check.
     */
    private Bitmap mBitmapTestCurrent = null;

    private Paint mPaintBitmap = null;
    private Paint mPaintOverlay = null;
    /**
     * Opaque dark stroke, so scratched test pixels differ from the reference; its width is divided
     * by TEST_BMP_DIV to match the smaller bitmap.
     */
    private Paint mPaintOverlayTest = null;

    private Rect mRecDest = null;
    private Rect mRecTest = null;

    /**
     * Maps view coordinates onto test-bitmap coordinates.
     */
    private Matrix mScaleMatrixTest = null;

    /**
     * Cleared by the first touch or by the instruction timer; reveal checks wait until it is
     * false.
     */
    private boolean mShowInstruction = true;

    // preferences
    private boolean mIsAntiAlias = false;
    /**
     * Read only in onLayout, so changing it after the bitmaps exist has no effect.
     */
    private int mOverlayImageRes = 0;
    /**
     * In dp; multiplied by the display density for stroke widths.
     */
    private int mRevealSize = 0;

    // touch mode
    private boolean mScratchStart = false;
    /**
     * Set once a check passes, which stops further checks until resetView.
     */
    private boolean mIsRevealed = false;
    /**
     * True between the start callback and its matching stop callback.
     */
    private boolean mIsScratching = false;
    /**
     * The render thread draws only when this is set, and clears it before drawing.
     */
    private boolean mIsDirty = false;
    /**
     * Down position; a stroke grows only after the finger has moved more than 5 px from here.
     */
    private float mStartX = 0f;
    private float mStartY = 0f;

    /**
     * Test bitmaps are a quarter of the width and height, so they hold a sixteenth of the pixels.
     */
    private static final int TEST_BMP_DIV = 4;
    private static final int DEFAULT_REVEAL_SIZE = 44;
    private static final int DEFAULT_IMAGE_RES = WrappingGalleryAdapter.nWRAPPING_DEFAULT;
    /**
     * Compared with a count of differing samples out of 100, so the count is also a percentage.
     */
    private static final int PERCENT_REVEALED = 85;
    private static final int INSTRUCTION_TIME = 6000;

    public ScratchOffSurfaceView(Context context) {
        super(context);

        init(context, null);
    }

    public ScratchOffSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setOverlayImageRes(int overlayImageRes) {
        mOverlayImageRes = overlayImageRes;
    }

    /**
     * Both widths must change together, or the test strokes stop matching the visible ones; at
     * density 2, 44 dp gives 88 px on screen and 22 px in the test bitmap.
     */
    public void setRevealSize(int value) {
        mRevealSize = value;

        float density = getResources().getDisplayMetrics().density;
        mPaintOverlay.setStrokeWidth(mRevealSize*density);
        mPaintOverlayTest.setStrokeWidth(density*mRevealSize/TEST_BMP_DIV);
    }

    public void setAntiAlias(boolean value) {
        mIsAntiAlias = value;

        mPaintOverlay.setAntiAlias(mIsAntiAlias);
        mPaintOverlayTest.setAntiAlias(mIsAntiAlias);
    }

    /**
     * Clears strokes and the revealed state, so the reveal check can fire again.
     */
    public void resetView() {
        if (mThread != null) {
            synchronized (mThread.getSurfaceHolder()) {
                mPathList.clear();
                mIsRevealed = false;
                // The render thread draws only a dirty view, so the cleared overlay shows at once.
                mIsDirty = true;
            }
        } else {
            // Without a surface there is no render thread; the next surface draws the cleared view.
            mPathList.clear();
            mIsRevealed = false;
        }
    }

    /**
     * In the layout editor it returns before the surface callback and timers are set up, leaving
     * only paints and the banner.
     */
    private void init(Context context, AttributeSet attrs) {
        float density = getResources().getDisplayMetrics().density;
        mOverlayImageRes = DEFAULT_IMAGE_RES;
        mRevealSize = DEFAULT_REVEAL_SIZE;

        mPathList = new ArrayList<>();

        mScaleMatrixTest = new Matrix();

        mPaintBitmap = new Paint(Paint.FILTER_BITMAP_FLAG);

        mPaintOverlay = new Paint();
        // CLEAR makes stroked pixels fully transparent; with the transparent surface format,
        // whatever lies behind shows through.
        mPaintOverlay.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaintOverlay.setStyle(Paint.Style.STROKE);
        mPaintOverlay.setStrokeCap(Paint.Cap.ROUND);
        mPaintOverlay.setStrokeJoin(Paint.Join.ROUND);
        mPaintOverlay.setAntiAlias(mIsAntiAlias);
        mPaintOverlay.setStrokeWidth(mRevealSize*density);

        mPaintOverlayTest = new Paint();
        mPaintOverlayTest.setStyle(Paint.Style.STROKE);
        mPaintOverlayTest.setStrokeCap(Paint.Cap.ROUND);
        mPaintOverlayTest.setStrokeJoin(Paint.Join.ROUND);
        mPaintOverlayTest.setAntiAlias(mIsAntiAlias);
        mPaintOverlayTest.setStrokeWidth(density*mRevealSize/TEST_BMP_DIV);
        mPaintOverlayTest.setColor(0xff111111);

        // The banner is never attached to a window; drawInstruction measures, lays out and draws
        // it by hand onto the surface canvas.
        mTextView = new TextView(context);
        mTextView.setText(getResources().getText(R.string.scratch_off_instruction));
        mTextView.setTextSize(18);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTextView.setPadding(20, 20, 20, 20);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setBackgroundColor(Color.WHITE);
        mTextView.setAlpha(0.85f);
        mTextLayout = new LinearLayout(context);
        mTextLayout.addView(mTextView);

        if (isInEditMode()) {
            return;
        }

        // Keeps the surface above the window, so its cleared pixels reveal the window content
        // behind it.
        setZOrderOnTop(true);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        mTimerScratchingHandler = new Handler();
        mTimerScratchingRunnable = () -> quitScratchingMode();
        mTimerInstructionHandler = new Handler();
        // Runs on the UI thread; if no surface exists yet it changes nothing, and the banner then
        // stays until the first touch.
        mTimerInstructionRunnable = () -> {
            if (mThread != null) {
                synchronized (mThread.getSurfaceHolder()) {
                    mShowInstruction = false;
                    mIsDirty = true;
                }
            }
        };
        mTimerInstructionHandler.postDelayed(mTimerInstructionRunnable, INSTRUCTION_TIME);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Bitmaps are built once, at the first layout; later size changes keep them. For example,
        // 720x1280 needs 3,686,400 bytes, so a scaled copy is made and the source is recycled;
        // 1080x1920 needs 8,294,400 bytes, so the source is kept and stretched.
        if (mBitmapSource == null && mBitmapScaled == null) {
            int width = right - left;
            int height = bottom - top;
            Log.d(LOG_TAG, String.format("Scratch view size: width=%d height=%d", width, height));
            mRecDest = new Rect(0,0, width, height);
            mBitmapSource = BitmapHelper.decodeSampledBitmapFromResource(getResources(), mOverlayImageRes, width, height, 3000000);
            if (width*height*4 < 5000000) {
                mBitmapScaled = Bitmap.createScaledBitmap(mBitmapSource, width, height, false);
                mBitmapSource.recycle();
                mBitmapSource = null;
            } else {
                mBitmapScaled = null;
            }
            // For example, 720x1280 gives a 180x320 test bitmap.
            int testBitmapWidth = width/TEST_BMP_DIV;
            int testBitmapHeight = height/TEST_BMP_DIV;
            mBitmapTestReference = Bitmap.createBitmap(testBitmapWidth, testBitmapHeight, Bitmap.Config.ARGB_8888);
            mBitmapTestCurrent = Bitmap.createBitmap(testBitmapWidth, testBitmapHeight, Bitmap.Config.ARGB_8888);
            mRecTest = new Rect(0,0, testBitmapWidth, testBitmapHeight);
            // 180/720 gives 0.25; when a side is not divisible by 4, integer division makes the
            // factor slightly smaller.
            float scaleX = (float)mBitmapTestReference.getWidth() / (float)width;
            float scaleY = (float)mBitmapTestReference.getHeight() / (float)height;
            mScaleMatrixTest.setScale(scaleX, scaleY, 0f, 0f);
            drawTestArea(mBitmapTestReference);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mBitmapScaled != null) {
            canvas.drawBitmap(mBitmapScaled, 0, 0, mPaintBitmap);
        } else {
            canvas.drawBitmap(mBitmapSource, null, mRecDest, mPaintBitmap);
        }
        for (Path path : mPathList) {
            canvas.drawPath(path, mPaintOverlay);
        }

        if (mShowInstruction) {
            drawInstruction(canvas);
        }
    }

    private void drawInstruction(Canvas canvas) {
        mTextView.setWidth(canvas.getWidth());
        mTextLayout.measure(canvas.getWidth(), canvas.getHeight());
        mTextLayout.layout(0,0, canvas.getWidth(), canvas.getHeight());
        mTextLayout.draw(canvas);
    }

    /**
     * Downscales the overlay into the given bitmap, then replays each stroke in test coordinates;
     * the one scratch path is overwritten by each transform.
     */
    public void drawTestArea(Bitmap bitmap) {
        Canvas tempCanvas = new Canvas(bitmap);
        if (mBitmapScaled != null) {
            tempCanvas.drawBitmap(mBitmapScaled, null, mRecTest, mPaintBitmap);
        } else {
            tempCanvas.drawBitmap(mBitmapSource, null, mRecTest, mPaintBitmap);
        }

        Path scaledPath = new Path();
        for (Path path : mPathList) {
            path.transform(mScaleMatrixTest, scaledPath);
            tempCanvas.drawPath(scaledPath, mPaintOverlayTest);
        }
    }

    /**
     * Touches are consumed but ignored while there is no render thread.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mThread == null) {
            return true;
        }

        synchronized (mThread.getSurfaceHolder()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mStartX = event.getX();
                    mStartY = event.getY();
                    mPath = new Path();
                    mPath.moveTo(mStartX, mStartY);
                    mPathList.add(mPath);
                    // Any touch hides the banner at once and enables reveal checks.
                    mShowInstruction = false;
                    mIsDirty = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(mScratchStart) {
                        mPath.lineTo(event.getX(), event.getY());
                        mIsDirty = true;
                        // Each move restarts the 300 ms stop timer.
                        triggerScratchingMode();
                    } else {
                        if (isScratch(mStartX, event.getX(), mStartY, event.getY())) {
                            mScratchStart = true;
                            // The first segment runs straight from the down point to the current
                            // position.
                            mPath.lineTo(event.getX(), event.getY());
                            mIsDirty = true;
                            triggerScratchingMode();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mScratchStart = false;
                    mIsDirty = true;
                    // Ends scratching right away instead of waiting for the timer.
                    quitScratchingMode();
                    performClick();
                    break;
            }
            return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Euclidean distance over 5 px; (100,100) to (103,104) is exactly 5 and does not count, while
     * (104,104) gives about 5.66 and does.
     */
    private boolean isScratch(float originX, float targetX, float originY, float targetY) {
        boolean isScratched = false;
        float distance = (float) Math.sqrt(
                Math.pow((originX - targetX), 2) +
                        Math.pow((originY - targetY), 2));

        if (distance > 5) {
            isScratched = true;
        } else {
            isScratched = false;
        }

        return isScratched;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }
    public void surfaceCreated(SurfaceHolder holder) {
        // Set so the new surface gets its first frame without waiting for a touch.
        mIsDirty = true;
        mThread = new ScratchViewThread(getHolder(), this);
        mThread.setName("ScratchViewThread");
        mThread.setRunning(true);
        mThread.start();
    }
    /**
     * The join repeats through interrupts, so the thread has stopped using the canvas before the
     * surface is destroyed.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // tell the thread to shut down and wait for it to finish
        mTimerInstructionHandler.removeCallbacks(mTimerInstructionRunnable);
        mThread.setRunning(false);
        boolean retry = true;
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        mThread = null;
    }

    // maintain state if we were scratching or not
    private void triggerScratchingMode() {
        // Removing the pending stop and posting it again means the stop fires only 300 ms after
        // the last move.
        mTimerScratchingHandler.removeCallbacks(mTimerScratchingRunnable);

        // change the state to scratching
        if(!mIsScratching) {
            mIsScratching = true;

            // fire callback
            mCallback.onScratchOffStart();
        }

        mTimerScratchingHandler.postDelayed(mTimerScratchingRunnable, 300);
    }

    /**
     * Also reached from the stop timer on the UI thread; the stop callback fires only if a start
     * was reported.
     */
    private void quitScratchingMode() {
        mTimerScratchingHandler.removeCallbacks(mTimerScratchingRunnable);

        if(mIsScratching) {
            mIsScratching = false;

            // fire callback
            mCallback.onScratchOffStop();
        }
    }

    /**
     * Inner class, so besides mView it reads the outer view's flags, callback and test bitmaps
     * directly.
     */
    class ScratchViewThread extends Thread {
        private final SurfaceHolder mSurfaceHolder;
        private final ScratchOffSurfaceView mView;
        /**
         * Loop condition, cleared by surfaceDestroyed.
         */
        private boolean mRun = false;

        ScratchViewThread(SurfaceHolder holder, ScratchOffSurfaceView v) {
            mSurfaceHolder = holder;
            mView = v;
        }

        void setRunning(boolean b) {
            mRun = b;
        }

        SurfaceHolder getSurfaceHolder() {
            return mSurfaceHolder;
        }

        /**
         * Redraws the view when dirty and periodically checks how much has been revealed.
         */
        @Override
        public void run() {
            // Counts loop passes; with at least 10 ms sleep per pass, a check happens about once a
            // second or less often.
            int sleepCount = 0;
            while (mRun) {
                synchronized (mSurfaceHolder) {
                    if (mView.mIsDirty) {
                        mView.mIsDirty = false;
                        Canvas c = null;
                        try {
                            c = mSurfaceHolder.lockCanvas();
                            if (c != null) {
                                mView.draw(c);
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "lockCanvas failed - " + e.getMessage());
                        } finally {
                            if (c != null) {
                                try {
                                    mSurfaceHolder.unlockCanvasAndPost(c);
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "unlockCanvasAndPost failed - " + e.getMessage());
                                }
                            }
                        }
                    }
                    if (sleepCount > 100) {
                        // Skipped while the banner shows or after a reveal, so no further checks
                        // run until resetView.
                        if (!mShowInstruction && !mIsRevealed) {
                            mView.drawTestArea(mBitmapTestCurrent);
                            mIsRevealed = checkRevealedPixels();
                            if (mIsRevealed) {
                                // Runs on this render thread, not the UI thread, while the holder
                                // lock is held.
                                mCallback.onScratchOffDone();
                            }
                        }
                        sleepCount = 0;
                    }
                }
                // The sleep happens outside the lock, which gives touch handling and resetView a
                // chance to take it.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "ScratchViewThread sleep failed - " + e.getMessage());
                }
                sleepCount++;
            }
        }

        /**
         * Samples 100 random points and counts those where the current test render differs from
         * the reference; at least 86 differing samples means revealed. Because the points are
         * random, a nearly scratched view can pass on one check and fail on another.
         */
        private boolean checkRevealedPixels() {
            int n = 0;
            for (int i=0; i<100; i++) {
                int x = (int)(Math.random()*mBitmapTestReference.getWidth());
                int y = (int)(Math.random()*mBitmapTestReference.getHeight());
                if (mBitmapTestReference.getPixel(x,y) != mBitmapTestCurrent.getPixel(x,y)) {
                    n++;
                }
            }
            Log.d(LOG_TAG, String.format("Revealed: %d", n));
            if (n > PERCENT_REVEALED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Start follows the first move past the threshold, stop follows lift or a 300 ms pause, and
     * done comes once from the render thread.
     */
    public interface Callback {
        void onScratchOffStart();
        void onScratchOffStop();
        void onScratchOffDone();
    }
}
