package com.soltavik.games.libraries.ui.element;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.soltavik.games.R;

/**
 * Implement the shimmer animation for an image view
 */
public class ShimmerLayout extends FrameLayout {

    private Bitmap sourceMaskBitmap;
    private Bitmap destinationBitmap;
    private Canvas canvasForRendering;
    private Paint maskPaint;
    private int maskOffsetX;
    private ValueAnimator maskAnimator;
    private Rect maskRect;
    private Bitmap localAvailableBitmap;
    private Bitmap localMaskBitmap;

    // Our stylable attributes
    private boolean autoStart; // Indicates whether to start the shimmer animation automatically or not.
    private int shimmerAnimationDuration; // Indicates the duration that the shimmering completes one pass. The larger the value is, the slower the shimmering animation is.
    // Indicates the angle of shimmering effect of sweeping. Its value must be ranged from 0 to 30.
    // If the specified value is out of this range, an exception is thrown.
    private int shimmerAngle;

    // Shimmering animation state
    private boolean isAnimationStarted;
    private boolean isAnimationRequested;
    private int repeatCount;
    private int shimmerColor;

    private static final int MIN_ANGLE_VALUE = 0;
    private static final int MAX_ANGLE_VALUE = 30;

    private static final int DEFAULT_ANGLE = 20;
    private static final int DEFAULT_ANIMATION_DURATION = 1500; // 1500 milliseconds.
    private static final int DEFAULT_REPEAT_COUNT = 5;

    // -------------------- Callbacks --------------------\\

    public ShimmerLayout(Context context) {
        this(context, null);
    }

    public ShimmerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Keeps the view from skipping its draw pass, so the shimmer overlay in dispatchDraw gets
        // drawn.
        setWillNotDraw(false);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setFilterBitmap(true);
        // SRC_IN keeps the mask only where the view content already has pixels, so the shimmer
        // follows the image's opaque shape.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Attributes are read by index, so 0–4 must match the ShimmerLayout styleable order:
        // angle, duration, autoStart, color, repeat count.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ShimmerLayout, 0, 0);
        try {
            shimmerAngle = a.getInteger(0, DEFAULT_ANGLE);
            shimmerAnimationDuration = a.getInteger(1, DEFAULT_ANIMATION_DURATION);
            shimmerColor = a.getColor(3, getColor(android.R.color.white));
            autoStart = a.getBoolean(2, false);
            repeatCount = a.getInt(4, DEFAULT_REPEAT_COUNT);
        } finally {
            a.recycle();
        }

        // Validate and apply the angle read from the attributes
        setShimmerAngle(shimmerAngle);

        // Starts here only if the view is visible at construction; otherwise
        // setVisibility(VISIBLE) starts it later when autoStart is set.
        if (autoStart && getVisibility() == VISIBLE)
            startShimmerAnimation();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animator and recycles both bitmaps before detaching.
        resetShimmering();
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Bitmap creation throws for a zero width or height, so an unmeasured view draws normally.
        if (!isAnimationStarted || getWidth() <= 0 || getHeight() <= 0)
            super.dispatchDraw(canvas);
        else
            dispatchDrawUsingBitmap(canvas);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any non-VISIBLE state stops the shimmer and frees its bitmaps. Becoming visible again
        // restarts it only when autoStart is set.
        if (visibility == VISIBLE) {
            if (autoStart)
                startShimmerAnimation();
        } else
            stopShimmerAnimation();
    }

    // -------------------- Public Functions --------------------\\

    // Start the shimmer animation
    public void startShimmerAnimation() {
        if (isAnimationStarted)
            return;

        // Not laid out yet, so start after the first layout unless a stop came first. The listener
        // removes itself, and if several were queued, the isAnimationStarted guard turns the extra
        // calls into no-ops.
        if (getWidth() == 0) {
            isAnimationRequested = true;
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    removeGlobalLayoutListener(this);
                    if (isAnimationRequested)
                        startShimmerAnimation();
                }
            });
            return;
        }

        Animator animator = getShimmerAnimation();
        animator.start();
        isAnimationStarted = true;
    }

    // Stop the shimmer animation, if we have one currently running
    public void stopShimmerAnimation() {
        resetShimmering();
    }

    public void setShimmerColor(int shimmerColor) {
        this.shimmerColor = shimmerColor;
        resetIfStarted();
    }

    public void setShimmerAnimationDuration(int shimmerAnimationDuration) {
        this.shimmerAnimationDuration = shimmerAnimationDuration;
        resetIfStarted();
    }

    public void setShimmerAngle(int shimmerAngle) {
        // The range is inclusive, 0–30. This check also rejects an out-of-range XML angle during
        // construction.
        if (shimmerAngle < MIN_ANGLE_VALUE || MAX_ANGLE_VALUE < shimmerAngle)
            throw new IllegalArgumentException(String.format("shimmerAngle value must be between %d and %d", MIN_ANGLE_VALUE, MAX_ANGLE_VALUE));

        this.shimmerAngle = shimmerAngle;
        resetIfStarted();
    }

    // -------------------- Private Functions --------------------\\

    // Checks if the animator has started. if it was, we re-run the animation
    private void resetIfStarted() {
        // Restarting rebuilds the animator and the mask bitmap, so a new color, duration or angle
        // takes effect.
        if (isAnimationStarted) {
            resetShimmering();
            startShimmerAnimation();
        }
    }

    // If we need to get a bitmap, we draw it as so
    private void dispatchDrawUsingBitmap(Canvas canvas) {
        // Draw default contents on a bitmap
        super.dispatchDraw(canvas);

        // Reused across frames until resetShimmering frees it.
        localAvailableBitmap = getDestinationBitmap();
        if (localAvailableBitmap == null)
            return;

        // This canvas wraps destinationBitmap, so it has to be dropped whenever that bitmap is
        // recycled, as releaseBitMaps does.
        if (canvasForRendering == null) {
            // Create a temporal canvas object, for create a mask bitmap on destinationBitmap.
            canvasForRendering = new Canvas(localAvailableBitmap);
        }

        // Draw a mask on destinationBitmap.
        drawMask(canvasForRendering);

        // Draw a destinationBitmap on original canvas.
        canvas.save();
        // Only the current strip of the bitmap is copied over the normal drawing.
        canvas.clipRect(maskOffsetX, 0, maskOffsetX + maskRect.width(), getHeight());
        canvas.drawBitmap(localAvailableBitmap, 0, 0, null);
        canvas.restore();

        // Remove bitmap from heap as soon as possible.
        localAvailableBitmap = null;
    }

    // Draws a mask with the chosen shimmerColor in ARGB values
    private void drawMask(Canvas canvas) {
        localMaskBitmap = getSourceMaskBitmap();
        if (localMaskBitmap == null)
            return;

        canvas.save();
        canvas.clipRect(maskOffsetX, 0, maskOffsetX + localMaskBitmap.getWidth(), getHeight());

        // Draws the mask on the left side of the view. This offset will be updated by an animator.
        super.dispatchDraw(canvas);
        // The content drawn just before is the destination SRC_IN needs; without it the mask would
        // leave nothing visible.
        canvas.drawBitmap(localMaskBitmap, maskOffsetX, 0, maskPaint);

        canvas.restore();

        // Remove bitmap from heap as soon as possible.
        localMaskBitmap = null;
    }

    // Stopping the current shimmer animation
    private void resetShimmering() {
        if (maskAnimator != null) {
            // end() jumps to the final value and fires one last update before the listeners are
            // removed.
            maskAnimator.end();
            maskAnimator.removeAllUpdateListeners();
        }

        maskAnimator = null;
        isAnimationStarted = false;
        isAnimationRequested = false;
        releaseBitMaps();
    }

    private void releaseBitMaps() {
        if (sourceMaskBitmap != null) {
            sourceMaskBitmap.recycle();
            sourceMaskBitmap = null;
        }

        if (destinationBitmap != null) {
            destinationBitmap.recycle();
            destinationBitmap = null;
        }

        // Dropped too, since it wraps the recycled destinationBitmap.
        canvasForRendering = null;
    }

    // -------------------- Shimmer Functions --------------------\\

    private Bitmap getDestinationBitmap() {
        if (destinationBitmap == null)
            destinationBitmap = createBitmap(getWidth(), getHeight());

        return destinationBitmap;
    }

    // Create the main bitmap mask, returns the object when we are done initiating
    private Bitmap getSourceMaskBitmap() {
        // We can reuse the source mask bitmap when the sill same
        if (sourceMaskBitmap != null)
            return sourceMaskBitmap;

        int maskWidth = maskRect.width();
        int maskHeight = getHeight();
        // Same RGB at alpha 0, so the edges fade in the shimmer hue rather than toward black. The
        // gradient is transparent up to 25%, full color from 47% to 53%, and transparent from 75%;
        // CLAMP keeps everything outside transparent.
        int transparentShimmerColor = reduceColorAlphaValueToZero(shimmerColor);

        // We make sure to create gradients as we want them
        LinearGradient gradient = new LinearGradient(-maskRect.left,
                0,
                maskRect.left + maskWidth,
                0,
                new int[]{transparentShimmerColor, shimmerColor, shimmerColor, transparentShimmerColor},
                new float[]{0.25F, 0.47F, 0.53F, 0.75F},
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(gradient);

        // Draw a mask for shimmer animation.
        sourceMaskBitmap = createBitmap(maskWidth, maskHeight);
        Canvas canvas = new Canvas(sourceMaskBitmap);
        // Rotating around the mask centre tilts the band by shimmerAngle degrees.
        canvas.rotate(shimmerAngle, maskWidth / 2, maskHeight / 2);
        canvas.drawRect(-maskRect.left, maskRect.top, maskWidth + maskRect.left, maskRect.bottom, paint);

        return sourceMaskBitmap;
    }

    private Animator getShimmerAnimation() {
        if (maskAnimator != null)
            return maskAnimator;

        // Computed once from the size at the first start and kept afterwards; resetShimmering does
        // not clear it.
        if (maskRect == null)
            maskRect = calculateMaskRect();

        // The offset sweeps from -width to +width. Example for width 400: value 0 → -400, 0.5 → 0,
        // 1 → 400.
        final int animationFromX = -getWidth();
        final int animationFullLength = getWidth() - animationFromX;
        final int localMaskRectWidth = maskRect.width();

        maskAnimator = ValueAnimator.ofFloat(0, 1);
        maskAnimator.setDuration(shimmerAnimationDuration);
        // A repeat count of 5 means 6 passes in all.
        maskAnimator.setRepeatCount(repeatCount);

        final float[] animatedValueHolder = new float[1];
        maskAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Update only when the mask visible.
                animatedValueHolder[0] = (float) valueAnimator.getAnimatedValue();
                maskOffsetX = (int) (animationFromX + animationFullLength * animatedValueHolder[0]);
                // Redraw only once the strip's right edge has reached the view.
                if (maskOffsetX + localMaskRectWidth >= 0)
                    invalidate();
            }
        });

        return maskAnimator;
    }

    // -------------------- Helpers Functions --------------------\\

    private Bitmap createBitmap(int w, int h) {
        try {
            // ARGB_8888 uses 4 bytes per pixel. On OOM this retries once after a GC hint, and a
            // second OOM propagates.
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) // If there is no enough memory, clear cache & re-create the bitmap once again
        {
            System.gc();
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
    }

    // SDK Version
    private int getColor(int id) {
        // Context.getColor exists from API 23; older versions use the Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return getContext().getColor(id);
        else
            return getResources().getColor(id);
    }

    // SDK version
    private void removeGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        // removeOnGlobalLayoutListener exists from API 16; older versions only have the old name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        else
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }

    // Removal of the actual alpha value of our API colors
    private int reduceColorAlphaValueToZero(int color) {
        return Color.argb(0, Color.red(color), Color.green(color), Color.blue(color));
    }

    // If we have an angle for our image, that means we require a different drawing style that we need to address
    private Rect calculateMaskRect() {
        // Works on half the view width. Example at angle 0 for a 400x200 view: Rect(50, 0, 150,
        // 200).
        int width = getWidth() / 2;
        if (shimmerAngle == 0)
            return new Rect((int) (width * 0.25), 0, (int) (width * 0.75), getHeight());

        double heightRatio = 0.5;
        double widthRatio = 0.75;
        int shimmerLineHeight = (int) (getHeight() * heightRatio);
        int shimmerLineWidth = (int) (width * widthRatio);

        Point topLinePoint = new Point(shimmerLineWidth, 0);
        Point bottomLinePoint = new Point(shimmerLineWidth, shimmerLineHeight);

        // Matrix rotation, with positive angles clockwise on screen; coordinates are truncated to
        // int.
        topLinePoint = rotatePoint(topLinePoint, shimmerAngle, width / 2, getHeight() / 2);
        bottomLinePoint = rotatePoint(bottomLinePoint, shimmerAngle, width / 2, getHeight() / 2);

        Point topIntersection = getTopIntersection(topLinePoint, bottomLinePoint);
        int distanceFromTopIntersectionToMarginInBottomLine = distanceBetween(bottomLinePoint, topIntersection);
        // Example for a 400x200 view at 20°: the points map to (181,23) and (146,117), and the
        // line meets y=0 at x 189, giving Rect(11, -25, 189, 225). The top can be negative.
        int top = getHeight() / 2 - distanceFromTopIntersectionToMarginInBottomLine;

        int left = width - topIntersection.x;
        return new Rect(left, top, width - left, getHeight() - top);
    }

    // -------------------- Point Intersections --------------------\\

    private Point getTopIntersection(Point topLinePoint, Point bottomLinePoint) {
        // y is negated to put the line in y-up form y = a*x + b; the result is where that line
        // crosses y = 0.
        int m = topLinePoint.x;
        int k = -topLinePoint.y;
        double a = (-bottomLinePoint.y - k) / (double) (bottomLinePoint.x - m);
        double b = k - a * m;

        double x0 = 0 - b;
        x0 = x0 / a;

        return new Point((int) x0, 0);
    }

    private Point rotatePoint(Point point, float angle, float cx, float cy) {
        float[] pts = { point.x, point.y };

        Matrix mat = new Matrix();
        mat.setRotate(angle, cx, cy);
        mat.mapPoints(pts);

        return new Point((int) pts[0], (int) pts[1]);
    }

    private int distanceBetween(Point p1, Point p2) {
        // Rounded up to a whole pixel.
        return (int) Math.ceil(Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2)));
    }

}
