/*
 * Full-screen image viewer opened with a list of image sources and a starting index.
 * initView(Bundle) reads the type extra before the no-argument initView builds the page list, so
 * the decoding mode is known when pages are made. ImageAdapter turns each entry into a zoomable
 * PhotoView loaded by Glide, either from the string itself or, for type 1, from a bitmap decoded
 * from base64. A row of dot views follows the selected page, and a tap on a photo or the back key
 * finishes the screen.
 */
package com.valleno.core.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.valleno.core.R;
import com.valleno.core.base.BaseActivity;
import com.valleno.core.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerActivity extends BaseActivity {

    public static final String INTENT_POSITION = "position";
    public static final String INTENT_IMGURLS = "imgurls";
    private LinearLayout guideGroup;
    /**
     * Holds one dot per page, in page order. onPageSelected indexes it by page position, so its
     * size has to match the adapter's count.
     */
    private List<View> guideViewList = new ArrayList<>();
    /**
     * Static, so startImagePagerActivity can hand the extra image to the next instance without an
     * intent extra. It outlives the screen and each start call overwrites it.
     */
    private static String imageUri;
    private int type = 0;// 1: entries are base64-encoded images

    /**
     * NEW_TASK starts the viewer in a new task if needed. CLEAR_TOP with SINGLE_TOP means a viewer
     * already on top receives the intent through onNewIntent instead of being created again.
     */
    public static void startImagePagerActivity(Activity activity, List<String> imgUrls, int position, int type, String uri) {
        imageUri = uri;
        Intent intent = new Intent(activity, ImagePagerActivity.class);
        // The list is copied because putStringArrayListExtra needs an ArrayList. A null imgUrls
        // makes the copy constructor throw.
        intent.putStringArrayListExtra(INTENT_IMGURLS, new ArrayList<String>(imgUrls));
        intent.putExtra(INTENT_POSITION, position);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen directly and returns true, so the base class never sees the
        // key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initView() {
        ViewPager viewPager = findViewById(R.id.pager);
        guideGroup = findViewById(R.id.guideGroup);
        // The position defaults to 0 when the extra is absent. It is not checked against the list
        // size.
        int pagerPosition = getIntent().getIntExtra(INTENT_POSITION, 0);
        ArrayList<String> urls = new ArrayList<>(getIntent().getStringArrayListExtra(INTENT_IMGURLS));
        // In base64 mode the extra image is appended as the last page of a copy, so the intent's
        // list stays as sent and a recreated screen shows the same pages.
        if (type == 1) {
            urls.add(imageUri);
        }
        ImageAdapter pagerAdapter = new ImageAdapter(this);
        pagerAdapter.setDatas(urls);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On page 2 of 4, dot 2 becomes selected and dots 0, 1 and 3 are cleared. The
                // selected state drives each dot's selector background.
                for (int i = 0; i < guideViewList.size(); i++) {
                    guideViewList.get(i).setSelected(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Any onPageSelected fired here finds the dot list still empty. addGuideView then marks
        // the starting dot itself.
        viewPager.setCurrentItem(pagerPosition);
        addGuideView(guideGroup, pagerPosition, urls);
    }

    private void addGuideView(LinearLayout guideLayout, int currentIndex, ArrayList<String> mImageUrlList) {
        // With no entries no dots are made, and both the list and the layout are left as they
        // were.
        if (mImageUrlList == null || mImageUrlList.size() <= 0) {
            return;
        }
        guideViewList.clear();
        for (int i = 0; i < mImageUrlList.size(); i++) {
            View view = new View(this);
            view.setBackgroundResource(R.drawable.mhd_selector_guide_bg);
            view.setSelected(i == currentIndex);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.gudieview_width),
                    getResources().getDimensionPixelSize(R.dimen.gudieview_heigh));
            // The left margin is 10 raw pixels, not a dimension resource, so the gap does not
            // scale with screen density.
            params.setMargins(10, 0, 0, 0);
            guideLayout.addView(view, params);
            guideViewList.add(view);

        }
    }


    @Override
    protected void initWindow() {
        window();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.mhd_activity_image_pager;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {

        // type must be set before initView runs, because initView appends imageUri only in type 1
        // and the adapter picks its decoding branch from it.
        type = getIntent().getIntExtra("type", 0);
        initView();
    }

    @Override
    protected void initData() {

    }

    private class ImageAdapter extends PagerAdapter {
        private List<String> datas = new ArrayList<>();
        private Context context;
        private LayoutInflater inflater;
        /**
         * DiskCacheStrategy.ALL caches both the source and the transformed image on disk.
         * fitCenter scales each image to fit inside the view without cropping.
         */
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter();

        public ImageAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        /**
         * A null list is ignored and the previous list stays. A non-null list is kept by
         * reference, not copied.
         */
        public void setDatas(List<String> datas) {
            if (datas != null)
                this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // The page is inflated unattached so it can be inserted at index 0 below. Its root
            // must be a FrameLayout for the spinner cast to hold.
            View imageLayout = inflater.inflate(R.layout.mhd_item_image_pager, view, false);
            if (imageLayout != null) {
                PhotoView imageView = imageLayout.findViewById(R.id.image);

                imageView.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView view, float x, float y) {
                        finish();
                    }
                });


                // Each page gets its own spinner, built in code and centered over the photo. The
                // Glide target below hides it when the load succeeds or fails.
                final ProgressBar spinner = new ProgressBar(context);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                spinner.setLayoutParams(params);

                ((FrameLayout) imageLayout).addView(spinner);
                if (type == 1) {
                    // In base64 mode every entry, including the appended imageUri, is decoded to a
                    // bitmap before Glide sees it. Otherwise the string goes to Glide unchanged,
                    // for example a URL or a file path.
                    initImage(imageView, spinner, Utils.base64ToBitmap(datas.get(position)));
                } else {
                    initImage(imageView, spinner, datas.get(position));
                }
                spinner.setVisibility(View.VISIBLE);
                // The page view itself is the key object returned, which is why isViewFromObject
                // compares with equals and destroyItem casts it back to View.
                view.addView(imageLayout, 0);
            }
            return imageLayout;
        }

        private void initImage(ImageView imageView, ProgressBar spinner, Object object) {
            Glide.with(context)
                    .load(object)
                    .apply(options)
                    .thumbnail(0.1f)
                    .into(new DrawableImageViewTarget(imageView) {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            spinner.setVisibility(View.VISIBLE);
                            super.onLoadStarted(placeholder);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            spinner.setVisibility(View.GONE);
                            super.onLoadFailed(errorDrawable);
                        }


                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            spinner.setVisibility(View.GONE);
                            super.onResourceReady(resource, transition);
                        }
                    });


        }


        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view.equals(obj);
        }

        /**
         * Nothing is saved or restored, so after recreation the pager rebuilds from the intent
         * extras alone.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
