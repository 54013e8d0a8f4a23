package com.lornelio.moviebox.customize.wheelwidget;

import java.util.Locale;

/**
 * Items of a wheel: the numbers from minValue to maxValue, each written with format.
 */
public class NumericWheelAdapter {

    private final int minValue;
    private final int maxValue;
    private final String format;

    public NumericWheelAdapter(int minValue, int maxValue, String format) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    public String getItem(int index) {
        return String.format(Locale.US, format, minValue + index);
    }
}
