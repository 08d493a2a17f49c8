package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Activity;

public class ClassRegistry {
    public static ClassRegistry getInstance() {
        return instance;
    }

    public void setPushHistoryClass(Class<?> pushHistoryClass) {
        this.pushHistoryClass = pushHistoryClass;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setLoginClass(Class<?> loginClass) {
        this.loginClass = loginClass;
    }

    public void setSiteUrl(String url) {
        this.siteUrl = url;
    }

    public void setPlatform(ShopPlatform platform) {
        this.platform = platform;
    }

    public void setMainClass(Class<?> mainClass) {
        this.mainClass = mainClass;
    }

    public void setCouponClass(Class<?> couponClass) {
        this.couponClass = couponClass;
    }

    public void setNoticeClass(Class<?> noticeClass) {
        this.noticeClass = noticeClass;
    }

    public void setReviewClass(Class<?> reviewClass) {
        this.reviewClass = reviewClass;
    }

    public void setEventClass(Class<?> eventClass) { this.eventClass = eventClass; }

    public Class<?> getReviewClass() {
        return reviewClass;
    }

    public Class<?> getPushHistoryClass() {
        return pushHistoryClass;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public Class<?> getCouponClass() { return couponClass; }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    private Activity currentActivity;
    private static ClassRegistry instance = new ClassRegistry();
    private Class<?> pushHistoryClass;
    private Class<?> loginClass;
    private Class<?> couponClass;
    private Class<?> noticeClass;
    private Class<?> reviewClass;
    private Class<?> eventClass;
    private Class<?> mainClass;
    private ShopPlatform platform;
    private String siteUrl;

    public class ConfigData {
        public boolean enabled;
        public String token;
        public String shopId;
    };

    public ConfigData createConfig() {
        return new ConfigData();
    }

    // AppConfig에 ShopId 등의 설정을 등록해 줍니다.
    public void applyConfig(ConfigData config) {
        AppConfig.ADMIN_ID   = config.shopId;
        AppConfig.popupShown = config.enabled;
    }

    public Class<?> getCartClass() {
        return cartClass;
    }

    public void setCartClass(Class<?> cartClass) {
        this.cartClass = cartClass;
    }

    private Class<?>cartClass;

    public enum ShopPlatform {
        CAFE24,
        NEW_CAFE24,
        NHN_NEW_GODOMALL,
        NEW_GODOMALL,
        GODOMALL,
        WHOIS,
        GABIA,
        BIZHOST,
        ETC,
        NAVER
    }

    public ShopPlatform getPlatform() {
        return platform;
    }

    private Class<?> orderClass;

    public Class<?> getOrderClass() {
        return orderClass;
    }

    public void setOrderClass(Class<?> orderClass) {
        this.orderClass = orderClass;
    }

    public Class<?> getEventClass() {
        return eventClass;
    }

    public Class<?> getBannerClass() {
        return bannerClass;
    }

    public void setBannerClass(Class<?> bannerClass) {
        this.bannerClass = bannerClass;
    }

    private Class<?> bannerClass;

}
