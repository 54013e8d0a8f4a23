package com.lornelio.moviebox.customize.wheelwidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * Scrolling wheel that picks one item of its adapter, with a label beside it. The wheel itself is
 * the framework's NumberPicker; items are counted from 0.
 */
public class WheelView extends LinearLayout {

    private final NumberPicker picker;
    private final TextView label;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        picker = new NumberPicker(context);
        // The wheel is only scrolled; its text field takes no typing.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        label = new TextView(context);
        addView(picker);
        addView(label);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        String[] items = new String[adapter.getItemsCount()];
        for (int i = 0; i < items.length; i++)
            items[i] = adapter.getItem(i);
        // The old labels are dropped first, since NumberPicker checks them against the new range.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(items.length - 1);
        picker.setDisplayedValues(items);
    }

    public void setLabel(String text) {
        label.setText(text);
    }

    public int getCurrentItem() {
        return picker.getValue();
    }

    public void setCurrentItem(int index) {
        picker.setValue(index);
    }
}
