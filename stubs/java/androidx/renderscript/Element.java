// Stands in for androidx.renderscript.Element: only the 8-bit RGBA element the blur uses.
package androidx.renderscript;

public class Element
{
    private Element()
    {
    }

    public static Element U8_4(RenderScript rs)
    {
        return new Element();
    }
}
