// Stand-in for the gtomato CarouselView library's CarouselView, which no registry serves: a
// horizontal RecyclerView carousel written from the app's calls (CarouselFragment, MiFalconCarouselActivity).
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;

/**
 * Shows the adapter's items in a horizontal row, each item 60% of the carousel's width, with the
 * first and last items able to reach the centre. The item nearest the
 * centre is the selected one; a {@link CoverFlowViewTransformer}, if set, draws the others around it.
 */
public class CarouselView extends RecyclerView {

    /** Which of two overlapping items is drawn in front. */
    public enum DrawOrder {
        /** An item earlier in the adapter is drawn over the items after it. */
        FirstFront
    }

    /** Told when the item nearest the centre changes. */
    public interface OnItemSelectedListener {
        /** animateDirection is 1 when the new item comes after the old one, -1 before, 0 for the first. */
        void onItemSelected(CarouselView carousel, int itemPosition, int animateDirection,
                RecyclerView.Adapter adapter);

        void onItemDeselected(CarouselView carousel, int itemPosition, int animateDirection,
                RecyclerView.Adapter adapter);
    }

    private static final String TAG = "CarouselView";
    private static final float ITEM_WIDTH_FRACTION = 0.6f;
    private static boolean debug;

    private int gravity = Gravity.CENTER_VERTICAL;
    private int extraVisibleChilds;
    private boolean scrollingAlignToViews;
    private CoverFlowViewTransformer transformer;
    private OnItemSelectedListener onItemSelectedListener;
    private int selectedPosition = NO_POSITION;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new CarouselLayoutManager(context));
        // The item animator would fight the transformer over the items' translation.
        setItemAnimator(null);
        addItemDecoration(new ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                // Room before the first item and after the last, so either can be centred.
                int side = (innerWidth() - itemWidth()) / 2;
                int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = side;
                }
                if (position != NO_POSITION && position == state.getItemCount() - 1) {
                    outRect.right = side;
                }
            }
        });
        setChildDrawingOrderCallback(new ChildDrawingOrderCallback() {
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                // Children are kept in adapter order, so FirstFront draws them in reverse.
                return getLayoutManager().drawOrder == DrawOrder.FirstFront ? childCount - 1 - i : i;
            }
        });
    }

    /** Turns on logging of selection changes for all carousels. */
    public static void setDebug(boolean debug) {
        CarouselView.debug = debug;
    }

    @Override
    public CarouselLayoutManager getLayoutManager() {
        return (CarouselLayoutManager) super.getLayoutManager();
    }

    /** Vertical placement of items smaller than the carousel (TOP, CENTER_VERTICAL, BOTTOM). */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    /** Whether the carousel settles with the nearest item centred after each scroll. */
    public void setScrollingAlignToViews(boolean alignToViews) {
        scrollingAlignToViews = alignToViews;
    }

    /**
     * How many items to keep laid out beyond each edge, so that items the transformer draws in from
     * off-screen still show.
     */
    public void setExtraVisibleChilds(int count) {
        extraVisibleChilds = count;
        requestLayout();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    public void setTransformer(CoverFlowViewTransformer transformer) {
        this.transformer = transformer;
        updateItems();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateItems();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        updateItems();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE && scrollingAlignToViews) {
            View centred = centredChild();
            int dx = centred == null ? 0 : childCentre(centred) - centreX();
            if (dx != 0) {
                smoothScrollBy(dx, 0);
            }
        }
    }

    /** Applies the transformer to every item and tells the listener if the centred item changed. */
    private void updateItems() {
        int itemWidth = itemWidth();
        if (transformer != null && itemWidth > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                transformer.transform(child, (childCentre(child) - centreX()) / (float) itemWidth);
            }
        }

        View centred = centredChild();
        int position = centred == null ? NO_POSITION : getChildAdapterPosition(centred);
        if (position == selectedPosition) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = position;
        int direction = previous == NO_POSITION || position == NO_POSITION
                ? 0 : Integer.signum(position - previous);
        if (debug) {
            Log.d(TAG, "selected " + position + " (was " + previous + ")");
        }
        if (onItemSelectedListener != null) {
            if (previous != NO_POSITION) {
                onItemSelectedListener.onItemDeselected(this, previous, direction, getAdapter());
            }
            if (position != NO_POSITION) {
                onItemSelectedListener.onItemSelected(this, position, direction, getAdapter());
            }
        }
    }

    /** The item whose middle is nearest the carousel's middle, or null when there is none. */
    private View centredChild() {
        View nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(childCentre(child) - centreX());
            if (getChildAdapterPosition(child) != NO_POSITION && distance < nearestDistance) {
                nearest = child;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private static int childCentre(View child) {
        return (child.getLeft() + child.getRight()) / 2;
    }

    private int centreX() {
        return getPaddingLeft() + innerWidth() / 2;
    }

    private int innerWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int itemWidth() {
        return Math.round(innerWidth() * ITEM_WIDTH_FRACTION);
    }

    /** Lays the items out in a row, sized and placed for the carousel. */
    public class CarouselLayoutManager extends LinearLayoutManager {

        private DrawOrder drawOrder;

        CarouselLayoutManager(Context context) {
            super(context, HORIZONTAL, false);
        }

        public void setDrawOrder(DrawOrder drawOrder) {
            this.drawOrder = drawOrder;
            invalidate();
        }

        @Override
        public void measureChildWithMargins(View child, int widthUsed, int heightUsed) {
            // The superclass works out the decoration insets; the item then gets the carousel's
            // item width and at most its height.
            super.measureChildWithMargins(child, widthUsed, heightUsed);
            int width = itemWidth();
            if (width <= 0) {
                return;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int widthSpec = MeasureSpec.makeMeasureSpec(
                    Math.max(0, width - params.leftMargin - params.rightMargin), MeasureSpec.EXACTLY);
            int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                    getPaddingTop() + getPaddingBottom() + params.topMargin + params.bottomMargin
                            + getTopDecorationHeight(child) + getBottomDecorationHeight(child),
                    params.height, false);
            child.measure(widthSpec, heightSpec);
        }

        @Override
        public void layoutDecoratedWithMargins(View child, int left, int top, int right, int bottom) {
            int space = getHeight() - getPaddingTop() - getPaddingBottom();
            int height = bottom - top;
            int newTop = top;
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    newTop = getPaddingTop() + (space - height) / 2;
                    break;
                case Gravity.BOTTOM:
                    newTop = getPaddingTop() + space - height;
                    break;
                default:
                    break;
            }
            super.layoutDecoratedWithMargins(child, left, newTop, right, newTop + height);
        }

        @Override
        protected void calculateExtraLayoutSpace(State state, int[] extraLayoutSpace) {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
            int extra = extraVisibleChilds * itemWidth();
            extraLayoutSpace[0] += extra;
            extraLayoutSpace[1] += extra;
        }
    }
}
