package com.milatro.video;

/**
 * The capture size of a local video track, in pixels.
 */
public class VideoDimensions {
    /**
     * Width and height can be changed later, and any value is kept as given, zero or negative
     * included.
     */
    public int width;
    public int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
