/*
 * Shows the items held by ContentSelection as a swipeable pager of zoomable images, with a toolbar
 * title giving the item summary and its place, such as "Name (3 / 10)". The pager adapter decodes
 * each page's image when the page is built and stores it in bitmapCache under the list index, so
 * items, bitmapCache and position must be kept aligned whenever an item is removed. Tapping the
 * image fades the toolbar in or out, and tapping outside it only hides it. The options icon opens
 * ContentOptionsDialog, whose action 0 comes back through onActionSelected to delete the current
 * item from PlaylistStore and broadcast a content list refresh. While the screen is in front,
 * system auto-rotate is forced on, and the earlier value is restored on pause.
 */
package com.lornelio.moviebox.activity.file;

import app.listener.ActionMenuListener;

import app.theme.ThemeColors;

import app.media.AppUtils;
import app.media.BitmapHelper;
import app.media.ContentSelection;

import app.database.PlaylistStore;

import app.dialog.ContentOptionsDialog;
import app.dialog.DepthPageTransformer;

import photo.GestureEvents.OnViewTapListener;
import photo.ZoomImageView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lornelio.moviebox.R;
import com.lornelio.moviebox.activity.BaseActivity;
import com.lornelio.moviebox.customize.HackedViewPager;
import com.lornelio.moviebox.data.ContentItemData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ImageViewerActivity extends BaseActivity implements ActionMenuListener {
    /**
     * Index into items of the page on screen; onPageSelected updates it, deletion clamps it, and
     * updateTitle reads the summary from it.
     */
    private int position = 0;
    /**
     * Holds whether auto-rotate was already enabled when the screen resumed, so onPause can write
     * that value back.
     */
    private boolean keepScreenOn = false;
    private HackedViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Flipped as soon as a fade starts rather than when it ends, so a quick second tap already
     * sees the new state.
     */
    private boolean controlsVisible = true;
    private ArrayList<ContentItemData> items;
    /**
     * Keyed by page index; a replaced bitmap is recycled before it is overwritten, and deleting an
     * item shifts the later keys down by one.
     */
    private Map<Integer, Bitmap> bitmapCache;

    /**
     * Every action first dismisses the progress dialog; only id 0 (delete) does anything more.
     */
    @Override
    public void onActionSelected(int actionId, String extra) {
        dismissProgressDialog();

        switch (actionId) {
            case 0:
                deleteCurrentItem();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, ThemeColors.getBackgroundColorRes())));
        setContentView(R.layout.activity_slideshow);
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean iRet = super.onCreateOptionsMenu(menu);

        titleMenuItem.setIcon(R.drawable.icon_options_selector);
        setTitleVisible(true);

        return iRet;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int iId = item.getItemId();
        if (iId == R.id.action_title) {
            showActionSheet();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Puts back the auto-rotate setting recorded in onResume, so forcing it on only lasts
        // while this screen is in front.
        AppUtils.setAutoOrientationEnabled(context, keepScreenOn);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recorded before forcing rotation on; for example, if rotation was off it is switched on
        // here and turned off again in onPause.
        keepScreenOn = AppUtils.isAutoOrientationEnabled(context);
        if (!keepScreenOn) {
            AppUtils.setAutoOrientationEnabled(context, true);
        }
    }

    private void init() {
        flag = true;
        viewPager = findViewById(R.id.view_pager);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        position = intent.getIntExtra("PlayIdx", 0);

        // Copied into a new list, so deletions on this screen change only this list; an empty
        // selection closes the screen at once.
        items = new ArrayList<>(ContentSelection.getInstance().getSelected());
        if (items.isEmpty()) {
            finish();
            return;
        }

        // 初始化缓存
        bitmapCache = new HashMap<>(items.size());

        // 初始化 Adapter
        pagerAdapter = new ImagePagerAdapter(this, new OnViewTapListener() {
            @Override
            public void onOutsideTap() {
                // An outside tap can only hide the toolbar; showing it again needs a tap on the
                // photo.
                if (controlsVisible) {
                    toolbar.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    toolbar.setVisibility(View.GONE);
                                }
                            });
                    controlsVisible = false;
                }
            }

            @Override
            public void onPhotoTap(View view, float x, float y) {
                toggleControls();
            }
        });

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ImageViewerActivity.this.position = position;
                updateTitle();

                // When the selected item's episode count is exactly 1, its title is broadcast as
                // "ContentHid" to the app's own package.
                if (items.get(ImageViewerActivity.this.position).getEpisodeCount() == 1) {
                    Intent intent = new Intent("com.lornelio.moviebox.refresh.new.flag");
                    intent.setPackage("com.lornelio.moviebox");
                    intent.putExtra("ContentHid", items.get(ImageViewerActivity.this.position).getTitle());
                    sendBroadcast(intent);
                }

                viewPager.setCurrentItem(ImageViewerActivity.this.position);
            }
        });

        // 设置初始位置
        if (position > 0) {
            viewPager.setCurrentItem(position);
        }

        updateTitle();

        initToolbar3();
    }

    /**
     * Decodes the image through BitmapHelper and falls back to movies_bg when the result is null
     * or recycled. An empty path or missing cache leaves the cache untouched, and any exception is
     * swallowed, so the caller then reads null from the cache.
     */
    private void loadBitmap(String imagePath, int position, boolean fitFlag) {
        try {
            if (TextUtils.isEmpty(imagePath) || (bitmapCache == null)) {
                return;
            }

            Bitmap bitmap = BitmapHelper.loadBitmap(context, imagePath, fitFlag);

            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapHelper.decodeResource(context, R.drawable.movies_bg);
            }

            // The old bitmap at this index is recycled so that its memory is freed before the new
            // one takes the slot.
            if (bitmapCache.get(position) != null) {
                Bitmap oldBitmap = bitmapCache.get(position);
                if (oldBitmap != null && !oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
            }

            bitmapCache.put(position, bitmap);
        } catch (Exception ignored) {
        }
    }

    private void showActionSheet() {
        try {
            if (busyDialog != null) {
                busyDialog.dismiss();
                busyDialog = null;
            }

            // The dialog uses the parent activity as its context when this screen is hosted inside
            // another activity.
            busyDialog = new ContentOptionsDialog(this.getParent() == null ? this : this.getParent(), R.style.ImageDialogTheme, 6, "", this);
            busyDialog.show();

            Window window = busyDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Stretched to the full screen width and anchored to the bottom, so the dialog
                // shows as a sheet.
                layoutParams.width = AppUtils.getScreenWidth(this);
                window.setAttributes(layoutParams);
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Steps run in order: remove from the database, drop the item and its bitmap, shift the later
     * cache keys, broadcast a refresh, then rebuild the pager or close the screen if nothing is
     * left.
     */
    private void deleteCurrentItem() {
        ContentItemData currentItem = items.get(position);
        if (currentItem == null) {
            return;
        }

        ArrayList<ContentItemData> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(currentItem);

        // ====== 1. 数据库删除 ======
        PlaylistStore.getInstance(context).deleteContents(itemsToDelete);

        // ====== 2. 列表同步 ======
        items.remove(currentItem);
        bitmapCache.remove(position);

        // 把后面的缓存往前移动
        for (int i = position + 1; i < items.size() + 1; i++) {
            if (bitmapCache.containsKey(i)) {
                Bitmap bm = bitmapCache.remove(i);
                if (bm != null) {
                    bitmapCache.put(i - 1, bm);
                }
            }
        }

        // ====== 3. 通知外面刷新列表 ======
        Intent intent = new Intent("com.lornelio.moviebox.refresh.content.list");
        intent.setPackage("com.lornelio.moviebox");
        sendBroadcast(intent);

        // ====== 4. 刷新界面 ======
        if (items.isEmpty()) {
            finish(); // 删完就退出
        } else {
            // 校正当前索引
            if (position >= items.size()) {
                position = items.size() - 1;
            }

            // Setting the adapter again makes the pager rebuild its pages from the shortened list
            // instead of keeping views of the removed item.
            viewPager.setAdapter(pagerAdapter);

            // 重新定位
            if (position >= 0) {
                viewPager.setCurrentItem(position);
            }

            updateTitle();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void toggleControls() {
        if (!controlsVisible) {
            // 显示控制条（淡入）
            toolbar.setVisibility(View.VISIBLE);
            // Starting from alpha 0 makes the fade run fully, and clearing the listener stops an
            // earlier hide listener from setting GONE when this fade-in ends.
            toolbar.setAlpha(0f);
            toolbar.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .setListener(null);
            controlsVisible = true;
        } else {
            // 隐藏控制条（淡出）
            toolbar.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            toolbar.setVisibility(View.GONE);
                        }
                    });
            controlsVisible = false;
        }
    }

    /**
     * The numerator is the pager's current page plus one and the total is the adapter count; the
     * second of 10 pages gives "Summary (2 / 10)".
     */
    private void updateTitle() {
        int current = viewPager.getCurrentItem() + 1;
        int total = (viewPager.getAdapter() != null) ? viewPager.getAdapter().getCount() : 0;

        // 生成文本
        String title;
        title = String.format(Locale.getDefault(), "%s (%d / %d)", items.get(position).getSummary(), current, total);

        // 在 toolbar 里显示
        toolbarTitle.setText(title);
    }

    public void initToolbar3() {
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        toolbarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        toolbarTitle.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    }

    /**
     * Reads the activity's items and bitmapCache directly, so getCount follows deletions as soon
     * as the adapter is set again.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        private final Context context;
        private final OnViewTapListener tapListener;

        ImagePagerAdapter(Context context, OnViewTapListener tapListener) {
            this.context = context;
            this.tapListener = tapListener;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ZoomImageView photoView = new ZoomImageView(context);
            photoView.setOnViewTapListener(tapListener);
            // A backdrop URL takes priority; otherwise the first tag is treated as a local file
            // path, and a missing file shows the error image.
            if (!TextUtils.isEmpty(items.get(position).getBackdropUrl())) {
                // A cached bitmap is reused when a page is built again after swiping away and
                // back, so it is not decoded twice.
                if (!bitmapCache.containsKey(position)) {
                    loadBitmap(items.get(position).getBackdropUrl(), position, true);
                }
                photoView.setImageBitmap(bitmapCache.get(position));
            } else {
                File file = new File(items.get(position).getTags().get(0));
                if (file.exists()) {
                    if (!bitmapCache.containsKey(position)) {
                        loadBitmap(items.get(position).getTags().get(0), position, false);
                    }
                    photoView.setImageBitmap(bitmapCache.get(position));
                } else {
                    photoView.setImageResource(R.drawable.ic_error_image);
                }
            }
            container.addView(photoView);
            return photoView;
        }

        @Override
        public boolean isViewFromObject(View view, @NonNull Object object) {
            // instantiateItem returns the page view itself, so the view is its own key.
            return view.equals(object);
        }
    }
}
