/*
 * Shows a bitmap with a centred white text label over it, both filling a relative layout. Only the
 * bitmap-and-text constructor builds these children; the other constructors just run init.
 */
package ch.elletia.ajoy.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PuzzleItemView extends RelativeLayout {
	private ImageView m_imageView;
	private TextView m_textView;
	private Bitmap m_bitmap;

	public PuzzleItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public PuzzleItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PuzzleItemView (Context context) {
		super (context);
		init();
	}

	public PuzzleItemView (Context context, Bitmap bitmap, String text) {
		super (context);
		init();
		m_bitmap = bitmap;
		m_imageView = new ImageView(context);
		m_imageView.setImageBitmap(bitmap);
        // One params object serves both children, so each fills the layout and the text sits
        // centred over the image.
        LayoutParams params = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        m_imageView.setLayoutParams(params);
        addView (m_imageView);
		// add text
        m_textView = new TextView(getContext());
        m_textView.setText (text);
        m_textView.setTextSize (18);
        m_textView.setTextColor(Color.WHITE);
        m_textView.setShadowLayer(3, 3, 3, Color.BLACK);
        m_textView.setGravity (Gravity.CENTER);
        // INVISIBLE rather than GONE keeps the label measured and placed while it is hidden.
        m_textView.setVisibility (View.INVISIBLE);
		m_textView.setLayoutParams(params);
        addView(m_textView);
	}
	
	/**
	 * Show the button text (label), or hide it.
	 * @param show
	 */
	public void enableLabel(boolean show) {
		// Needs the m_textView built by the bitmap constructor; the other constructors leave it
		// null.
		m_textView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * @return the bitmap (image) belonging to this view.
	 */
	public Bitmap getBitmap() {
		return m_bitmap;
	}

	/**
	 * Runs first in every constructor; the bitmap constructor then replaces both nulls with real
	 * views.
	 */
	private void init() {
		m_imageView = null;
		m_textView = null;
	}

    @Override
    public boolean performClick() {
    	return super.performClick();
    }
}
