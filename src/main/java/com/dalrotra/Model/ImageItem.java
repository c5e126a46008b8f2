package com.dalrotra.Model;

/**
 * An image of an album and whether it is picked.
 */
public class ImageItem {

    public String path;
    public boolean isSelected;

    public ImageItem(String path, boolean isSelected) {
        this.path = path;
        this.isSelected = isSelected;
    }
}
