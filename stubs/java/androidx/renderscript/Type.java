// Stands in for androidx.renderscript.Type: the width and height of an Allocation.
package androidx.renderscript;

public class Type
{
    final int m_x;
    final int m_y;

    Type(int x, int y)
    {
        m_x = x;
        m_y = y;
    }
}
