/*
 * Draws a drawable over the window insets it receives from fitSystemWindows, painting strips along
 * the edges on top of its children. The drawable comes from a layout attribute at construction,
 * and drawing stays off until insets arrive and a drawable exists.
 */
package com.melrolio.HCSBBibleFreeApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;

    /**
     * Copy of the last insets; it stays null until fitSystemWindows runs, and draw paints nothing
     * while it is null.
     */
    private Rect insets;
    /**
     * Reused for every strip, so no Rect is allocated during draw.
     */
    private Rect bounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = 
        		context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if ( array == null ) {
        	return;
        }
        
        // Index 0 is the first attribute of the ScrimInsetsFrameLayout styleable; the array is
        // recycled only after reading, because it cannot be used once recycled.
        scrimDrawable = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and turns it back on when a
        // drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim sits over them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ( insets != null && scrimDrawable != null ) {
            // The top and bottom strips span the full width, and the side strips run only between
            // them, so no area is painted twice. For example, a 1080 by 1920 view with insets top
            // 63, bottom 126 and left and right 0 gets a top strip from y 0 to 63, a bottom strip
            // from 1794 to 1920, and empty side strips.
            int saveCount = canvas.save();
            // Offsets by the scroll position, so the strips stay on the window edges instead of
            // moving with scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Returns true to consume the insets, so they are not applied again further down the
        // hierarchy, and requests a redraw on the next animation frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if ( scrimDrawable != null ) {
        	// The callback is set while the view is attached, so a changing drawable can
        	// invalidate this view, and it is cleared on detach so the drawable no longer refers
        	// to the view.
        	scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if ( scrimDrawable != null ) {
        	scrimDrawable.setCallback(null);
        }
    }
    
    public interface InsetsCallback {}

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
