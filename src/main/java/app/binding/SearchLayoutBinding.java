/*
 * Binds the search_layout layout to typed fields: the search input, clear and back images, the
 * root as content layout, an empty-state layout, a recycler view and a divider. inflate creates
 * the tree and passes its root to bind, which finds the six child views by ID in field order. bind
 * returns a fully populated binding or throws a NullPointerException naming the first missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.views.ViewLookup;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;

public final class SearchLayoutBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final RecycleExceptionImageView clearImage;

  @NonNull
  public final RecycleExceptionImageView backImage;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final RecyclerView recyclerView;

  /**
   * Held as a plain View; bind needs only that it exists.
   */
  @NonNull
  public final View divider;

  private SearchLayoutBinding(@NonNull LinearLayout rootView, @NonNull EditText searchInput,
      @NonNull RecycleExceptionImageView clearImage,
      @NonNull RecycleExceptionImageView backImage, @NonNull LinearLayout contentLayout,
      @NonNull RelativeLayout emptyLayout, @NonNull RecyclerView recyclerView,
      @NonNull View divider) {
    this.rootView = rootView;
    this.searchInput = searchInput;
    this.clearImage = clearImage;
    this.backImage = backImage;
    this.contentLayout = contentLayout;
    this.emptyLayout = emptyLayout;
    this.recyclerView = recyclerView;
    this.divider = divider;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the tree with no parent and leaves attaching to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the returned view is the layout's own LinearLayout root, which bind
    // casts.
    View root = inflater.inflate(R.layout.search_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchLayoutBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.search_input;
      EditText searchInput = (EditText) ViewLookup.findChildView(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // Both image views use the custom image type; the cast throws ClassCastException if the
      // layout puts another view class under these IDs.
      id = R.id.clear_image;
      RecycleExceptionImageView clearImage =
          (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (clearImage == null) {
        break missingId;
      }

      id = R.id.back_image;
      RecycleExceptionImageView backImage =
          (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (backImage == null) {
        break missingId;
      }

      // The root is reused as contentLayout, so that field always equals getRoot.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.empty_layout;
      RelativeLayout emptyLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      // The list here comes from tab_recycler_view rather than the recycler IDs used by the list
      // bindings.
      id = R.id.tab_recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookup.findChildView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.divider;
      // The divider is the last lookup, so it is reported only when all earlier views exist.
      View divider = ViewLookup.findChildView(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Reached only after all six lookups return views.
      return new SearchLayoutBinding((LinearLayout) rootView, searchInput, clearImage, backImage,
          contentLayout, emptyLayout, recyclerView, divider);
    }
    // Converts the failing ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
