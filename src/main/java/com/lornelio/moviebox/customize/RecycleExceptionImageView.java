/*
 * Image view that, when drawing throws a RuntimeException, picks a replacement image from its own
 * view id instead of letting the draw fail. setImageResource records the last resource that
 * loaded, and the slide view reapplies that value. Some ids get a bitmap decoded through
 * BitmapHelper, others a drawable resource, and the select button gets a wrapped drawable plus
 * pressed and selected state. Exceptions while setting or reapplying images are swallowed.
 */
package com.lornelio.moviebox.customize;

import app.media.BitmapHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lornelio.moviebox.R;

import app.dialog.StateColorDrawable;

import androidx.core.content.res.ResourcesCompat;

public class RecycleExceptionImageView extends AppCompatImageView {

    private final Context context;
    /**
     * Stays -1 until a setImageResource call succeeds, and then the slide branch sets nothing.
     */
    private int savedResId = -1;

    public RecycleExceptionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void applyImageForViewId() {
        // Any failure while reloading is swallowed so the recovery path inside onDraw cannot throw
        // in turn.
        try {
            int identifier = getId();
            if (identifier == R.id.id_btn_title_back) {
                setImageBitmap(BitmapHelper.decodeResource(context, R.drawable.z18_ic_title_back));
            } else if (identifier == R.id.id_search_clean || identifier == R.id.id_banner_del) {
                // Resource ids go through this class's setImageResource, so savedResId is updated
                // too.
                setImageResource(R.drawable.toy05_ic_search_clear_text);
            } else if (identifier == R.id.id_banner_prev) {
                setImageResource(R.drawable.snzf_ic_banner_left);
            } else if (identifier == R.id.id_function_share) {
                setImageResource(R.drawable.xwww_ic_function_share);
            } else if (identifier == R.id.id_banner_next) {
                setImageResource(R.drawable.otzl_ic_banner_right);
            } else if (identifier == R.id.id_download) {
                setImageBitmap(BitmapHelper.decodeResource(context, R.drawable.upsv_ic_function_download));
            } else if (identifier == 2131362526) {
                setImageResource(2131231284);
            } else if (identifier == 2131362557 || identifier == 2131362560) {
                setImageBitmap(BitmapHelper.decodeResource(context, 2131231202));
            } else if (identifier == 2131362559) {
                setImageBitmap(BitmapHelper.decodeResource(context, 2131231377));
            } else if (identifier == 2131362562) {
                setImageBitmap(BitmapHelper.decodeResource(context, 2131231789));
            } else if (identifier == 2131362540) {
                setImageBitmap(BitmapHelper.decodeResource(context, 2131231331));
            } else if (identifier == 2131362549) {
                setImageBitmap(BitmapHelper.decodeResource(context, 2131231338));
            } else if (identifier == R.id.id_select_button) {
                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.dnrl_ic_setting_over, context.getTheme());
                // The two null arguments are passed as given to StateColorDrawable.
                StateColorDrawable stateColorDrawable = new StateColorDrawable(drawable, null, null);
                setImageDrawable(stateColorDrawable);
                setPressed(true);
                setSelected(true);
            } else if (identifier == R.id.id_slide) {
                // Restores the saved image only when it is one of the three slide drawables; any
                // other value leaves the image unchanged.
                if (savedResId == R.drawable.gfcg_ic_slide_content_on_normal) {
                    setImageResource(R.drawable.gfcg_ic_slide_content_on_normal);
                } else if (savedResId == R.drawable.gfcg_ic_slide_content_off_normal) {
                    setImageResource(R.drawable.gfcg_ic_slide_content_off_normal);
                } else if (savedResId == R.drawable.gfcg_ic_slide_content_off_press) {
                    setImageResource(R.drawable.gfcg_ic_slide_content_off_press);
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            // The failed frame is not redrawn here; only the image is replaced.
            applyImageForViewId();
        }
    }

    @Override
    public void setImageResource(int resId) {
        try {
            super.setImageResource(resId);
            // Assigned after super succeeds, so a failed load keeps the previous saved id.
            savedResId = resId;
        } catch (Exception ignored) {
        }
    }
}
