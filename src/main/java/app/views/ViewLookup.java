package app.views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a view by id among the children of a binding's root, as the binding classes expect: the
 * root itself is not matched, and null means no child has the id.
 */
public class ViewLookup {

    public static View findChildView(View rootView, int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup rootViewGroup = (ViewGroup) rootView;
        for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
            View view = rootViewGroup.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
