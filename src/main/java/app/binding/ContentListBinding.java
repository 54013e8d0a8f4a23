package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.views.ViewLookup;
import com.lornelio.moviebox.R;

/**
 * Views of content_list: the search bar, the content list and the loading overlay with its
 * status line.
 */
public final class ContentListBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout searchBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout loadingLayout;

  @NonNull
  public final TextView statusText;

  private ContentListBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout searchBar,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout loadingLayout,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.searchBar = searchBar;
    this.recyclerView = recyclerView;
    this.loadingLayout = loadingLayout;
    this.statusText = statusText;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null or this throws.
    View root = inflater.inflate(R.layout.content_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentListBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.search_bar;
      RelativeLayout searchBar = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookup.findChildView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.loading_layout;
      LinearLayout loadingLayout = (LinearLayout) ViewLookup.findChildView(rootView, id);
      if (loadingLayout == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = (TextView) ViewLookup.findChildView(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      return new ContentListBinding((LinearLayout) rootView, searchBar, recyclerView,
          loadingLayout, statusText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
