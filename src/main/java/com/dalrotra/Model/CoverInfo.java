package com.dalrotra.Model;

/**
 * An album: its name and the path of its cover image.
 */
public class CoverInfo {

    public String name;
    public String cover;

    public CoverInfo(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }
}
