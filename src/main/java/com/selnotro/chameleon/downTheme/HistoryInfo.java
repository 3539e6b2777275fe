/*
 * Title and image url of one downloaded theme: the pair DaoS.saveHisInfos writes to history, with
 * the title as key.
 */
package com.selnotro.chameleon.downTheme;

public class HistoryInfo {

    private String imgUrl;

    private String title;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
