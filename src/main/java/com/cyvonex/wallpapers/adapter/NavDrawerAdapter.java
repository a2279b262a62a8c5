/*
 * Feeds a ListView with navigation drawer rows, pairing icons[i] with labels[i] by position. Rows
 * are recycled through a view holder stored as the view's tag, so findViewById runs only when a
 * row is first inflated.
 */
package com.cyvonex.wallpapers.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.picturefyapps.kawaiicatswallpapers.R;

public class NavDrawerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private String[] labels;
    private int[] icons;

    public NavDrawerAdapter(Context context, int[] icons, String[] labels) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.icons = icons;
        this.labels = labels;
    }

    @Override
    public int getCount() {
        // The row count comes from labels alone. If icons is shorter, the out-of-range index in
        // getView is caught before setText runs, so that row keeps its previous icon and text
        // (blank when freshly inflated, stale when recycled).
        return labels.length;
    }

    @Override
    public Object getItem(int position) {
        // The item is just the boxed position; callers get no label or icon from it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        NavViewHolder holder;
        if (convertView == null) {
            holder = new NavViewHolder();
            // Inflated with a null parent, so layout parameters on the row's root in XML are not
            // applied; the lint warning for this is suppressed above.
            convertView = inflater.inflate(R.layout.nav_drawer_row, null);
            holder.icon = convertView.findViewById(R.id.navbarImage);
            holder.label = convertView.findViewById(R.id.navbarText);
            convertView.setTag(holder);
        } else
            holder = (NavViewHolder) convertView.getTag();

        try {
            holder.icon.setImageResource(icons[position]);
            holder.label.setText(labels[position]);
        }catch (Exception e){
            e.printStackTrace();
        }

        return convertView;
    }

    private class NavViewHolder {
        ImageView icon;
        TextView label;
    }
}
