/*
 * Seek bar whose progress maps linearly onto 0.0 to 0.7 via SeekBarBase, so full progress gives
 * 0.7 and half progress gives 0.35.
 */
package com.cyvotor.portra.view;

import android.content.Context;
import android.util.AttributeSet;

public class OpacitySeekBar extends SeekBarBase
{
    private static final float MIN_VALUE = 0.0f;

    private static final float MAX_VALUE = 0.7f;

    public OpacitySeekBar(Context context)
    {
        super(context);
    }

    public OpacitySeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OpacitySeekBar(Context context, AttributeSet attrs, int defStyleAttr)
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
