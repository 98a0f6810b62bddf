/*
 * Draws a horizontal level meter of equal segments that light from left to right according to the
 * level passed to setLevel, which requests a redraw.
 */
package ch.elletia.ajoy.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public final class BarLevelView extends View
{
    /**
     * One colour per segment; the array length sets the segment count.
     */
    private final int[] segmentColors = new int[]{0xff808044, 0xffb0b044, 0xffd8d844, 0xffe0e044, 0xffe8e844, 0xfff0f044, 0xfff8f844, 0xffffff44, 0xffffaa44, 0xffff6644};

    private double m_level;

    private final int segmentOffColor = 0xff555555;

    // Constructors
    public BarLevelView(Context context)
    {
        super(context);
        init();
    }

    public BarLevelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    // Overrides
    @Override
    protected void onDraw(Canvas canvas)
    {
        drawBar(canvas);
    }

    // Properties
    public void setLevel(double level)
    {
        m_level = level;
        invalidate();
    }

    // Implementation
    private void init()
    {
        m_level = 0.0;
    }

    private void drawBar(Canvas canvas)
    {
        final int segmentSpace = 5;

        // Adding one gap to the width lets the last gap fall outside the view: a width of 545
        // gives floor(550 / 10) = 55, so each bar is 50 px wide.
        final double segmentSize = Math.floor(((float) (getWidth() + segmentSpace)) / segmentColors.length);
        final int entrySize = ((int)segmentSize) - segmentSpace;

        // Painting properties
        int x0 = 0;
        int y0 = 0;

        int height = getHeight();

        // A single drawable is reused, recoloured and moved for each segment.
        ShapeDrawable rectangle = new ShapeDrawable(new RectShape());

        for (int k = 0; k < segmentColors.length; k++)
        {
            // Segment k lights when level times the count exceeds k + 0.5, so a level of 0.25
            // gives 2.5 and lights segments 0 and 1 but not 2; a level of 1 or more lights every
            // segment.
            if (m_level * segmentColors.length > (k + 0.5))
            {
                rectangle.getPaint().setColor(segmentColors[k]);
            }
            else
            {
                rectangle.getPaint().setColor(segmentOffColor);
            }

            rectangle.setBounds(x0, y0, x0 + entrySize, y0 + height);
            rectangle.draw(canvas);

            x0 += entrySize + segmentSpace;
        }
    }
}
