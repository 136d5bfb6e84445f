/*
 * Mutable holder for one album, with plain getters and setters. Its fields are independent: this
 * class does not keep imageNum, firstImagePath and the images list in step. ImageFolderAdapter
 * shows the name, imageNum and firstImagePath, and hands images and bucketId to its listener.
 */
package com.dortarex.mixin.base.album.bean;

import java.util.ArrayList;

/**
 * One album of the picker: a MediaStore bucket or a directory, with its cover and item count.
 */
public class LocalMediaFolder {

    private String name;
    private String path;
    private String bucketId;
    private String firstImagePath;
    /**
     * The count shown in the folder row. It is set separately, so it can differ from
     * images.size().
     */
    private int imageNum;
    private boolean video;
    /**
     * Starts as an empty list rather than null, though setImages can replace it with any value.
     */
    private ArrayList<LocalMedia> images = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public int getImageNum() {
        return imageNum;
    }

    public void setImageNum(int imageNum) {
        this.imageNum = imageNum;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public ArrayList<LocalMedia> getImages() {
        return images;
    }

    public void setImages(ArrayList<LocalMedia> images) {
        this.images = images;
    }
}
