package com.lornelio.moviebox.customize;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The ViewPager of the first-launch guide pages (and of the main screen's binding); pages are
 * turned with ViewPager's own smooth scroll.
 */
public class SmoothScrollViewPager extends ViewPager {

    public SmoothScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
