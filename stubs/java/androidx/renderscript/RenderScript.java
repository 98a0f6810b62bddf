// Stands in for androidx.renderscript.RenderScript: a plain context for the Java blur of ScriptIntrinsicBlur.
package androidx.renderscript;

import android.content.Context;

public class RenderScript
{
    private RenderScript()
    {
    }

    public static RenderScript create(Context context)
    {
        // The context is ignored and nothing is started, unlike RenderScript's create.
        return new RenderScript();
    }

    /** Nothing is held outside Java to free. */
    public void destroy()
    {
    }
}
