package com.caldedex.jaipongdangdut;

import java.io.Serializable;

/**
 * A track of a playlist: the URL of its audio file, which is also its cache key, its title,
 * description and track type.
 */
public class AudioItem implements Serializable {

    public final String url;

    public final String title;

    public final String description;

    public final String trackType;

    public AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
