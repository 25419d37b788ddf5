// Stand-in for the ng.max.slideview library's SlideView, which no registry serves: a small
// slide-to-confirm control written from the app's calls (RhinoPanelActivity's panic slider).
package ng.max.slideview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A track with a text label and a handle at its start. Dragging the handle across most of the
 * track calls the {@link OnSlideCompleteListener}; letting go earlier springs it back. A disabled
 * view ignores touches.
 */
public class SlideView extends FrameLayout {

    /** Called when the user has dragged the handle to the end of the track. */
    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    /** Share of the handle's travel the drag must cover to complete. */
    private static final float COMPLETE_FRACTION = 0.85f;

    private final TextView textView;
    private final View handle;
    private final GradientDrawable slideBackground = new GradientDrawable();
    private final GradientDrawable buttonBackground = new GradientDrawable();
    private ColorStateList slideColor = ColorStateList.valueOf(Color.LTGRAY);
    private ColorStateList buttonColor = ColorStateList.valueOf(Color.DKGRAY);
    private OnSlideCompleteListener listener;
    private boolean dragging;
    private float downX;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int handleSize = dp(48);
        int margin = dp(4);

        slideBackground.setCornerRadius(handleSize / 2f + margin);
        setBackground(slideBackground);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setPadding(handleSize + 2 * margin, 0, handleSize + 2 * margin, 0);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        buttonBackground.setShape(GradientDrawable.OVAL);
        handle = new View(context);
        handle.setBackground(buttonBackground);
        LayoutParams handleParams = new LayoutParams(handleSize, handleSize,
                Gravity.START | Gravity.CENTER_VERTICAL);
        handleParams.setMargins(margin, margin, margin, margin);
        addView(handle, handleParams);

        applyColors();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setButtonBackgroundColor(ColorStateList color) {
        buttonColor = color;
        applyColors();
    }

    public void setSlideBackgroundColor(ColorStateList color) {
        slideColor = color;
        applyColors();
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            resetHandle();
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A drag starts only on the handle, which sits at the start of the track.
                if (event.getX() > handle.getRight()) {
                    return false;
                }
                dragging = true;
                downX = event.getX();
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a surrounding ViewPager from taking the horizontal drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                handle.setTranslationX(dragDistance(event));
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                int travel = maxTravel();
                boolean complete = travel > 0 && dragDistance(event) >= COMPLETE_FRACTION * travel;
                resetHandle();
                if (complete && listener != null) {
                    listener.onSlideComplete(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                resetHandle();
                return true;
            default:
                return dragging;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyColors();
    }

    /** How far the handle has been pulled, kept within the track. */
    private float dragDistance(MotionEvent event) {
        return Math.max(0f, Math.min(event.getX() - downX, maxTravel()));
    }

    /** The distance from the handle's start position to the end of the track. */
    private int maxTravel() {
        LayoutParams params = (LayoutParams) handle.getLayoutParams();
        return getWidth() - getPaddingRight() - params.rightMargin - handle.getRight();
    }

    private void resetHandle() {
        dragging = false;
        handle.setTranslationX(0f);
    }

    private void applyColors() {
        if (slideColor == null) {
            // Called from View's constructor, before this class has set its fields.
            return;
        }
        int[] state = getDrawableState();
        slideBackground.setColor(slideColor.getColorForState(state, slideColor.getDefaultColor()));
        buttonBackground.setColor(buttonColor.getColorForState(state, buttonColor.getDefaultColor()));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
