/*
 * Wraps a single drawable in a layer and recolors it through a color filter whenever its view
 * state changes. Pressed or selected states get the pressed filter, the default state gets the
 * normal filter, and a disabled state is drawn with the pressed filter at reduced alpha.
 */
package com.lornelio.moviebox.customize;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class ClickedEffectDrawable extends LayerDrawable
{
	private ColorFilter _pressedFilter=new LightingColorFilter(0xFF000000, 0xFF007AFF);
	private ColorFilter _normalFilter=new LightingColorFilter(0xFF000000, 0x80007AFF);
	
	/**
	 * A null filter argument keeps the matching default filter.
	 */
	public ClickedEffectDrawable(Drawable drawable,ColorFilter pressedFilter, ColorFilter normalFilter) {
		super(new Drawable[]{drawable});
		if(pressedFilter!=null)_pressedFilter=pressedFilter;
		if(normalFilter!=null)_normalFilter=normalFilter;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean hasPressedState = false;
		boolean hasEnabledState = false;
		for (int state : states) {
			if (state == android.R.attr.state_enabled)
				hasEnabledState = true;
			else if (state == android.R.attr.state_pressed
					|| state == android.R.attr.state_selected)
				hasPressedState = true;
		}
		// Mutating first keeps filter and alpha changes from reaching other drawables that share
		// this one's constant state.
		mutate();
		if (hasEnabledState && hasPressedState) {
			setColorFilter(_pressedFilter);
			setAlpha(255);
		} else if (!hasEnabledState) {
			setColorFilter(_pressedFilter);
			setAlpha(100);
		} else {
			setColorFilter(_normalFilter);
			setAlpha(255);
		}
		invalidateSelf();

		return super.onStateChange(states);
	}

	@Override
	public boolean isStateful() {
		// Returning true makes the view forward its state changes, which is what triggers
		// onStateChange.
		return true;
	}
	

}
