/*
 * Holds one shared instance for the whole process that keeps the app's screen classes, the current
 * Activity, the shop platform and the package name, so that other code can read them without
 * passing them around. The app fills it through the setters, and other code reads it back through
 * the getters, for example CouponWebHelper reading getPlatform. Every getter returns null until
 * its setter has been called. applyConfig is the only method here that writes outside the
 * registry: it copies config values into static AppConfig fields.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import android.app.Activity;

public class ClassRegistry {
    /**
     * The instance is created eagerly when the class loads, so this never returns null and every
     * caller sees the same object.
     */
    public static ClassRegistry getInstance() {
        return instance;
    }

    public void setMainClass(Class<?> mainClass) {
        this.mainClass = mainClass;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setPopupClass(Class<?> popupClass) {
        this.popupClass = popupClass;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlatform(ShopPlatform platform) {
        this.platform = platform;
    }

    public void setCommonWebViewClass(Class<?> commonWebViewClass) {
        this.commonWebViewClass = commonWebViewClass;
    }

    public void setBarcodeClass(Class<?> barcodeClass) {
        this.barcodeClass = barcodeClass;
    }

    public void setNotificationReceiverClass(Class<?> notificationReceiverClass) {
        this.notificationReceiverClass = notificationReceiverClass;
    }

    public void setIntroClass(Class<?> introClass) {
        this.introClass = introClass;
    }

    public void setOpenSourceClass(Class<?> openSourceClass) { this.openSourceClass = openSourceClass; }

    public Class<?> getIntroClass() {
        return introClass;
    }

    public Class<?> getMainClass() {
        return mainClass;
    }

    public String getPackageName() {
        return packageName;
    }

    public Class<?> getBarcodeClass() { return barcodeClass; }

    /**
     * The Activity reference stays stored here until setCurrentActivity is called again.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    private Activity currentActivity;
    private static ClassRegistry instance = new ClassRegistry();
    private Class<?> mainClass;
    private Class<?> popupClass;
    private Class<?> barcodeClass;
    private Class<?> notificationReceiverClass;
    private Class<?> introClass;
    private Class<?> openSourceClass;
    private Class<?> commonWebViewClass;
    private ShopPlatform platform;
    private String packageName;

    /**
     * This is a non-static inner class, so it can only be built from a registry instance, which is
     * why createConfig exists.
     */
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
        // ADMIN_ID set here is what ScrapShareTask later sends as admin_id and what SendTokenTask
        // sends as shop_id, so this must run before those tasks.
        AppConfig.ADMIN_ID   = config.shopId;
        AppConfig.logEnabled = config.enabled;
    }

    public Class<?> getPopupWebViewClass() {
        return popupWebViewClass;
    }

    public void setPopupWebViewClass(Class<?> popupWebViewClass) {
        this.popupWebViewClass = popupWebViewClass;
    }

    private Class<?>popupWebViewClass;

    /**
     * CouponWebHelper compares against NEW_CAFE24 to decide whether a benefit download link is
     * loaded directly instead of the coupon register page.
     */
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

    private Class<?> pushHistoryClass;

    public Class<?> getPushHistoryClass() {
        return pushHistoryClass;
    }

    public void setPushHistoryClass(Class<?> pushHistoryClass) {
        this.pushHistoryClass = pushHistoryClass;
    }

    public Class<?> getOpenSourceClass() {
        return openSourceClass;
    }

    public Class<?> getShareClass() {
        return shareClass;
    }

    public void setShareClass(Class<?> shareClass) {
        this.shareClass = shareClass;
    }

    private Class<?> shareClass;

}
