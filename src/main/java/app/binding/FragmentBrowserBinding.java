package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.views.ViewLookup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.NonSwipeableViewPager;
import com.lornelio.moviebox.customize.RecycleExceptionImageView;

/**
 * Views of fragment_browser. Every field is required, and any view that is absent makes bind throw.
 */
public final class FragmentBrowserBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton addButton;

  @NonNull
  public final RecycleExceptionImageView backButton;

  @NonNull
  public final RecycleExceptionImageView bookmarkButton;

  @NonNull
  public final RelativeLayout bottomDispLayout;

  @NonNull
  public final LinearLayout bottomPanel;

  @NonNull
  public final RecycleExceptionImageView favoriteButton;

  @NonNull
  public final RecycleExceptionImageView lockButton;

  @NonNull
  public final RelativeLayout statusBackLayout;

  @NonNull
  public final RelativeLayout statusBookmarkLayout;

  @NonNull
  public final RelativeLayout statusDownloadLayout;

  @NonNull
  public final RelativeLayout statusForwardLayout;

  @NonNull
  public final FrameLayout tabContainer;

  @NonNull
  public final HorizontalScrollView tabScroller;

  @NonNull
  public final NonSwipeableViewPager viewPager;

  private FragmentBrowserBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton addButton, @NonNull RecycleExceptionImageView backButton,
      @NonNull RecycleExceptionImageView bookmarkButton, @NonNull RelativeLayout bottomDispLayout,
      @NonNull LinearLayout bottomPanel, @NonNull RecycleExceptionImageView favoriteButton,
      @NonNull RecycleExceptionImageView lockButton, @NonNull RelativeLayout statusBackLayout,
      @NonNull RelativeLayout statusBookmarkLayout, @NonNull RelativeLayout statusDownloadLayout,
      @NonNull RelativeLayout statusForwardLayout, @NonNull FrameLayout tabContainer,
      @NonNull HorizontalScrollView tabScroller, @NonNull NonSwipeableViewPager viewPager) {
    this.rootView = rootView;
    this.addButton = addButton;
    this.backButton = backButton;
    this.bookmarkButton = bookmarkButton;
    this.bottomDispLayout = bottomDispLayout;
    this.bottomPanel = bottomPanel;
    this.favoriteButton = favoriteButton;
    this.lockButton = lockButton;
    this.statusBackLayout = statusBackLayout;
    this.statusBookmarkLayout = statusBookmarkLayout;
    this.statusDownloadLayout = statusDownloadLayout;
    this.statusForwardLayout = statusForwardLayout;
    this.tabContainer = tabContainer;
    this.tabScroller = tabScroller;
    this.viewPager = viewPager;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // If attachToParent is true, parent must be non-null or this throws.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.addButton;
      FloatingActionButton addButton = (FloatingActionButton) ViewLookup.findChildView(rootView, id);
      if (addButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      RecycleExceptionImageView backButton = (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bookmarkButton;
      RecycleExceptionImageView bookmarkButton = (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (bookmarkButton == null) {
        break missingId;
      }

      id = R.id.bottomDispLayout;
      RelativeLayout bottomDispLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (bottomDispLayout == null) {
        break missingId;
      }

      id = R.id.bottomPanel;
      LinearLayout bottomPanel = (LinearLayout) ViewLookup.findChildView(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      RecycleExceptionImageView favoriteButton = (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (favoriteButton == null) {
        break missingId;
      }

      id = R.id.lockButton;
      RecycleExceptionImageView lockButton = (RecycleExceptionImageView) ViewLookup.findChildView(rootView, id);
      if (lockButton == null) {
        break missingId;
      }

      id = R.id.statusBackLayout;
      RelativeLayout statusBackLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (statusBackLayout == null) {
        break missingId;
      }

      id = R.id.statusBookmarkLayout;
      RelativeLayout statusBookmarkLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (statusBookmarkLayout == null) {
        break missingId;
      }

      id = R.id.statusDownloadLayout;
      RelativeLayout statusDownloadLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (statusDownloadLayout == null) {
        break missingId;
      }

      id = R.id.statusForwardLayout;
      RelativeLayout statusForwardLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (statusForwardLayout == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      FrameLayout tabContainer = (FrameLayout) ViewLookup.findChildView(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      id = R.id.tabScroller;
      HorizontalScrollView tabScroller = (HorizontalScrollView) ViewLookup.findChildView(rootView, id);
      if (tabScroller == null) {
        break missingId;
      }

      id = R.id.viewPager;
      NonSwipeableViewPager viewPager = (NonSwipeableViewPager) ViewLookup.findChildView(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      return new FragmentBrowserBinding((FrameLayout) rootView, addButton, backButton,
          bookmarkButton, bottomDispLayout, bottomPanel, favoriteButton, lockButton,
          statusBackLayout, statusBookmarkLayout, statusDownloadLayout, statusForwardLayout,
          tabContainer, tabScroller, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
