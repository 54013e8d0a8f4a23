package com.lornelio.moviebox.customize.wheelwidget;

/**
 * The whole numbers from minValue to maxValue, each written with format (e.g. "%02d").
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
        return String.format(format, minValue + index);
    }
}
