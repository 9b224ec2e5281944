package com.brilator.bsmandroid.Models;

/**
 * One slide of a set: an image shown for the slideshow's fixed time, or a video shown for its
 * length in seconds.
 */
public class SlideBean {

    public enum SlideType {
        /**
         * HIDE names no slide kind: the slideshow passes it to hide the image switcher when a set
         * is empty.
         */
        IMAGE, VIDEO, HIDE
    }

    private String name;
    private String extension;
    /**
     * Seconds; the slideshow reads it only for VIDEO.
     */
    private int length;
    private SlideType type;

    /**
     * An image gets length 0, since images use the slideshow's fixed time.
     */
    public SlideBean(String name, String extension) {
        this(name, 0, SlideType.IMAGE, extension);
    }

    public SlideBean(String name, int length, SlideType type, String extension) {
        this.name = name;
        this.length = length;
        this.type = type;
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public int getLength() {
        return length;
    }

    public SlideType getType() {
        return type;
    }
}
