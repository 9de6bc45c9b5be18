// Stand-in for the Android support library's android.support.v4.widget.SwipeRefreshLayout (not served here):
// it holds one child and turns a pull-down, started while the child cannot scroll up, into a refresh.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRefreshLayout extends ViewGroup {

    private static final int REFRESH_DISTANCE_DP = 64;

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private final int touchSlop;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag here and draws no progress indicator, unlike the support library, which
     * shows or hides its spinning circle.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    private boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handle(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handle(event);
        return true;
    }

    private boolean handle(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!refreshing && !canChildScrollUp() && event.getY() - downY > touchSlop) {
                    dragging = true;
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                float distance = event.getY() - downY;
                boolean pulled = dragging && distance > REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
                dragging = false;
                if (pulled) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                return pulled;
            default:
                dragging = false;
                return false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Fills the whole layout and ignores this view's padding, unlike the support library,
            // which places its child inside the padding.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
