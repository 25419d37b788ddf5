// Stand-in for the gtomato CarouselView library's CoverFlowViewTransformer, which no registry
// serves: written from the app's calls in CarouselFragment, it gives off-centre items a cover-flow look.
package com.gtomato.android.ui.transformer;

import android.view.View;

/**
 * Draws carousel items as a cover flow: items beside the centred one move in towards it, change
 * height and turn about their vertical axis.
 */
public class CoverFlowViewTransformer {

    private float offsetXPercent = 1f;
    private float scaleYFactor;
    private float yProjection;

    /** Distance between neighbouring item centres, as a share of an item's width (1 = side by side). */
    public void setOffsetXPercent(float offsetXPercent) {
        this.offsetXPercent = offsetXPercent;
    }

    /** Change in height per item-width from the centre (-0.24 makes a neighbour 76% as tall). */
    public void setScaleYFactor(float scaleYFactor) {
        this.scaleYFactor = scaleYFactor;
    }

    /** Degrees an item turns about its vertical axis at one item-width from the centre and beyond. */
    public void setYProjection(float yProjection) {
        this.yProjection = yProjection;
    }

    /**
     * Sets the view's drawing properties for its place in the carousel.
     *
     * @param view     an item view, laid out side by side with the others
     * @param position the item's distance from the centre in item widths: 0 for the centred
     *                 item, negative to the left, positive to the right
     */
    public void transform(View view, float position) {
        float distance = Math.abs(position);
        view.setTranslationX(-position * (1f - offsetXPercent) * view.getWidth());
        view.setScaleY(Math.max(0f, 1f + scaleYFactor * distance));
        view.setRotationY(-Math.max(-1f, Math.min(1f, position)) * yProjection);
    }
}
