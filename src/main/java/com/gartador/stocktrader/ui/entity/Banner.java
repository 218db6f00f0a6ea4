/*
 * Holds a banner's phone image string and link string; both stay null until set, unlike the "--"
 * defaults used by the other entities.
 */
package com.gartador.stocktrader.ui.entity;

public class Banner extends Entity {
    private String img_phone;
    private String url;

    public String getImg_phone() {
        return img_phone;
    }

    public String getUrl() {
        return url;
    }

    public void setImg_phone(String img_phone) {
        this.img_phone = img_phone;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
