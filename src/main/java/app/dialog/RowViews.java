/*
 * Holds references to the child views of one list row so callers can fill them without repeated
 * lookups. The children are found by index inside the root's first child layout. Two shapes are
 * handled: either the first child is a RelativeLayout holding icon, badge and title, or title and
 * subtitle sit at indexes 1 and 2. The trailing child's class then decides whether detail,
 * thumbnail or overlay is set. A failed cast is swallowed, so any field not reached stays null.
 */
package app.dialog;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RowViews {

    /**
     * Each field stays null when the row has no such view or the constructor received null.
     */
    public LinearLayout root;
    public ImageView icon;
    public ImageView badge;
    public TextView title;
    public FrameLayout overlay;
    public TextView detail;
    public ImageView thumbnail;
    public TextView subtitle;

    public RowViews(LinearLayout view) {
        if (view != null) {
            root = view;
            LinearLayout _layout = (LinearLayout) view.getChildAt(0);
            try {
                View child;
                if (_layout.getChildAt(0) instanceof RelativeLayout) {
                    icon = (ImageView) ((RelativeLayout) _layout.getChildAt(0)).getChildAt(0);
                    badge = (ImageView) ((RelativeLayout) _layout.getChildAt(0)).getChildAt(1);
                    title = (TextView) ((RelativeLayout) _layout.getChildAt(0)).getChildAt(2);
                    subtitle = (TextView) _layout.getChildAt(1);
                    // In this shape the trailing child is at index 2; in the other shape it is at
                    // index 3.
                    child = _layout.getChildAt(2);
                } else {
                    // Index 0 is not read here, so icon and badge stay null.
                    title = (TextView) _layout.getChildAt(1);
                    subtitle = (TextView) _layout.getChildAt(2);
                    child = _layout.getChildAt(3);
                }


                if (child instanceof TextView) {
                    detail = (TextView) child;
                }

                if (child instanceof ImageView) {
                    thumbnail = (ImageView) child;
                }

                // Inside the nested layout, index 0 is the overlay and index 1 the detail text.
                if (child instanceof LinearLayout) {

                    detail = (TextView) ((LinearLayout) child).getChildAt(1);
                    overlay = (FrameLayout) ((LinearLayout) child).getChildAt(0);
                }
            } catch (Exception er) {
            }
        }
    }

    /**
     * Throws NullPointerException if subtitle was never resolved.
     */
    public void setSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setRootVisibility(int visibility) {
        root.setVisibility(visibility);
    }

}
