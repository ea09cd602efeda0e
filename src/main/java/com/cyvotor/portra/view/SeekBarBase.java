/*
 * Seek bar base class that scales integer progress linearly into a float range supplied by each
 * subclass through getMinFloatValue and getMaxFloatValue.
 */
package com.cyvotor.portra.view;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

public abstract class SeekBarBase extends AppCompatSeekBar
{
    abstract float getMinFloatValue();
    abstract float getMaxFloatValue();

    public SeekBarBase(Context context)
    {
        super(context);
        initialize(context);
    }

    public SeekBarBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public SeekBarBase(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Called from every constructor after super(), so an override runs before the subclass's own
     * field initializers.
     */
    protected void initialize(Context context)
    {
        // do nothing
    }

    public float getSeekScaleValue()
    {
        int progress = getProgress();
        float progressF = (float) progress / getMax();

        // Example: progress 50 of max 100 with range 0.0 to 0.7 gives 0.5 * 0.7 + 0.0 = 0.35.
        float result = (progressF * (getMaxFloatValue() - getMinFloatValue())) + getMinFloatValue();
        return result;
    }
}
