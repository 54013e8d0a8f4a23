/*
 * Shows a swipeable full-screen gallery of items copied from the shared play queue, starting at
 * the index passed in the intent. Each page decodes its image into a bitmap cache keyed by
 * position when it is created, and recycles that bitmap when it is destroyed. Tapping a page
 * toggles the fading control bar, while starting a gesture only hides it. The delete button opens
 * an action dialog; a confirming result arrives in onDialogResult, which removes the current item
 * from the database, the list and the cache, then rebuilds the pager and title.
 */
package com.lornelio.moviebox;

import I1.ActionDialog;
import I1.DepthPageTransformer;
import I1.DrawableWrapper;

import J1.PhotoView;
import J1.PhotoViewController.ViewTapListener;

import Z1.AppUtils;
import Z1.BitmapUtils;
import Z1.PlayQueue;

import P1.AppDatabase;

import S1.ActivityListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornelio.moviebox.customize.HackedViewPager;
import com.lornelio.moviebox.data.ContentItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageViewerActivity extends BaseActivity implements ActivityListener {
    /**
     * Flips as soon as a fade starts, before the animation finishes, so a quick second tap
     * reverses the direction.
     */
    private boolean controlsVisible = true;
    private LinearLayout controlsLayout;
    /**
     * Read from stored settings in onResume and written back in onPause.
     */
    private boolean guideShown = false;
    private HackedViewPager viewPager;
    private int currentIndex = 0;
    /**
     * Snapshot copied from the play queue in init, so removals here leave the queue itself
     * unchanged.
     */
    private ArrayList<ContentItemData> items;
    /**
     * Keys are pager positions, so they must be renumbered whenever an item is removed from the
     * list.
     */
    private Map<Integer, Bitmap> bitmapCache;
    private ImagePagerAdapter pagerAdapter;

    /**
     * Both methods read the outer list and cache, so init creates these before it attaches the
     * adapter.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private final Context context;
        private final ViewTapListener tapListener;

        ImagePagerAdapter(Context context, ViewTapListener listener) {
            this.context = context;
            tapListener = listener;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            // Each page object is the view itself, because instantiateItem returns the PhotoView
            // it adds.
            return view.equals(object);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(context);
            photoView.setOnViewTapListener(tapListener);
            // A non-empty preview path wins; only when it is empty is the first file path checked
            // on disk, and a missing file shows a fixed drawable with nothing cached.
            if (!TextUtils.isEmpty(items.get(position).getPreviewPath())) {
                if (!bitmapCache.containsKey(position))
                    decodeBitmap(items.get(position).getPreviewPath(), position, true);
                // If decodeBitmap hit an exception nothing was cached, get returns null and the
                // page stays blank.
                photoView.setImageBitmap(bitmapCache.get(position));
            } else {
                // Requires at least one file path; an empty path list throws here.
                if ((new File(items.get(position).getFilePaths().get(0))).exists()) {
                    if (!bitmapCache.containsKey(position))
                        decodeBitmap(items.get(position).getFilePaths().get(0), position, false);
                    photoView.setImageBitmap(bitmapCache.get(position));
                } else {
                    photoView.setImageResource(2131165758);
                }
            }

            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The drawable is cleared before recycling so the view no longer references the bitmap
            // being recycled.
            container.removeView((View) object);
            ((PhotoView) object).setImageDrawable(null);
            // Dropping the entry makes a later instantiateItem for this position decode again.
            Bitmap bitmap = bitmapCache.remove(position);
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
    }

    /**
     * Loads one image and falls back to a fixed resource when loading yields null or a recycled
     * bitmap. Any bitmap already cached at that position is recycled before the new one replaces
     * it. Exceptions leave the cache untouched, and nothing happens before init has created the
     * cache.
     */
    private void decodeBitmap(String path, int position, boolean isPreview) {
        if (TextUtils.isEmpty(path))
            return;
        if (bitmapCache != null) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapUtils.loadBitmap(context, path, isPreview);
                if(bitmap == null || bitmap.isRecycled())
                    bitmap = BitmapUtils.decodeResource(context, 2131165478);
                if (bitmapCache.get(position) != null) {
                    Bitmap old = bitmapCache.get(position);
                    if (old != null && !old.isRecycled())
                        old.recycle();
                }
                bitmapCache.put(position, bitmap);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Deletes the shown item from the database and the list, then moves each later cache key down
     * by one. For example, with five items and index 1 removed, the list size becomes 4, so i runs
     * from 2 to 4 and keys 2, 3, 4 become 1, 2, 3.
     */
    private void removeCurrentItem() {
        ContentItemData item = items.get(currentIndex);
        if (item == null)
            return;

        ArrayList<ContentItemData> arrayList = new ArrayList<>();
        arrayList.add(item);
        AppDatabase.getInstance(context).deleteItems(arrayList);
        items.remove(item);
        bitmapCache.remove(currentIndex);

        // Shift cached bitmaps after the removed position down by one
        for (int i = currentIndex + 1; i < items.size() + 1; i++) {
            if (bitmapCache.containsKey(i)) {
                Bitmap bitmap = bitmapCache.remove(i);
                if (bitmap != null)
                    bitmapCache.put(i - 1, bitmap);
            }
        }

        //清空列表
        if(items.isEmpty()) {
            pagerAdapter.notifyDataSetChanged();
            setNavMode(false);
        } else {
            // Deleting the last page steps back one: removing index 4 of 5 leaves 4 items, so the
            // index becomes 3.
            if(currentIndex >= items.size())
                currentIndex--;
            // Resetting the adapter rebuilds every page, since getItemPosition is not overridden
            // and notifyDataSetChanged alone would keep the existing pages.
            viewPager.setAdapter(pagerAdapter);
            if(currentIndex >= 0)
                viewPager.setCurrentItem(currentIndex);
            updateTitle();
        }

    }

    /**
     * Takes a View so it can serve as a click-listener method reference.
     */
    private void onDeleteClick(View unused) {
        showProgressDialog2();
    }

    /**
     * Replaces any open wait dialog with an action dialog that spans the screen width and sits at
     * the bottom. Passing this activity as the listener routes the outcome to onDialogResult. The
     * parent activity is used as context when this one is embedded.
     */
    private void showProgressDialog2() {
        try {
            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;
            }

            waitDialog = new ActionDialog(getParent() == null
                    ? this : getParent(), R.style.MyDialog,
                    6, "", this);
            waitDialog.show();

            final Window window = waitDialog.getWindow();
            if (window != null) {
                final WindowManager.LayoutParams params = window.getAttributes();
                params.width = AppUtils.getScreenWidth(this);
                window.setAttributes(params);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception ignore) {

        }
    }


    /**
     * Fades the bar over 300 ms; on fade-out, GONE is set only when the animation ends, so the bar
     * stays visible while it fades.
     */
    private void toggleControls() {
        if (!controlsVisible) {
            controlsLayout.setVisibility(View.VISIBLE);
            controlsLayout.setAlpha(0.0f);
            // Clearing the listener keeps a pending fade-out end callback from hiding the bar
            // again after it has been shown.
            controlsLayout.animate().alpha(1.0f).setDuration(300).setListener(null);
            controlsVisible = true;
        } else {
            controlsLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    controlsLayout.setVisibility(View.GONE);
                }
            });
            controlsVisible = false;
        }
    }

    /**
     * The number comes from the pager's current item and the title from the list index; the third
     * of seven shows "Name (3 / 7)".
     */
    private void updateTitle() {
        String caption = items.get(currentIndex).getTitle();

        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter != null) {
            caption = String.format(Locale.US, "%s (%d / %d)", caption, viewPager.getCurrentItem() + 1, adapter.getCount());
            bannerHolder.titleView.setText(caption);
        }
    }

    private void init() {
        fullScreen = true;

        controlsLayout = findViewById(R.id.controls_layout);
        viewPager = findViewById(R.id.view_pager);
        Intent intent = getIntent();
        // An early finish leaves the list, cache and adapter null.
        if (intent == null) {
            finish();
            return;
        }
        currentIndex = intent.getIntExtra("PlayIdx", 0);
        items = new ArrayList<>(PlayQueue.getInstance().getItems());
        if (items.isEmpty()) {
            finish();
            return;
        }
        bitmapCache = new HashMap<>(items.size());
        pagerAdapter = new ImagePagerAdapter(this, new ViewTapListener() {
            @Override
            public void onGestureStart() {
                if (controlsVisible) {
                    controlsLayout.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            controlsLayout.setVisibility(View.GONE);
                        }
                    });
                    controlsVisible = false;
                }
            }

            @Override
            public void onViewTap(View view, float x, float y) {
                toggleControls();
            }
        });
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateTitle();

                // Items flagged as new trigger a broadcast limited to this app's package that
                // carries the content id.
                if (items.get(currentIndex).getNewFlag() == 1) {
                    final Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
                    intent.setPackage("com.lornelio.moviebox");
                    intent.putExtra("ContentHid", items.get(currentIndex).getContentHid());
                    sendBroadcast(intent);
                }

                viewPager.setCurrentItem(currentIndex);
            }
        });
        // Index 0 is already the pager's default page.
        if (currentIndex > 0)
            viewPager.setCurrentItem(currentIndex);

        setupBannerView();
        updateTitle();

        bannerHolder.logoView.setVisibility(View.INVISIBLE);
        bannerHolder.menuButton.setVisibility(View.GONE);
        bannerHolder.backButton.setVisibility(View.VISIBLE);

        bannerHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bannerHolder.titleView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        bannerHolder.actionButton.setVisibility(View.VISIBLE);
        bannerHolder.actionButton.setImageDrawable(new DrawableWrapper(
                ResourcesCompat.getDrawable(getResources(), R.drawable.icon_delete, getTheme()),
                null, null));
        bannerHolder.actionButton.setEnabled(true);
        bannerHolder.actionButton.setOnClickListener(this::onDeleteClick);
    }


    @Override
    public void onDialogResult(int code, String message) {
        // Code 0 confirms the deletion; any other code only closes the dialog.
        dismissWaitDialog();
        if (code == 0)
            removeCurrentItem();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppUtils.setGuideShown(context, guideShown);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the stored flag is unset, it is stored as true, but guideShown keeps false, which
        // onPause then writes back.
        guideShown = AppUtils.isGuideShown(context);
        if (!guideShown)
            AppUtils.setGuideShown(context, true);

        setTabBarVisible(false);
    }
}
