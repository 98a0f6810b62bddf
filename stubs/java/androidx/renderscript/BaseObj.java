// Stands in for androidx.renderscript.BaseObj: the stand-ins hold their data in Java, so destroy frees nothing.
package androidx.renderscript;

public class BaseObj
{
    public void destroy()
    {
    }
}
