/*
 * Splits a decoded image into a square grid of tiles inside a square RelativeLayout and lets the
 * user drag one tile onto another to swap them. m_arrItemIds is the puzzle state: the array index
 * is the grid cell, and the value is the view id of the tile shown there, with ids 1..n². Setters
 * rebuild ids or views and then call updateLayout, which makes onMeasure place every tile by
 * margins in array order. A touch runs select (faded ghost plus enlarged tile), move (drag and
 * target tracking) and release (array swap and a 100 ms animation). After a swap the listener
 * hears onPuzzleChanged, and also onPuzzleFinished when the order is sorted.
 */
package ch.elletia.ajoy.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import ch.elletia.ajoy.R;
import ch.elletia.ajoy.utilities.BitmapHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PuzzleView extends RelativeLayout implements View.OnTouchListener {


    /**
     * Called only at the end of a swap animation, never when a drop snaps back; onPuzzleFinished
     * follows onPuzzleChanged only when isSorted() is true at that moment.
     */
    public interface PuzzleViewListener {
        public void  onPuzzleChanged();
        public void  onPuzzleFinished();
    }


    /**
     * Bounds enforced by setGridCount; a grid count of g gives g*g tiles, so 4 to 36 tiles.
     */
    public static final int MIN_PUZZLE_GRID_COUNT = 2;
    public static final int MAX_PUZZLE_GRID_COUNT = 6;
    /**
     * Spacing and border are pixel gaps used by positionItemViews: spacing between adjacent tiles,
     * border on each outer edge.
     */
    public static final int DEFAULT_GRID_SPACING = 1;
    public static final int DEFAULT_GRID_COUNT = 4;
    public static final int DEFAULT_BORDER   = 8;

    /**
     * Sentinel meaning no finger owns a drag; MotionEvent pointer ids are never negative.
     */
    private static final int INVALID_POINTER_ID = -1;


    // MEMBER VARIABLES

    private PuzzleViewListener m_listener;
    private int  m_gridCount;
    private int  m_gridSpacing;
    private int  m_border;
    /**
     * Last measured width; tiles are repositioned only when this changes or m_needsLayout is set.
     */
    private int  m_width;
    private int  m_activePointerId;
    private boolean m_isEnabled;
    private boolean m_isNumbered;
    /**
     * True during the snap animation; onTouch ignores all input meanwhile, so a second drag cannot
     * start before the swap is committed.
     */
    private boolean m_isAnimating;

    private boolean m_needsLayout;
    /**
     * Cell index to tile view id; sorted when every value equals its index + 1.
     */
    private int[] m_arrItemIds;
    private Bitmap m_bitmap;
    /**
     * Finger coordinates at ACTION_DOWN, in the touched tile's own coordinate space.
     */
    private PointF m_downPoint;

    private PointF   m_startPoint;
    /**
     * Translucent ImageView left at the dragged tile's cell; its layout params are later handed to
     * the swap target.
     */
    private View     m_originView;
    /**
     * Tile currently under the dragged tile's centre, or null.
     */
    private View     m_targetView;



    public PuzzleView(Context context)
    {
        super(context);
        // Each constructor ends in init(), so defaults are the same whether created in code or
        // inflated.
        init();
    }
    public PuzzleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }
    public PuzzleView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }


    private void init()
    {
        m_gridCount = DEFAULT_GRID_COUNT;
        m_gridSpacing = DEFAULT_GRID_SPACING;
        m_border = DEFAULT_BORDER;

        m_width = 0;

        m_activePointerId = INVALID_POINTER_ID;
        m_isEnabled = true;
        m_isNumbered = false;
        m_isAnimating = false;
        m_needsLayout = false;

        m_arrItemIds = null;
        m_bitmap = null;
        m_downPoint = new PointF();
        m_startPoint = new PointF();
        m_originView = null;
        m_targetView = null;

        // Gives m_arrItemIds a sorted array before any image exists, so isSorted, showNumbers and
        // getItemsOrder work on an empty puzzle.
        createItemIds();
    }

    public void setPuzzleViewListener(PuzzleViewListener listener)
    {
        m_listener = listener;
    }



    //region SETTER+GETTER

    public boolean setPuzzleImage(Uri uri)
    {
        // Old tiles and the ghost/target references go first; if decoding fails, the view stays
        // empty and false is returned.
        removeAllSubviews();

        // The context is cast to Activity, so the view must be hosted by an Activity.
        m_bitmap = BitmapHelper.decodeSampledBitmapFromFile((Activity)getContext(), uri, 5000000);
        if (m_bitmap == null)
        {
            return false;
        }

        // Ids restart sorted because addItemViews gives each tile the id at its own cell, so a new
        // image starts solved.
        createItemIds();
        addItemViews();
        updateLayout();
        return true;
    }


    public int getGridCount()
    {
        return m_gridCount;
    }

    public boolean setGridCount(int gridCount)
    {
        // Out-of-range values are rejected unchanged; the same value returns true without
        // rebuilding.
        if (gridCount < MIN_PUZZLE_GRID_COUNT || gridCount > MAX_PUZZLE_GRID_COUNT)
        {
            return false;
        }

        if (m_gridCount != gridCount)
        {
            m_gridCount = gridCount;
            // Rebuilds from the current bitmap; with no bitmap loaded, addItemViews adds nothing
            // and only the id array changes.
            removeAllSubviews();
            createItemIds();
            addItemViews();
            updateLayout();
        }
        return true;
    }


    @Override
    public boolean isEnabled()
    {
        return m_isEnabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // Only m_isEnabled is stored, and onTouch checks it to ignore drags.
        m_isEnabled = enabled;
    }

    public boolean isNumbered()
    {
        return m_isNumbered;
    }

    public void setNumbered(boolean numbered)
    {
        // The stored flag is read by addItemViews so later-rebuilt tiles match; showNumbers
        // updates existing tiles now.
        m_isNumbered = numbered;
        showNumbers(numbered);
    }


    public boolean isSorted()
    {
        // With grid 2, [1,2,3,4] is sorted but [2,1,3,4] fails at index 0.
        for (int idx=0; idx < m_arrItemIds.length; idx++)
        {
            if (m_arrItemIds[idx] != (idx + 1))
            {
                return false;
            }
        }
        return true;
    }


    public void sortItems()
    {
        // Tile views keep their ids; the next measure places tile id k in cell k-1 again.
        createItemIds();
        updateLayout();
    }

    public void shuffleItems()
    {
        List<Integer> lstShuffle = new ArrayList<Integer>();
        for (int itemId : m_arrItemIds)
        {
            lstShuffle.add(itemId);
        }

        // The shuffled values are written back into the same array, so any reference returned
        // earlier by getItemsOrder sees the new order.
        Collections.shuffle(lstShuffle);

        for (int idx=0; idx < lstShuffle.size(); idx++)
        {
            m_arrItemIds[idx] = lstShuffle.get(idx);
        }
        updateLayout();
    }


    public int[] getItemsOrder()
    {
        // Returns the live array; changing it changes the puzzle's order.
        return m_arrItemIds;
    }


    public boolean setItemsOrder(int[] orderItemIds)
    {
        int numberOfItems = m_gridCount * m_gridCount;
        // Only the length is checked; values should be the tile ids 1..n², each once, since
        // positionItemViews skips ids it cannot find.
        if ((orderItemIds == null) || (orderItemIds.length != numberOfItems))
        {
            return false;
        }

        m_arrItemIds = orderItemIds;
        updateLayout();
        return true;
    }

    //endregion



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Tiles are repositioned before super.onMeasure so RelativeLayout measures children with
        // their new margins and sizes.
        int minw = getSuggestedMinimumWidth();
        int width = getDefaultSize(minw, widthMeasureSpec);

        if ((m_width != width) || m_needsLayout)
        {
            m_width = width;
            m_needsLayout = false;
            positionItemViews(width);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // VERY IMPORTANT: Make puzzle quadratic
        int height = width;
        // Height is forced to the measured width so the view becomes square on the next layout
        // pass; LayoutParams here is RelativeLayout.LayoutParams, and other parent types keep
        // their height.
        if (getLayoutParams() instanceof LayoutParams)
        {
            LayoutParams params = (LayoutParams)getLayoutParams();
            params.height = height;
            setLayoutParams(params);
        }
        else if (getLayoutParams() instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getLayoutParams();
            params.height = height;
            setLayoutParams(params);
        }
    }

    //region UI-EVENTS

    @Override
    public boolean onTouch(final View view, MotionEvent event)
    {
        // Returning false while disabled or animating lets the tile drop the whole gesture.
        if (!m_isEnabled || m_isAnimating)
        {
            return false;
        }

        int action = event.getAction();
        // Masking removes the pointer-index bits so multi-touch actions compare equal to the plain
        // constants.
        int actionCode = action & MotionEvent.ACTION_MASK;


        if (actionCode == MotionEvent.ACTION_DOWN)
        {
            // First finger down -> capture it
            if (m_activePointerId == INVALID_POINTER_ID)
            {
                // Only the first finger captures; a later ACTION_DOWN while one is captured is
                // ignored.
                m_activePointerId = event.getPointerId(0);
                selectItem(view, event);
            }
        }
        else if (actionCode == MotionEvent.ACTION_MOVE)
        {
            int pointerId = event.getPointerId(event.getActionIndex());
            if (m_activePointerId == pointerId)
            {
                moveItem(view, event);
            }
        }
        else if (actionCode == MotionEvent.ACTION_UP
                || actionCode == MotionEvent.ACTION_CANCEL
                || actionCode == MotionEvent.ACTION_POINTER_UP)
        {
            int pointerId = event.getPointerId(event.getActionIndex());
            if (m_activePointerId == pointerId)
            {
                m_activePointerId = INVALID_POINTER_ID;
                deselectItem(view);
            }
        }
        // Returning true keeps the following MOVE and UP events of this gesture coming to the
        // tile.
        return true;
    }


    private void selectItem(final View view, MotionEvent event)
    {
        // Record the starting point where we touch down
        m_downPoint.x = event.getX();
        m_downPoint.y = event.getY();

        // Save image position, as we later need to drag the image relative to this point
        m_startPoint = new PointF(view.getX(), view.getY());

        // Replace the view by a NEW view having same size and position and alpha-transparency
        m_originView = setupOriginViewFromView(view);

        // Bring the underlying dragged view to top
        view.bringToFront();
        // bringToFront moves the tile above the ghost that was just added as the last child.
        this.invalidate();

        // Make the dragged view bigger, so user sees better, and target views are easier to hit
        highlightView(view, true);
    }



    private void deselectItem(final View view)
    {
        // Resize view to normal size
        highlightView(view, false);

        // Shrinking first undoes the 3 px enlargement before the tile's params may be handed on.
        if (m_targetView != null)
        {
            // Swap the items inside array
            int idx1 = getItemIndexForView(view);
            // Example: [1,2,3,4], dropping tile 1 onto tile 4 gives [4,2,3,1].
            int idx2 = getItemIndexForView(m_targetView);
            int id = m_arrItemIds[idx1];
            m_arrItemIds[idx1] = m_arrItemIds[idx2];
            m_arrItemIds[idx2] = id;

            animateViewToTarget(view);
        }
        else
        {
            animateViewToOrigin(view);
        }
    }


    /**
     * Event coordinates are relative to the moved tile, so the origin is refreshed after each move
     * to keep the finger offset fixed. Example: a tile at x 100 touched at local 20; the finger at
     * parent x 150 is local 50, a delta of 30, so the tile goes to 130; the finger at 160 is then
     * local 30, so the tile goes to 140.
     */
    private void moveItem(View view, MotionEvent event)
    {
        // Compute movement vector
        PointF vecDown = new PointF(event.getX() - m_downPoint.x, event.getY() - m_downPoint.y);

        // Move the dragged view
        view.setX(m_startPoint.x + vecDown.x);
        view.setY(m_startPoint.y + vecDown.y);

        // Save image position, as we later need to drag the image relative to this point
        m_startPoint = new PointF(view.getX(), view.getY());

        // Target tracking runs after the move so hit tests use the new centre.
        updateTargetView(view);
    }

    //endregion


    //region ITEM HANDLING

    private void createItemIds()
    {
        // Grid 4 gives ids 1..16 in cell order, the solved state.
        int viewCount = m_gridCount * m_gridCount;
        m_arrItemIds = new int[viewCount];
        for (int idx=0; idx < (m_arrItemIds.length); idx++)
        {
            m_arrItemIds[idx] = idx + 1;
        }

    }


    private void addItemViews()
    {
        // Nothing is added without a bitmap or when the array does not match the grid size.
        if ((m_bitmap == null) || ((m_gridCount * m_gridCount) != m_arrItemIds.length))
        {
            return;
        }

        // Check aspect ratio
        boolean isPortraitMode = false;
        if (m_bitmap.getHeight() > m_bitmap.getWidth())
        {
            isPortraitMode = true;
        }

        // Compute largest square within, with sizes divisible by quadratic grid-size
        int squareSize =  isPortraitMode ? m_bitmap.getWidth() : m_bitmap.getHeight();
        // A centred square is cropped. Example: 1200×800 gives square 800, offset 200; grid 4
        // gives step 200, starting at x 200. Integer division drops leftovers: 800/3 = 266 leaves
        // 2 px unused.
        int startOffset = (Math.abs(m_bitmap.getHeight() - m_bitmap.getWidth())) / 2;
        int step = squareSize / m_gridCount;

        int curX = isPortraitMode ? 0 : startOffset;
        int curY = isPortraitMode ? startOffset : 0;

        // Create and add all item-views for grid-size
        for (int r=0; r < m_gridCount; r++)
        {
            for (int c=0; c < m_gridCount; c++)
            {
                // Copy sub-image from original image
                Bitmap puzzleBitmap = Bitmap.createBitmap(m_bitmap, curX, curY, step, step);

                // Use item-id that matches the puzzle image, but the puzzle image itself is already sorted
                int curItemIndex = r * m_gridCount + c;
                // The label shows the tile's home cell number, while its id comes from the array;
                // they agree because setPuzzleImage and setGridCount call createItemIds first.
                String sItemNumber = String.valueOf(curItemIndex + 1);

                PuzzleItemView puzzleItemView = new PuzzleItemView(getContext(), puzzleBitmap, sItemNumber);
                puzzleItemView.setId(m_arrItemIds[curItemIndex]);
                // WRAP_CONTENT is only a placeholder; positionItemViews sets size and margins.
                puzzleItemView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                // Each tile forwards its own touches here, so onTouch receives the tile as the
                // view.
                puzzleItemView.setOnTouchListener(this);
                // A rebuilt tile shows its number as the puzzle's numbering is set.
                puzzleItemView.enableLabel(m_isNumbered);

                addView(puzzleItemView);

                curX += step;  // next column
            }
            curX = isPortraitMode ? 0 : startOffset;
            curY += step;  // next row
        }
    }


    private void positionItemViews(int width)
    {
        // Example: width 400, border 8, spacing 1, grid 4 gives 384 inner, 3 spacing, item 95
        // (381/4 truncated); cell row 1, col 2 lands at x 8+2*96 = 200, y 8+96 = 104.
        int puzzleWidth = width - (m_border * 2);
        int totalspacing = m_gridSpacing * (m_gridCount - 1);
        int itemWidth = (puzzleWidth - totalspacing) / m_gridCount;

        int itemIndex = 0;
        for (int itemId : m_arrItemIds)
        {
            // The tile is found by id; a missing id is skipped, but itemIndex still advances so
            // the cells stay aligned.
            View puzzleItemView = findViewById(itemId);
            if (puzzleItemView != null)
            {
                int rowIdx = itemIndex / m_gridCount;
                int colIdx = itemIndex % m_gridCount;

                int curX = m_border + colIdx * (itemWidth + m_gridSpacing);
                int curY = m_border + rowIdx * (itemWidth + m_gridSpacing);

                LayoutParams params = (LayoutParams) puzzleItemView.getLayoutParams();
                params.leftMargin = curX;
                params.topMargin = curY;
                params.width = itemWidth;
                params.height = itemWidth;

                puzzleItemView.setLayoutParams(params);
            }
            itemIndex++;
        }
    }


    private void showNumbers(boolean show)
    {
        for (int id : m_arrItemIds)
        {
            PuzzleItemView itemView = findViewById(id);
            if (itemView != null)
            {
                itemView.enableLabel(show);
            }
        }
    }


    private void removeAllSubviews()
    {
        removeAllViews();
        // Cleared so no later drag or animation step touches removed views.
        m_originView = null;
        m_targetView = null;
    }


    private void updateLayout()
    {
        // The flag forces onMeasure to reposition even when the width has not changed.
        m_needsLayout = true;
        requestLayout();
    }

    //endregion



    //region ANIMATION

    private void animateViewToOrigin(final View animView)
    {
        // setX/setY during the drag only changed the translation, so animating by minus the
        // translation returns the tile to its margin position; the translation is cleared at the
        // end so it stays there.
        m_isAnimating = true;
        TranslateAnimation animate = new TranslateAnimation(0, -animView.getTranslationX(), 0, -animView.getTranslationY());
        animate.setDuration(100);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animView.clearAnimation();
                animView.setTranslationX(0);
                animView.setTranslationY(0);

                m_isAnimating = false;

                PuzzleView.this.removeView(m_originView);
                m_originView = null;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animView.startAnimation(animate);
    }



    private void animateViewToTarget(final View animView)
    {
        m_isAnimating = true;
        // Animates by the offset between the tile positions; the swap of layout params happens
        // only at the end.
        TranslateAnimation animate = new TranslateAnimation(0, m_targetView.getX() - animView.getX(), 0, m_targetView.getY() - animView.getY());
        animate.setDuration(100);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                animView.clearAnimation();
                // The dragged tile takes over the target's params object; the target then gets the
                // ghost's separate params. In the reverse order both tiles would share one params
                // object.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) m_targetView.getLayoutParams();
                animView.setLayoutParams(params);
                animView.setTranslationX(0);
                animView.setTranslationY(0);

                // The marker must be cleared before m_targetView is nulled, since setTargetMarker
                // acts on that field.
                setTargetMarker(false);
                params = (RelativeLayout.LayoutParams)m_originView.getLayoutParams();
                m_targetView.setLayoutParams(params);
                PuzzleView.this.removeView(m_originView);
                m_originView = null;
                m_targetView = null;

                m_isAnimating = false;

                // Notify listener
                if (m_listener != null)
                {
                    m_listener.onPuzzleChanged();

                    if (isSorted())
                    {
                        m_listener.onPuzzleFinished();
                    }
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animView.startAnimation(animate);



    }

    //endregion



    //region HELPER-METHODS

    private View setupOriginViewFromView(View orgview)
    {
        // The cast requires a PuzzleItemView. The ghost gets fresh params copying size and margins
        // taken before highlightView runs, so it holds the tile's original cell.
        PuzzleItemView itemView = (PuzzleItemView)orgview;
        ImageView img = new ImageView(getContext());
        img.setImageBitmap(itemView.getBitmap());
        img.setAlpha(0.25f);

        RelativeLayout.LayoutParams orgparams = (RelativeLayout.LayoutParams)orgview.getLayoutParams();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(orgparams.width, orgparams.height);
        params.setMargins(orgparams.leftMargin, orgparams.topMargin, orgparams.rightMargin, orgparams.bottomMargin);
        img.setLayoutParams(params);

        // Add as last subview
        this.addView(img);

        // Returned as the new m_originView.
        return  img;
    }


    private void highlightView(View view, boolean highlight)
    {
        // Grows 3 px on every side: margins −3, width and height +6, e.g. 95 becomes 101. Calls
        // with false must pair with calls with true to restore the size.
        int sizefactor = highlight ? 3 : -3;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params.leftMargin -= sizefactor;
        params.topMargin -= sizefactor;
        params.width += (sizefactor * 2);
        params.height += (sizefactor * 2);
        view.setLayoutParams(params);
    }



    private void updateTargetView(View dragView)
    {
        // The marker is redrawn only when the target changes; leaving every tile clears it.
        View hitViewNow = getHittingView(dragView);
        if (hitViewNow != null)
        {
            if (m_targetView == null)
            {
                m_targetView = hitViewNow;
                setTargetMarker(true);
            }
            else
            {
                if (m_targetView != hitViewNow)
                {
                    setTargetMarker(false);
                    m_targetView = hitViewNow;
                    setTargetMarker(true);
                }
            }
            // We have a target now
        }
        else
        {
            setTargetMarker(false);
            m_targetView = null;
        }
    }


    private View getHittingView(View dragView)
    {
        // Hit testing uses the dragged tile's centre: at x 150 with width 95 the centre x is
        // 197.5, tested as 197.
        PointF ptOrigin = new PointF(dragView.getX() + dragView.getWidth()/2.0f, dragView.getY() + dragView.getHeight()/2.0f);

        Rect rcHitRect= new Rect();
        for (int idx=0; idx < getChildCount(); idx++)
        {
            View puzzleItemView = getChildAt(idx);
            // The ghost and the dragged tile are excluded, so the target is always another grid
            // tile; the first child in order that contains the point wins.
            if ((puzzleItemView == m_originView) || (puzzleItemView == dragView))
            {
                // Skip ghost-views
                continue;
            }

            puzzleItemView.getHitRect(rcHitRect);
            if (rcHitRect.contains((int)ptOrigin.x, (int)ptOrigin.y))
            {
                return  puzzleItemView;
            }
        }
        return  null;
    }


    private void setTargetMarker(boolean show)
    {
        if (m_targetView != null)
        {
            if (show)
            {
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.puzzle_target_border);
                m_targetView.setBackgroundDrawable(drawable);
            }
            else
            {
                m_targetView.setBackgroundDrawable(null);
                // Padding is reset because a background drawable can apply its own padding to the
                // view.
                m_targetView.setPadding(0, 0, 0, 0);
            }
        }
    }


    private int getItemIndexForView(View view)
    {
        for (int idx=0; idx < m_arrItemIds.length; idx++)
        {
            if (m_arrItemIds[idx] == view.getId())
            {
                return idx;
            }
        }
        // Returns 0 for an id not in the array, which then swaps with cell 0.
        return 0;
    }

    //endregion


    private static class PointF
    {
        /**
         * Mutable coordinate pair; this nested type is what PointF refers to here, since
         * android.graphics.PointF is not imported.
         */
        float x = 0;
        float y = 0;

        PointF()
        {
        }

        PointF(float x, float y)
        {
            this.x = x;
            this.y = y;
        }
    }
}
