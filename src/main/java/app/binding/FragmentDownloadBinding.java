package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.views.ViewLookup;
import com.google.android.material.tabs.TabLayout;
import com.lornelio.moviebox.R;

/**
 * Views of fragment_download: the download list, the history panel with its tabs and list, and
 * the ad container.
 */
public final class FragmentDownloadBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final ListView downloadListView;

  @NonNull
  public final LinearLayout historyLayout;

  @NonNull
  public final ListView historyListView;

  @NonNull
  public final TabLayout historyTabs;

  private FragmentDownloadBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull ListView downloadListView, @NonNull LinearLayout historyLayout,
      @NonNull ListView historyListView, @NonNull TabLayout historyTabs) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.downloadListView = downloadListView;
    this.historyLayout = historyLayout;
    this.historyListView = historyListView;
    this.historyTabs = historyTabs;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null or this throws.
    View root = inflater.inflate(R.layout.fragment_download, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = (FrameLayout) ViewLookup.findChildView(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.download_list_view;
      ListView downloadListView = (ListView) ViewLookup.findChildView(rootView, id);
      if (downloadListView == null) {
        break missingId;
      }

      id = R.id.history_layout;
      LinearLayout historyLayout = (LinearLayout) ViewLookup.findChildView(rootView, id);
      if (historyLayout == null) {
        break missingId;
      }

      id = R.id.history_list_view;
      ListView historyListView = (ListView) ViewLookup.findChildView(rootView, id);
      if (historyListView == null) {
        break missingId;
      }

      id = R.id.history_tabs;
      TabLayout historyTabs = (TabLayout) ViewLookup.findChildView(rootView, id);
      if (historyTabs == null) {
        break missingId;
      }

      return new FragmentDownloadBinding((LinearLayout) rootView, adContainer, downloadListView,
          historyLayout, historyListView, historyTabs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
