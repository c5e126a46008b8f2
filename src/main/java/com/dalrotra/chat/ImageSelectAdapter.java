/*
 * Fills a grid of square image cells for picking pictures, marking selected ones with a
 * half-opaque overlay and a check-mark foreground. It relies on BaseListAdapter for the inflater,
 * the list and itemSize. Each ImageItem's isSelected flag is read on every bind, so a change to
 * that flag shows once the cell is bound again.
 */
package com.dalrotra.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalrotra.Model.ImageItem;
import com.dalrotra.R;

import java.util.ArrayList;

public class ImageSelectAdapter extends BaseListAdapter<ImageItem> {
    public ImageSelectAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder viewHolder;

        // A recycled cell already carries its ImageViewHolder as its tag, so the view lookups run
        // once per inflated cell.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_view_item_image_select, null);
            viewHolder = new ImageViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image_view_image_select);
            viewHolder.alphaView = convertView.findViewById(R.id.view_alpha);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ImageViewHolder) convertView.getTag();
        }

        viewHolder.imageView.getLayoutParams().width = itemSize;
        viewHolder.imageView.getLayoutParams().height = itemSize;

        // The overlay gets the same size as the image so it covers the whole picture.
        viewHolder.alphaView.getLayoutParams().width = itemSize;
        viewHolder.alphaView.getLayoutParams().height = itemSize;

        // Both branches set alpha and foreground because a recycled cell may still show another
        // image's mark. The cast expects the layout's root view to be a FrameLayout.
        if (items.get(position).isSelected) {
            viewHolder.alphaView.setAlpha(0.5f);
            ((FrameLayout) convertView).setForeground(context.getResources().getDrawable(R.drawable.ic_done_white));
        } else {
            viewHolder.alphaView.setAlpha(0.0f);
            ((FrameLayout) convertView).setForeground(null);
        }

        // The placeholder shows until the image at the item's path loads.
        Glide.with(context).load(items.get(position).path).placeholder(R.drawable.image_placeholder).into(viewHolder.imageView);

        return convertView;
    }

    private static class ImageViewHolder {
        public ImageView imageView;
        public View alphaView;
    }
}
