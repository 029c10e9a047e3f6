/*
 * Draws one filled bar, one page-slot wide, that slides along the view's width as a ViewPager
 * scrolls. setViewPager registers a page-change listener that stores the latest scrolled position
 * and fraction and then invalidates. onDraw asks calDrawRect for the bar's bounds, which it works
 * out from those stored values and the pager's adapter count. The bar is blue unless the
 * indicator_color attribute sets a color. setViewPager must be called on a pager that has an
 * adapter before the first draw, because calDrawRect reads both.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import cn.lormerel.ares.framework.R;

/**
 * 功能：根据ViewPager的滑动位置，更新当前需要绘制的指示器范围<br>
 */
public class SimpleIndicator extends View {
    private ViewPager mViewPager;
    /**
     * Multiplies the pixel offset; at 1, the bar moves exactly one slot over a full page swipe.
     */
    private int factor = 1;
    private Paint mPaint;
    private int mScrolledPosition;            //该值在实际onPageScrolled滑动回调中会有跳变，最终停止滑动位置的值是准确的
    private float mPositionOffset;

    public SimpleIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public SimpleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SimpleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position,
                                       float positionOffset,
                                       int positionOffsetPixels) {
                mPositionOffset = positionOffset;
                mScrolledPosition = position;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                invalidate();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void init(Context context, AttributeSet attrs) {
        mPaint = new Paint();
        mPaint.setColor(Color.BLUE);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleIndicator);

            int indicatorColor = a.getColor(R.styleable.SimpleIndicator_indicator_color, Color.BLUE);
            mPaint.setColor(indicatorColor);

            a.recycle();
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect indicatorRectForDraw = calDrawRect();
        canvas.drawRect(indicatorRectForDraw, mPaint);
    }


    private Rect calDrawRect() {
        int width = getWidth();
        int positionCount = mViewPager.getAdapter().getCount();
        int curIndicatorIndex = mViewPager.getCurrentItem();
        // Prefers the page from the last scroll callback, so the bar tracks the left-hand page
        // while a drag is in progress.
        if (mScrolledPosition != curIndicatorIndex) {
            curIndicatorIndex = mScrolledPosition;
        }

        // Integer division, so leftover pixels stay unused at the right edge. Example: width 300
        // and 3 pages give itemWidth 100; with position 1 and offset 0.5, offset is 50, and the
        // rect spans 150 to 250.
        int itemWidth = width / positionCount;
        int offset = (int) (itemWidth * mPositionOffset);
        Rect rect = new Rect(itemWidth * curIndicatorIndex + factor * offset,
                0,
                itemWidth * (curIndicatorIndex + 1) + factor * offset,
                getHeight());
        return rect;
    }
}
