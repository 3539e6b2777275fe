/*
 * Mutable holder for one filestate row, which DaoS.getFileState fills column by column.
 */
package com.selnotro.chameleon.downTheme;

public class FileState {

    private String title;

    private String imgUrl;

    private String url;

    /**
     * Total size in bytes; the bundled row stores 0.
     */
    private int fileSize;

    /**
     * Bytes saved so far; the bundled row stores 0 here as well.
     */
    private int completeSize;

    /** 1 downloading, 0 downloaded, 2 applied, 3 paused: a new theme shows the download button. */
    private int state = 3;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getCompleteSize() {
        return completeSize;
    }

    public void setCompleteSize(int completeSize) {
        this.completeSize = completeSize;
    }

    public int getState() {
        return state;
    }

    /**
     * DaoS.getFileState always calls this, so the objects it builds carry the stored state rather
     * than the default of 3.
     */
    public void setState(int state) {
        this.state = state;
    }
}
