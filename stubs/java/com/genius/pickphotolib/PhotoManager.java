/*
 * Stand-in written for this project: the com.genius library the app was built against is not
 * served by any registry, so this replaces the members the app calls.
 */
package com.genius.pickphotolib;

import java.util.ArrayList;

/**
 * 选图的设置（最多几张）和选完后的回调，PickPhotoActivity 读取它们。
 */
public class PhotoManager {

    private static PhotoManager instance = new PhotoManager();

    private int max = 9;
    private OnFinishCallback onFinishCallback;

    private PhotoManager() {
    }

    public static PhotoManager getInstance() {
        return instance;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public OnFinishCallback getOnfinishCallback() {
        return onFinishCallback;
    }

    public void setOnfinishCallback(OnFinishCallback callback) {
        this.onFinishCallback = callback;
    }

    public interface OnFinishCallback {
        void getSelectPhotos(ArrayList<String> paths);
    }
}
