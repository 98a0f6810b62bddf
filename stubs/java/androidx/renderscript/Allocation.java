// Stands in for androidx.renderscript.Allocation: the ARGB pixels of a bitmap, held in Java.
package androidx.renderscript;

import android.graphics.Bitmap;

public class Allocation extends BaseObj
{
    final Type m_type;
    final int[] m_pixels;

    private Allocation(Type type)
    {
        m_type = type;
        m_pixels = new int[type.m_x * type.m_y];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap)
    {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.getPixels(allocation.m_pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type)
    {
        return new Allocation(type);
    }

    public Type getType()
    {
        return m_type;
    }

    public void copyTo(Bitmap bitmap)
    {
        // This stub has no size check, while RenderScript's copyTo throws when the bitmap's size
        // differs from the Allocation's.
        bitmap.setPixels(m_pixels, 0, m_type.m_x, 0, 0, m_type.m_x, m_type.m_y);
    }
}
