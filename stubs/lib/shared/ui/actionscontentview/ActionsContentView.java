// Stand-in for ActionsContentView (shared.ui.actionscontentview, a sliding content view whose
// modified copy no registry serves): own small code doing what the app uses. The first child is
// the actions pane, the second the content pane drawn over it; the content slides sideways by the
// actions pane's width to show it (to the left if the actions pane has layout_gravity right/end).
package shared.ui.actionscontentview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TabHost;

public class ActionsContentView extends FrameLayout {

    /** Listener of the panes' state: b when a change starts, a(view, shown) when it ends, a(view, factor, offset) as the content moves. */
    public interface b {
        void a(ActionsContentView view, boolean isContentShown);

        void b(ActionsContentView view, boolean isContentShown);

        void a(ActionsContentView view, float factor, float offset);
    }

    /** Controls touches on the content pane. */
    public class ContentController {
        /** While set, the content pane's own views get no touches; a tap on it closes the actions. */
        public void a(boolean ignoreTouchEvents) {
            ignoreContentTouches = ignoreTouchEvents;
        }
    }

    private final ContentController contentController = new ContentController();
    private final int touchSlop;
    private b listener;
    private boolean swipingEnabled = true;
    private boolean ignoreContentTouches;
    private View[] touchDisabledViews = new View[0];
    private float factor; // 0: content shown, 1: actions shown
    private boolean actionsShown;
    private boolean dragging;
    private boolean tapOnContent;
    private boolean downOnDisabledView;
    private float downX, downY, downFactor;
    private ValueAnimator animator;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnActionsContentListener(b listener) {
        this.listener = listener;
    }

    public ContentController getContentController() {
        return contentController;
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public void toggleActions() {
        moveTo(!actionsShown);
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /** No swipe starts from a touch on these views (they handle sideways moves of their own). */
    public void setTouchDisabledView(View view, TabHost tabHost) {
        touchDisabledViews = new View[] {view, tabHost};
    }

    private View actions() {
        return getChildAt(0);
    }

    private View content() {
        return getChildAt(1);
    }

    private float actionsWidth() {
        LayoutParams lp = (LayoutParams) actions().getLayoutParams();
        boolean right = (Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
        return right ? -actions().getWidth() : actions().getWidth();
    }

    private void place() {
        content().setTranslationX(factor * actionsWidth());
        actions().setVisibility(factor == 0 ? INVISIBLE : VISIBLE);
    }

    private void setFactor(float value) {
        factor = Math.max(0, Math.min(1, value));
        place();
        if (listener != null) {
            listener.a(this, factor, factor * actionsWidth());
        }
    }

    private void moveTo(final boolean showActions) {
        if (animator != null) {
            animator.cancel();
        }
        if (listener != null) {
            listener.b(this, !showActions);
        }
        animator = ValueAnimator.ofFloat(factor, showActions ? 1 : 0).setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFactor((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && actionsShown != showActions) {
                    actionsShown = showActions;
                    if (listener != null) {
                        listener.a(ActionsContentView.this, !showActions);
                    }
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            place();
        }
    }

    private boolean isOn(View view, MotionEvent event) {
        if (view == null || view.getVisibility() != VISIBLE) {
            return false;
        }
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) && rect.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private boolean startsDrag(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        return swipingEnabled && !downOnDisabledView && dx > touchSlop && dx > Math.abs(event.getY() - downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downFactor = factor;
                dragging = false;
                downOnDisabledView = false;
                for (View view : touchDisabledViews) {
                    downOnDisabledView |= isOn(view, event);
                }
                tapOnContent = actionsShown && ignoreContentTouches && isOn(content(), event);
                return tapOnContent;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || startsDrag(event);
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || startsDrag(event);
                if (dragging && actionsWidth() != 0) {
                    setFactor(downFactor + (event.getX() - downX) / actionsWidth());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    moveTo(factor > 0.5f);
                } else if (tapOnContent) {
                    moveTo(false);
                }
                dragging = false;
                tapOnContent = false;
                return true;
            default:
                return true;
        }
    }
}
