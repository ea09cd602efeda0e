/*
 * Specialises SeekBarBase with a unit range. The three constructors forward unchanged to the base
 * class, and the two overrides supply the constant float bounds that the base class asks for.
 */
package com.cyvotor.portra.view;

import android.content.Context;
import android.util.AttributeSet;

public class ScaleSeekBar extends SeekBarBase
{
    /**
     * The seek bar maps its progress onto 0.0 to 1.0, e.g. full progress yields 1.0.
     */
    private static final float MIN_VALUE = 0.0f;

    private static final float MAX_VALUE = 1.0f;

    public ScaleSeekBar(Context context)
    {
        super(context);
    }

    public ScaleSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScaleSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    float getMinFloatValue()
    {
        return MIN_VALUE;
    }

    @Override
    float getMaxFloatValue()
    {
        return MAX_VALUE;
    }
}
