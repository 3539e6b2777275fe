/*
 * Four string fields named like the keys of each entry in ThemeServer's modules list. There, local
 * holds the zip's file name and size holds its byte length written as a string.
 */
package com.selnotro.chameleon.phone.entity;

public class ThemeListBean {

    private String name;

    private String icon;

    private String local;

    private String size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
