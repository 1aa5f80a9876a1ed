/*
 * A LinearLayout that fades itself out and then goes GONE when hidden, and reappears at once when
 * shown. The constructor reads the fade length from the view's attributes. It loads the fade
 * animation once, applies that length to it and attaches a listener that sets GONE when the fade
 * ends. Visibility is saved in a SavedState parcel and restored through the same pair of state
 * callbacks.
 */
package com.valbeto.kicik.sureler;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);

        // The TypedArray must be recycled only after every attribute has been read from it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // If attrs leave duration unset the value stays 300, the same as the field default.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);

        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Setting the duration here overrides any duration given in the fade resource, so the
        // attribute value decides the fade length.
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; it ends GONE.
     */
    public void hide()
    {
        hidden = true;
        // The panel stays visible while the fade runs and only turns GONE when the listener's
        // onAnimationEnd fires.
        startAnimation(fadeAnimation);
    }

    public void show()
    {
        hidden = false;
        // The fade is cleared before VISIBLE is set, so the panel ends up visible even if stopping
        // the fade sets GONE.
        clearAnimation();
        setVisibility(VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state)
    {
        // The cast expects the state produced by onSaveInstanceState; any other Parcelable would
        // throw ClassCastException.
        final SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setVisibility(ss.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationStart(final Animation animation) {}

        @Override
        public final void onAnimationRepeat(final Animation animation) {}

        @Override
        public final void onAnimationEnd(final Animation animation)
        {
            // This runs at the end of every run of the fade animation, which turns the panel GONE.
            setVisibility(GONE);
        }
    };

    static class SavedState extends BaseSavedState
    {
        int visibility;

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        SavedState(final Parcelable superState)
        {
            super(superState);
        }

        private SavedState(final Parcel in)
        {
            super(in);
            // This reads the fields in the same order writeToParcel writes them: the super state
            // first, then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags)
        {
            super.writeToParcel(dest, flags);
            dest.writeInt(visibility);
        }
    }
}
