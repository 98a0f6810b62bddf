/*
 * Lets a list view grow to the full height of all its items instead of scrolling inside itself, by
 * changing how onMeasure measures it.
 */
package ch.elletia.ajoy.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NonScrollListView extends ListView{

	public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView (Context context) {
        super (context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // measure with (practically) unlimited height so that all items are laid out
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // The size is shifted right by two because MeasureSpec keeps the mode in the top two bits;
        // with AT_MOST, the list reports the summed height of its items.
        super.onMeasure(widthMeasureSpec, expandSpec);
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        // Writing that height into the layout params makes the parent give the list its full
        // height.
        params.height = getMeasuredHeight();
    }
}
