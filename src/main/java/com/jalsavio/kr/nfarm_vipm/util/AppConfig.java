/*
 * Holds app-wide settings as static fields: the key names for server settings, a shared string map
 * of those settings, login and update flags, and JavaScript snippets injected into web views.
 * StoreInfoTask builds the map from the settings response and publishes it through setConfigMap.
 * PopupDialog and WebLoginHelper then read it. The map stays null until that happens. The
 * singleton instance adds only a selected value and accessors that read and write the static map.
 */
package com.jalsavio.kr.nfarm_vipm.util;

import java.util.HashMap;

public class AppConfig {
    /**
     * Shared by every caller through this static field and null until setConfigMap runs, so
     * readers such as PopupDialog.onCreate need the settings to have loaded first.
     */
    public static HashMap<String, String> configMap;
    // 관리자 아이디
    public static String ADMIN_ID = "nfarm_vipm";
    public static String PROJECT_NUMBER = "YOUR_PROJECT_NUMBER";
    /**
     * Each of these key strings is both the JSON field name read from the settings response in
     * StoreInfoTask and the key under which that value is stored in configMap, so changing one
     * changes both.
     */
    public static String UPDATE_DATE_KEY = "update_date";
    public static String USE_POPUP_KEY = "use_popup";
    public static String SHOP_URL_KEY = "shop_url";
    public static String SERVER_KEY = "server";
    public static String INTRO_IOS_KEY = "intro_ios";
    public static String SHOP_NAME_KEY = "shop_name";
    public static String ANDROID_VERSION_KEY = "android_version";
    public static String POPUP_IMAGE_KEY = "popup_image";
    public static String POPUP_LINK_KEY = "popup_link";
    public static String COUPON_CODE_KEY = "coupon_code";
    public static String directLink = "";

    public static String KAKAO_JS_KEY_KEY = "kakao_js_key";
    public static String USE_SHARE_FB_KEY = "use_share_fb";
    public static String USE_SHARE_TW_KEY = "use_share_tw";
    public static String USE_SHARE_KA_KEY = "use_share_ka";
    public static String USE_SHARE_KS_KEY = "use_share_ks";
    public static String USE_SHARE_IN_KEY = "use_share_in";
    public static String VERSION_KEY = "version";

    public static boolean loggedIn = false;
    public static boolean logEnabled = false;
    public static boolean updateChecked = false;
    /**
     * Adds parseForm as a submit listener on every form and as a click listener on inputs of type
     * button. It is also added to button elements of type button, but only when the page has at
     * least one input. parseForm builds "method=...&action=..." and then, for each input that is
     * not a submit, reset or button, four spaces plus "name : value". A form with no method is set
     * to get first. The text goes to the bridge's form-login method.
     */
    public static String PARSE_FORM_SCRIPT = "function parseForm(event) {" +
            "\tvar form = this;" +
            "    if (this.tagName.toLowerCase() != 'form')" +
            "        form = this.form;" +
            "    var data = '';" +
            "    if (!form.method)  form.method = 'get';" +
            "    data += 'method=' + form.method;" +
            "    data += '&action=' + form.action;" +
            "    var inputs = form.getElementsByTagName('input');" +
            "    for (var i = 0; i < inputs.length; i++) {" +
            "         var field = inputs[i];" +
            "         if (field.type != 'submit' && field.type != 'reset' && field.type != 'button')" +
            "             data += '    ' + field.name + ' : ' + field.value;" +
            "    }" +
            "    window.Android.Cafe24Login(data);" +
            "}" +
            "for (var form_idx = 0; form_idx < document.forms.length; ++form_idx)" +
            "{" +
            " document.forms[form_idx].addEventListener('submit', parseForm, false);" +
            "}" +
            "var inputs = document.getElementsByTagName('input');" +
            "for (var i = 0; i < inputs.length; i++) {" +
            "    if (inputs[i].getAttribute('type') == 'button')" +
            "{" +
            "         inputs[i].addEventListener('click', parseForm, false);" +
            "}}" +
            "var button = document.getElementsByTagName('button'); " +
            "for (var i = 0; i < button.length; i++) {" +
            "    if (button[i].getAttribute('type') == 'button')" +
            "{" +
            "         if(inputs.length>0)" +
            "{button[i].addEventListener('click', parseForm, false);}" +
            "}}";
    /**
     * Wraps the script in an immediately invoked function behind the javascript: scheme, so its
     * var declarations stay local to that function instead of becoming page globals.
     */
    public static String PARSE_FORM_CALL_SCRIPT = "javascript:(function() { " + PARSE_FORM_SCRIPT + " })()";
    /**
     * Reads the session storage item 'member_1' and passes it to the bridge. A missing item is
     * passed on as null, while any thrown error is reported as an empty string.
     */
    public static String NEW_LOGIN_SCRIPT = "javascript:(function()" +
            "{try {var UserInfo = sessionStorage.getItem('member_1');" +
            "window.Android.NewCafe24Login(UserInfo);}" +
            "catch(exception){window.Android.NewCafe24Login('');}})()";
    private static AppConfig instance = new AppConfig();
    private String selectedValue;

    public static AppConfig getInstance() {
        return instance;
    }

    public String getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(String selectedValue) {
        this.selectedValue = selectedValue;
    }

    /**
     * Assigns the static field through the instance, so the new map is seen both by getConfigMap
     * and by code reading AppConfig.configMap directly.
     */
    public void setConfigMap(HashMap<String, String> configMap) {
        this.configMap = configMap;
    }

    public HashMap<String, String> getConfigMap() {
        return configMap;
    }
}
