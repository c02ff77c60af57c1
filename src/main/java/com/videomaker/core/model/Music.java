package com.videomaker.core.model;

/**
 * A song of the device's media store.
 */
public class Music {
    public String path;
    public String name;
    public long duration;
}
