package com.zenmedor.tvguide.common;

import app.tv.AppUtils;
import com.zenmedor.tvguide.R;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class ExpandableTextView extends TextView {
    private static final String TAG = AppUtils.buildTag(ExpandableTextView.class);

    private TimeInterpolator expandInterpolator;
    private TimeInterpolator collapseInterpolator;
    private ExpandableTextView.OnExpandListener onExpandListener;

    private long animationDuration;
    private boolean expanded;
    private int collapsedHeight;
    private final int maxLinesCollapsed;
    private boolean animating;

    public interface OnExpandListener {
        void onCollapseStart(ExpandableTextView expandableTextView);
        void onExpandStart(ExpandableTextView expandableTextView);
    }

    /**
     * animationDuration comes from attribute index 0, with 750 ms as the default.
     */
    public ExpandableTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView, defStyleAttr, 0);
        animationDuration = a.getInt(R.styleable.ExpandableTextView_animationDuration, 750);
        a.recycle();

        // The collapsed line limit; -1 when the height is limited in pixels instead, which makes
        // expand and collapse refuse.
        maxLinesCollapsed = this.getMaxLines();

        this.expandInterpolator = new AccelerateDecelerateInterpolator();
        this.collapseInterpolator = new AccelerateDecelerateInterpolator();
    }

    /**
     * The animated value is written into the layout params as a fixed pixel height. After a run
     * the view keeps that height instead of wrap_content.
     */
    private void applyExpandHeight(ValueAnimator valueAnimator) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = (int) valueAnimator.getAnimatedValue();
        this.setLayoutParams(layoutParams);
    }

    private void applyCollapseHeight(ValueAnimator valueAnimator) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = (int) valueAnimator.getAnimatedValue();
        this.setLayoutParams(layoutParams);
    }

    /**
     * Collapse this {@link TextView}. Does nothing if the {@link TextView} has already been collapsed.
     * <p>
     * Make sure the {@link TextView} has a bounded max lines property set.
     * </p>
     *
     * @see TextView#setMaxLines(int)
     * @see ExpandableTextView#expand()
     */
    public boolean collapse() {
        Log.e(TAG, "~~~~~~ collapse: expanded = " + expanded + " animating = " + animating + " maxLines = " + maxLinesCollapsed);
        // Refuses while an animation is running or when already collapsed. The false return tells
        // the caller nothing started.
        if (!expanded || animating || maxLinesCollapsed < 0) {
            return false;
        }

        animating = true;

        if (onExpandListener != null) {
            onExpandListener.onCollapseStart(this);
        }
        // Animates from the current height back down to the height recorded by the last expand.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(getMeasuredHeight(), collapsedHeight);
        valueAnimator.addUpdateListener(this::applyCollapseHeight);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The max-lines limit is only restored once the animation ends, so the text is not
                // clipped while the view is shrinking.
                setMaxLines(maxLinesCollapsed);
                expanded = false;
                animating = false;
            }
        });
        valueAnimator.setInterpolator(collapseInterpolator);
        valueAnimator.setDuration(animationDuration).start();
        return true;
    }

    /**
     * Expands this {@link TextView}. Does nothing if the {@link TextView} has already been expanded.
     * <p>
     * Make sure the {@link TextView} has a bounded max lines property set.
     * </p>
     *
     * @see TextView#setMaxLines(int)
     * @see ExpandableTextView#collapse()
     */
    public boolean expand() {
        Log.e(TAG, "~~~~~~ expand: expanded = " + expanded + " animating = " + animating + " max lines = " +maxLinesCollapsed);
        // The same guards as collapse: only runs from the collapsed state and when no animation is
        // running.
        if (expanded || animating || maxLinesCollapsed < 0) {
            return false;
        }

        animating = true;

        if (onExpandListener != null) {
            onExpandListener.onExpandStart(this);
        }
        // Measures twice at the current width with unbounded height. The first pass gives the
        // collapsed height and the second, after lifting the line limit, gives the full height.
        // The order matters because the collapsed height must be taken before setMaxLines changes
        // it.
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        collapsedHeight = getMeasuredHeight();
        setMaxLines(Integer.MAX_VALUE);
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(collapsedHeight, getMeasuredHeight());
        valueAnimator.addUpdateListener(this::applyExpandHeight);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expanded = true;
                animating = false;
            }
        });
        valueAnimator.setInterpolator(expandInterpolator);
        valueAnimator.setDuration(animationDuration).start();
        return true;
    }

    /**
     * @return True if {@link TextView} is expanded.
     */
    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Toggles animation state. If the {@link TextView} was expanded it will collapse and vice versa.
     */
    public boolean toggle() {
        if (expanded) {
            return this.collapse();
        } else {
            return this.expand();
        }
    }

    /**
     * Get the collapse interpolator.
     *
     * @return The interpolator used for collapsing.
     */
    public TimeInterpolator getCollapseInterpolator() {
        return this.collapseInterpolator;
    }

    /**
     * Get the expand interpolator.
     *
     * @return The interpolator used for expanding.
     */
    public TimeInterpolator getExpandInterpolator() {
        return this.expandInterpolator;
    }

    /**
     * @return The registered {@link ExpandableTextView.OnExpandListener}.
     */
    public ExpandableTextView.OnExpandListener getOnExpandListener() {
        return this.onExpandListener;
    }


    /**
     * Convenience method to set animation duration.
     *
     * @param duration Duration of the animation in milliseconds.
     */
    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    /**
     * Sets the interpolator used when animating {@link TextView#getHeight()} when it is collapsing.
     *
     * @param interpolator Interpolator used for animation on collapse.
     */
    public void setCollapseInterpolator(final TimeInterpolator interpolator) {
        this.collapseInterpolator = interpolator;
    }

    /**
     * Sets the interpolator used when animating {@link TextView#getHeight()} when it is expanding.
     *
     * @param interpolator Interpolator used for animation on expand.
     */
    public void setExpandInterpolator(final TimeInterpolator interpolator) {
        this.expandInterpolator = interpolator;
    }

    /**
     * Sets the given interpolator for both expanding and collapsing.
     *
     * @param interpolator Interpolator used for animation on expand and collapse.
     */
    public void setInterpolator(final TimeInterpolator interpolator) {
        this.expandInterpolator = interpolator;
        this.collapseInterpolator = interpolator;
    }

    /**
     * Set an {@link ExpandableTextView.OnExpandListener} to listen for expand/collapse events
     *
     * @param onExpandListener {@link ExpandableTextView.OnExpandListener}
     * @see ExpandableTextView.OnExpandListener
     */
    public void setOnExpandListener(final ExpandableTextView.OnExpandListener onExpandListener) {
        this.onExpandListener = onExpandListener;
    }

}
