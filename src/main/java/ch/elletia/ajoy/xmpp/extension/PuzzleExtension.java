/*
 * Holds a puzzle payload: a length, a grid value, an int ordering and an optional image reference.
 * `toXML` writes the length as an attribute, then `<image_ref>` if a reference is set, then
 * `<grid>` always, then `<order>` as a comma list if the array is non-null. The copy constructor
 * clones the array, but `setOrder` and `getOrder` share the caller's array.
 */
package ch.elletia.ajoy.xmpp.extension;

import org.jivesoftware.smack.util.StringUtils;

public class PuzzleExtension
{
    private long    length;
    private int     grid;
    /**
     * A null order writes no `<order>` element, while an empty array writes `<order></order>`.
     */
    private int[]   order;
    private String  reference;

    public PuzzleExtension()
    {
        this.length     = 0;
        this.grid       = 0;
        this.order      = null;
        this.reference  = null;
    }

    public PuzzleExtension(PuzzleExtension other)
    {
        this.length     = other.getLength();
        this.grid       = other.getGrid();
        // Cloning the array keeps the copy independent of later changes to the source's order.
        this.order      = (other.getOrder() != null) ? other.getOrder().clone() : null;
        this.reference  = other.getReference();
    }

    public long getLength()
    {
        return length;
    }

    public void setLength(long length)
    {
        this.length = length;
    }

    public int getGrid()
    {
        return grid;
    }

    public void setGrid(int grid)
    {
        this.grid = grid;
    }

    public int[] getOrder()
    {
        return order;
    }

    public void setOrder(int[] order)
    {
        this.order = order;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    @SuppressWarnings("StringConcatenationInLoop")
    public String toXML()
    {
        //<puzzle length="123">
        //  <image_ref/>
        //  <grid>3</grid>
        //  <order>4,2,3,-1,..</order>
        //</puzzle>

        StringBuilder xml = new StringBuilder();

        xml.append("<puzzle length=\"").append(this.length).append("\">");

        if (null != this.reference) {
            xml.append("<image_ref>").append(StringUtils.escapeForXml(this.reference)).append("</image_ref>");
        }

        xml.append("<grid>").append(this.grid).append("</grid>");

        if (null != this.order) {
            // Each value gets a trailing comma, and the last comma is cut off afterwards. For
            // example, {4,2,-1} builds "4,2,-1," and ends as "4,2,-1". An empty array leaves "",
            // so the trim is skipped.
            String orderList = "";
            for (int i : this.order) {
                orderList += String.valueOf(i) + ",";
            }
            if (orderList.length() > 0) {
                orderList = orderList.substring(0,orderList.length() - 1);
            }

            xml.append("<order>").append(orderList).append("</order>");
        }

        xml.append("</puzzle>");

        return xml.toString();
    }
}
