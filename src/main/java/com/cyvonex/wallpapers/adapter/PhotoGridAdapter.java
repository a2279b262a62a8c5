/*
 * Feeds a grid of square wallpaper thumbnails, each columnWidth pixels on a side, which Picasso
 * loads from each WallpaperItem's URL. The outcome of each load is written back into its item
 * through setEnabled: true on success and false on failure. Other code can read that flag to tell
 * which wallpapers loaded. Rows reuse a view holder kept in the view's tag.
 */
package com.cyvonex.wallpapers.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<WallpaperItem> photos;
    private int columnWidth;

    public PhotoGridAdapter(Activity activity, List<WallpaperItem> photos, int columnWidth) {
        this.activity = activity;
        this.photos = photos;
        this.columnWidth = columnWidth;
        // Drops any Picasso memory-cache entries for these URLs as soon as the adapter is built,
        // so the thumbnails are not served from bitmaps cached earlier.
        for(WallpaperItem photo : photos)
            Picasso.get().invalidate(photo.getUrl());
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The inflater is fetched lazily on the first getView call and kept for later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        PhotoViewHolder holder = null;
        if (convertView == null) {
            // Without an inflater, holder stays null, no image is requested and the null
            // convertView is returned as is.
            if(inflater != null) {
                convertView = inflater.inflate(R.layout.grid_item_photo, null);
                holder = new PhotoViewHolder();
                holder.thumbnail = convertView.findViewById(R.id.thumbnail);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The fixed square size gives the ImageView measured dimensions, which fit() below
                // waits for before decoding.
                holder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnWidth));
                convertView.setTag(holder);
            }
        } else
            holder = (PhotoViewHolder) convertView.getTag();

        if (holder != null) {
            final WallpaperItem photo = photos.get(position);
            // NO_CACHE skips the memory-cache lookup, so every bind, including a rebind after
            // scrolling, loads the image again through Picasso's other layers.
            Picasso.get()
                    .load(photo.getUrl())
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .fit()
                    .centerCrop()
                    .into(holder.thumbnail, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The callback captures the item for this position, so a callback that
                            // arrives late still updates that item even if its view has since been
                            // recycled for another row.
                            photo.setEnabled(true);
                        }

                        @Override
                        public void onError(Exception e) {
                            photo.setEnabled(false);
                        }
                    });
        }

        return convertView;
    }

    private class PhotoViewHolder {
        ImageView thumbnail;
    }
}
