/*
 * Holds one integer option and renders it as an `<options>` element with a single `<package>`
 * child. That child always carries a constant `cover` value plus the stored value as `cover1`.
 */
package ch.elletia.ajoy.xmpp.extension;

public class OptionsExtension
{
    /**
     * Always written as the `cover` attribute; `setPackageCover` has no effect on it.
     */
    static final private int nWRAPPING_DEFAULT_V0 = 3;

    private int     packageCover;

    public OptionsExtension()
    {
        this.packageCover   = 0;
    }

    public OptionsExtension(OptionsExtension other)
    {
        this.packageCover   = other.getPackageCover();
    }

    public int getPackageCover()
    {
        return packageCover;
    }

    public void setPackageCover(int packageCover)
    {
        this.packageCover = packageCover;
    }

    /**
     * For example, a `packageCover` of 5 gives `<options><package cover="3"
     * cover1="5"/></options>`.
     */
    public String toXML()
    {
        //<options>
        //  <package cover="3" cover1="?"/>
        //</options>

        return "<options><package cover=\"" +
                String.valueOf(nWRAPPING_DEFAULT_V0) +
                "\" cover1=\"" +
                String.valueOf(this.getPackageCover()) +
                "\"/></options>";
    }
}
