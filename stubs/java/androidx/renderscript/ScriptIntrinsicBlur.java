// Stands in for androidx.renderscript.ScriptIntrinsicBlur: a Gaussian blur of the given radius, done in Java.
package androidx.renderscript;

public class ScriptIntrinsicBlur extends BaseObj
{
    private float m_radius = 5.0f;
    private Allocation m_input = null;

    private ScriptIntrinsicBlur()
    {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e)
    {
        // Both arguments are ignored here; RenderScript's create throws for an element that is
        // neither U8 nor U8_4, while this stub accepts any.
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius)
    {
        // Any radius is kept here, while RenderScript's setRadius throws unless 0 < radius <= 25.
        m_radius = radius;
    }

    public void setInput(Allocation ain)
    {
        m_input = ain;
    }

    /**
     * Blurs the input into aout, first along the rows, then along the columns; pixels beyond the
     * edges repeat the edge pixel. Sigma and kernel width follow the radius as in RenderScript.
     */
    public void forEach(Allocation aout)
    {
        final int width = m_input.m_type.m_x;
        final int height = m_input.m_type.m_y;
        final int kernelRadius = (int) Math.ceil(m_radius);
        final float sigma = 0.4f * m_radius + 0.6f;

        final float[] weights = new float[2 * kernelRadius + 1];
        float sum = 0.0f;
        for (int i = -kernelRadius; i <= kernelRadius; i++)
        {
            weights[i + kernelRadius] = (float) Math.exp(-(i * i) / (2.0f * sigma * sigma));
            sum += weights[i + kernelRadius];
        }
        for (int i = 0; i < weights.length; i++)
        {
            weights[i] /= sum;
        }

        final int[] rows = new int[width * height];
        blur(m_input.m_pixels, rows, width, height, weights, kernelRadius, 1, width);
        blur(rows, aout.m_pixels, height, width, weights, kernelRadius, width, 1);
    }

    /**
     * One pass over lines of the given length: step goes along a line, lineStep to the next line.
     */
    private static void blur(int[] src, int[] dst, int length, int lines, float[] weights, int kernelRadius,
                             int step, int lineStep)
    {
        for (int line = 0; line < lines; line++)
        {
            final int start = line * lineStep;
            for (int pos = 0; pos < length; pos++)
            {
                float a = 0.0f;
                float r = 0.0f;
                float g = 0.0f;
                float b = 0.0f;
                for (int k = -kernelRadius; k <= kernelRadius; k++)
                {
                    final int p = Math.min(Math.max(pos + k, 0), length - 1);
                    final int color = src[start + p * step];
                    final float w = weights[k + kernelRadius];
                    a += w * (color >>> 24);
                    r += w * ((color >> 16) & 0xFF);
                    g += w * ((color >> 8) & 0xFF);
                    b += w * (color & 0xFF);
                }
                dst[start + pos * step] = (Math.round(a) << 24) | (Math.round(r) << 16) | (Math.round(g) << 8)
                        | Math.round(b);
            }
        }
    }
}
