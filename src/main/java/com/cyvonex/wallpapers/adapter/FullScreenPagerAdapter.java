/*
 * Supplies full-screen pages to a ViewPager, one per WallpaperItem in the list it holds. Each page
 * is inflated from the fullscreen image layout, and the activity's loadImage fills its image for
 * that position. The inflated root view is itself the page key, so isViewFromObject is an identity
 * test and destroyItem removes that same view, cast as a RelativeLayout.
 */
package com.cyvonex.wallpapers.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.ActivityFullScreen;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.util.ArrayList;

public class FullScreenPagerAdapter extends PagerAdapter {

    private ActivityFullScreen activity;
    private ArrayList<WallpaperItem> images;

    public FullScreenPagerAdapter(ActivityFullScreen activity, ArrayList<WallpaperItem> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public int getCount() {
        // The count is read from the held list on every call, so it follows whatever that list
        // currently contains.
        return this.images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater != null) {
            View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

            ImageView imgDisplay = viewLayout.findViewById(R.id.imgFullscreen);
            activity.loadImage(imgDisplay, position);

            container.addView(viewLayout);

            return viewLayout;
        }
        // Reached only when no inflater is available: no page view is added for this position, and
        // the container is handed back as its key.
        return container;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }
}
