/*
 * A mutable model for one push-list row, filled through setters. Several getters read the same
 * field: getMessage and getContent both return the message, getLoadUrl and getUrl the load URL,
 * and getReceiveCode and getCouponUrl the benefit. getReceiveHidden returns checkYn. count,
 * shareHidden, type, locationId, loginRequired and loggedIn have no setters, so every item keeps
 * the values assigned here.
 */
package com.jalsavio.kr.nfarm_vipm.db;

/**
 * One row of the push list. The benefit is the coupon code or download link of the push, and
 * checkYn is "Y" once that benefit was received.
 */
public class PushItem {
    private int id;
    private String key;
    private String baseKey;
    private String title;
    private String message;
    private String regDate;
    private String imageUrl;
    /**
     * The image size fields are 0 until set.
     */
    private int imageWidth;
    private int imageHeight;
    private String loadUrl;
    private String benefit;
    private String checkYn;
    /**
     * A boolean held separately from checkYn. Setting one never changes the other.
     */
    private boolean checked;
    // Stored pushes carry no count, share flag, type, location or login rule: each row counts
    // once, can be shared, and is a plain push.
    private String count = "1";
    private String shareHidden = "N";
    private String type = "push";
    private String locationId;
    private boolean loginRequired = false;
    private boolean loggedIn = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setBaseKey(String baseKey) {
        this.baseKey = baseKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public String getContent() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returns regDate exactly as stored, with no formatting.
     */
    public String getDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getUrl() {
        return loadUrl;
    }

    public void setLoadUrl(String loadUrl) {
        this.loadUrl = loadUrl;
    }

    /**
     * setUrl and setLoadUrl write the same field, so the last call wins.
     */
    public void setUrl(String url) {
        this.loadUrl = url;
    }

    public String getReceiveCode() {
        return benefit;
    }

    public String getCouponUrl() {
        return benefit;
    }

    public void setBenefit(String benefit) {
        this.benefit = benefit;
    }

    /**
     * Returns checkYn as given, for example "N" for a row still at DatabaseHelper's default.
     */
    public String getReceiveHidden() {
        return checkYn;
    }

    public void setCheckYn(String checkYn) {
        this.checkYn = checkYn;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCount() {
        return count;
    }

    public String getShareHidden() {
        return shareHidden;
    }

    public String getType() {
        return type;
    }

    public String getLocationId() {
        return locationId;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }
}
