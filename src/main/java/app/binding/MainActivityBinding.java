/*
 * Gives typed access to the views of the main_activity layout: the bottom navigation, the three
 * tab icons and their layouts, the title, a divider, two pagers and a banner area. inflate creates
 * the tree and passes its root to bind; bind looks up the twelve children in a fixed order and
 * stops at the first one missing. On success every field is non-null and fixed for the binding's
 * life; on failure a NullPointerException names the missing ID.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import app.views.ViewLookup;
import com.lornelio.moviebox.R;
import com.lornelio.moviebox.customize.SmoothScrollViewPager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class MainActivityBinding {
  /**
   * Root of the layout, exposed only through getRoot; bind casts to it, so the layout's root must
   * be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final ImageView homeTab;

  @NonNull
  public final ImageView discoverTab;

  @NonNull
  public final ImageView mineTab;

  @NonNull
  public final RelativeLayout homeTabLayout;

  @NonNull
  public final RelativeLayout discoverTabLayout;

  @NonNull
  public final RelativeLayout mineTabLayout;

  @NonNull
  public final TextView titleText;

  /**
   * Kept as a plain View since only its presence and position matter to the binding, no view
   * subtype.
   */
  @NonNull
  public final View divider;

  /**
   * Two pager fields are kept: this one of the custom type from view_pager, and a ViewPager2 from
   * pager2; both must be present for bind to succeed.
   */
  @NonNull
  public final SmoothScrollViewPager viewPager;

  @NonNull
  public final ViewPager2 pager2;

  @NonNull
  public final RelativeLayout bannerLayout;

  private MainActivityBinding(@NonNull FrameLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull ImageView homeTab,
      @NonNull ImageView discoverTab, @NonNull ImageView mineTab,
      @NonNull RelativeLayout homeTabLayout, @NonNull RelativeLayout discoverTabLayout,
      @NonNull RelativeLayout mineTabLayout, @NonNull TextView titleText, @NonNull View divider,
      @NonNull SmoothScrollViewPager viewPager, @NonNull ViewPager2 pager2,
      @NonNull RelativeLayout bannerLayout) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.homeTab = homeTab;
    this.discoverTab = discoverTab;
    this.mineTab = mineTab;
    this.homeTabLayout = homeTabLayout;
    this.discoverTabLayout = discoverTabLayout;
    this.mineTabLayout = mineTabLayout;
    this.titleText = titleText;
    this.divider = divider;
    this.viewPager = viewPager;
    this.pager2 = pager2;
    this.bannerLayout = bannerLayout;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Overload for callers with no parent: nothing is attached and no parent layout params are
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the returned root as the layout's own root, which
    // bind needs for its cast.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    // Each lookup sets id first so that a missing view can be reported by name.
    int id;
    // Lookups run in field order; the first null leaves the block with id set to that view's ID,
    // so later views are not searched.
    missingId: {
      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = (BottomNavigationView) ViewLookup.findChildView(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.home_tab;
      ImageView homeTab = (ImageView) ViewLookup.findChildView(rootView, id);
      if (homeTab == null) {
        break missingId;
      }

      id = R.id.discover_tab;
      ImageView discoverTab = (ImageView) ViewLookup.findChildView(rootView, id);
      if (discoverTab == null) {
        break missingId;
      }

      id = R.id.mine_tab;
      ImageView mineTab = (ImageView) ViewLookup.findChildView(rootView, id);
      if (mineTab == null) {
        break missingId;
      }

      id = R.id.home_tab_layout;
      RelativeLayout homeTabLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (homeTabLayout == null) {
        break missingId;
      }

      id = R.id.discover_tab_layout;
      RelativeLayout discoverTabLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (discoverTabLayout == null) {
        break missingId;
      }

      id = R.id.mine_tab_layout;
      RelativeLayout mineTabLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (mineTabLayout == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = (TextView) ViewLookup.findChildView(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.main_divider;
      // No cast is needed because the field is a plain View.
      View divider = ViewLookup.findChildView(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.view_pager;
      // Casts to the custom pager type; a view of another class under view_pager throws
      // ClassCastException here rather than the missing-view error.
      SmoothScrollViewPager viewPager = (SmoothScrollViewPager) ViewLookup.findChildView(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.pager2;
      ViewPager2 pager2 = (ViewPager2) ViewLookup.findChildView(rootView, id);
      if (pager2 == null) {
        break missingId;
      }

      id = R.id.banner_layout;
      RelativeLayout bannerLayout = (RelativeLayout) ViewLookup.findChildView(rootView, id);
      if (bannerLayout == null) {
        break missingId;
      }

      // Reached only after all twelve lookups return non-null views.
      return new MainActivityBinding((FrameLayout) rootView, bottomNav, homeTab, discoverTab,
          mineTab, homeTabLayout, discoverTabLayout, mineTabLayout, titleText, divider, viewPager,
          pager2, bannerLayout);
    }
    // Resolves the failing int ID to its resource name so the exception message reads as a name,
    // not a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
