package com.neusoft.snap.vo;

/**
 * One recorded segment of a small video: its file, its length in milliseconds and the camera it was shot with.
 */
public class VideoVO {
    private String path;
    private int time;
    private int cameraPosition;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public void setCameraPosition(int cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
