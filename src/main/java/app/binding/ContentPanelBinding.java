/*
 * Holds typed references to the views of the content_panel layout so callers reach them without
 * repeated lookups. inflate builds the view tree, optionally adds it to a parent, then hands the
 * root to bind. bind finds each required child by ID and either returns a binding with every field
 * set or throws naming the first missing ID. All fields are set once in the private constructor,
 * so a binding stays tied to the one view tree it was built from.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.views.ViewLookup;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;

public final class ContentPanelBinding {
  /**
   * Root of the inflated tree; private, and reached only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecycleExceptionImageView closeImage;

  @NonNull
  public final LinearLayout headerLayout;

  @NonNull
  public final LinearLayout actionLayout;

  /**
   * Filled from the view whose ID is empty_layout, not from an ID named after content.
   */
  @NonNull
  public final RelativeLayout contentLayout;

  @NonNull
  public final RelativeLayout footerLayout;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView titleText;

  private ContentPanelBinding(@NonNull FrameLayout rootView,
      @NonNull RecycleExceptionImageView closeImage, @NonNull LinearLayout headerLayout,
      @NonNull LinearLayout actionLayout, @NonNull RelativeLayout contentLayout,
      @NonNull RelativeLayout footerLayout, @NonNull RecyclerView recyclerView,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.closeImage = closeImage;
    this.headerLayout = headerLayout;
    this.actionLayout = actionLayout;
    this.contentLayout = contentLayout;
    this.footerLayout = footerLayout;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the parent can supply layout params without the view
    // being added yet; the add happens below only on request, and bind runs on the same root
    // either way.
    View root = inflater.inflate(R.layout.content_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentPanelBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    // The labelled block lets any failed lookup jump straight to the error path with id still
    // holding that lookup's ID; for example, if header_layout is absent, id equals
    // R.id.header_layout when the block exits.
    missingId: {
      id = R.id.close_image;
      RecycleExceptionImageView closeImage =
          (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (closeImage == null) {
        break missingId;
      }

      id = R.id.header_layout;
      LinearLayout headerLayout = (LinearLayout) ViewLookup.findChildView(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      id = R.id.action_layout;
      LinearLayout actionLayout = (LinearLayout) ViewLookup.findChildView(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      id = R.id.empty_layout;
      RelativeLayout contentLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.footer_layout;
      RelativeLayout footerLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (footerLayout == null) {
        break missingId;
      }

      id = R.id.panel_recycler_view;
      RecyclerView recyclerView = (RecyclerView) ViewLookup.findChildView(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.panel_title;
      TextView titleText = (TextView) ViewLookup.findChildView(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast requires the layout's root to be a
      // FrameLayout, else a ClassCastException is thrown.
      return new ContentPanelBinding((FrameLayout) rootView, closeImage, headerLayout, actionLayout,
          contentLayout, footerLayout, recyclerView, titleText);
    }
    // getResourceName turns the int ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
