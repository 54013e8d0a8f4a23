/*
 * Binds the search_header layout to typed fields: a text input, the root as the content layout,
 * and a relative layout stored as actionLayout. inflate builds the tree and hands the root to
 * bind, which finds the two child views by ID. bind either returns a binding with all fields set
 * or throws a NullPointerException naming the missing ID.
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

import app.views.ViewLookup;
import com.lornelio.moviebox.R;

public final class SearchHeaderBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputText;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final RelativeLayout actionLayout;

  private SearchHeaderBinding(@NonNull LinearLayout rootView, @NonNull EditText inputText,
      @NonNull LinearLayout contentLayout, @NonNull RelativeLayout actionLayout) {
    this.rootView = rootView;
    this.inputText = inputText;
    this.contentLayout = contentLayout;
    this.actionLayout = actionLayout;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No-parent overload; the root is not attached and gets no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.search_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchHeaderBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      // input_text is looked up first, so if both it and empty_layout are missing the message
      // names input_text.
      id = R.id.input_text;
      EditText inputText = (EditText) ViewLookup.findChildView(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      // The root itself is the content layout; being the root, it needs no lookup and cannot be
      // missing.
      LinearLayout contentLayout = (LinearLayout) rootView;

      // actionLayout is filled from the view with ID empty_layout.
      id = R.id.empty_layout;
      RelativeLayout actionLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (actionLayout == null) {
        break missingId;
      }

      return new SearchHeaderBinding((LinearLayout) rootView, inputText, contentLayout,
          actionLayout);
    }
    // Only reached via a break; id holds the ID of the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
