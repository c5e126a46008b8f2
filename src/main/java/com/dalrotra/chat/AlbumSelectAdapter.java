/*
 * Fills a grid with one square cell per album, showing its cover image and its name. Cells use the
 * inflater and item list that BaseListAdapter sets up, and each cell's side is the itemSize given
 * through setItemSize. Until that call, itemSize is zero.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalrotra.Model.CoverInfo;
import com.dalrotra.R;

import java.util.ArrayList;

public class AlbumSelectAdapter extends BaseListAdapter<CoverInfo> {

    public AlbumSelectAdapter(Context context, ArrayList<CoverInfo> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumViewHolder viewHolder;

        // A recycled cell already carries its AlbumViewHolder as its tag, so the view lookups run
        // only once for each inflated cell.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_album_select, null);
            viewHolder = new AlbumViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view_album_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.text_view_album_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (AlbumViewHolder) convertView.getTag();
        }

        // The size is applied again on every bind because a recycled cell may still have an
        // earlier itemSize.
        viewHolder.imageView.getLayoutParams().width = itemSize;
        viewHolder.imageView.getLayoutParams().height = itemSize;

        viewHolder.nameView.setText(items.get(position).name);
        // The placeholder shows while the cover loads, and centerCrop fills the square by cropping
        // whatever overflows it.
        Glide.with(context).load(items.get(position).cover)
                .placeholder(R.drawable.image_placeholder)
                .centerCrop().into(viewHolder.imageView);

        return convertView;
    }

    private static class AlbumViewHolder {
        public ImageView imageView;
        public TextView nameView;
    }
}
