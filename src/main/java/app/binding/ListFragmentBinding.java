/*
 * Binds the list_fragment layout to typed fields. inflate creates the tree, with no parent by
 * default, and passes its root to bind, which resolves the empty-state layout and the recycler
 * view by ID. bind either returns a binding with every field set or throws a NullPointerException
 * naming the missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.views.ViewLookup;
import com.lornelio.moviebox.R;

public final class ListFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final RecyclerView recyclerView;

  private ListFragmentBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull RelativeLayout emptyLayout, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.emptyLayout = emptyLayout;
    this.recyclerView = recyclerView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: with no parent the root gets no parent-derived layout params and is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFragmentBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      // The root itself serves as contentLayout, so getRoot and contentLayout return the same
      // object; no lookup is needed and it cannot be missing.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.empty_layout;
      RelativeLayout emptyLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      // Uses recycler_view; the sibling list bindings look for other recycler IDs, so each binding
      // fits only its own layout.
      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookup.findChildView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new ListFragmentBinding((LinearLayout) rootView, contentLayout, emptyLayout,
          recyclerView);
    }
    // Only reached through a break, with id naming the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
