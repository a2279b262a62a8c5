// Stand-in for the bubble page indicator library, which no registry serves here: a view that draws
// one dot a page of its ViewPager, the current page's filled, and follows page changes.
package com.shuhart.bubblepagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class BubblePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentItem;

    public BubblePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every dot is white here, and the layout attributes only reach View; the library instead
        // reads its fill colour, page colour, radius and spacing from layout attributes.
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setCurrentItem(position);
            }
        });
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        float radius = getHeight() / 4f;
        float start = (getWidth() - (count * 3 - 1) * radius) / 2 + radius;
        for (int page = 0; page < count; page++) {
            paint.setStyle(page == currentItem ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(start + page * 3 * radius, getHeight() / 2f, radius, paint);
        }
    }
}
