/*
 * Fallback handler for platforms that have no handler of their own. Its login probe looks for a
 * button by its value. Its coupon script fills four hidden inputs named _obj_coupon_no1 to
 * _obj_coupon_no4 and then calls the page's __sys_coupon_register function. Its result check never
 * decides, so every page comes back UNKNOWN.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * DefaultShopHandler.java
 * 그 외 쇼핑몰에 대한 처리 핸들러
 */
public class DefaultShopHandler extends ShopCouponHandler {

    /**
     * Reads indexes 0 to 3, so the array must have at least four entries; buildCouponScript makes
     * it exactly four with Arrays.copyOf.
     */
    private String buildFourPartScript(String[] couponArray) {
        String scrpt = "javascript:inputarr = document.getElementsByTagName(\"input\");";
        scrpt += String.format("javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].name; " +
                        "if(inputtype==\"_obj_coupon_no1\"){inputarr[i].style.visibility='hidden'; " +
                        "inputarr[i].value=%s;}else if(inputtype==\"_obj_coupon_no2\"){inputarr[i].style.visibility='hidden'; " +
                        "inputarr[i].value=%s;}else if(inputtype==\"_obj_coupon_no3\"){inputarr[i].style.visibility='hidden'; " +
                        "inputarr[i].value=%s;}else if(inputtype==\"_obj_coupon_no4\"){inputarr[i].style.visibility='hidden'; " +
                        "inputarr[i].value=%s;}}", JSONObject.quote(couponArray[0]),
                JSONObject.quote(couponArray[1]), JSONObject.quote(couponArray[2]), JSONObject.quote(couponArray[3]));
        // Submission depends on the page defining __sys_coupon_register itself; without it the
        // script stops after the fields are filled.
        scrpt += "__sys_coupon_register();";
        return scrpt;
    }

    @Override
    public ResultCode checkResult(String couponPage, String loginPage) {
        // Returns UNKNOWN for any input, so callers never get SUCCESS or FAIL for these platforms.
        return ResultCode.UNKNOWN;
    }

    @Override
    public String buildLoginScript() {
        String script = "";
        script += "javascript:inputarr = document.getElementsByTagName(\"button\");";
        script += "isLogin = \"\";";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].value; " +
                "if(inputtype==\"Redeem Gift Card\"){isLogin=\"success\";break;}}";
        script += "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
        return script;
    }

    @Override
    public String buildCouponScript(String couponCode) {
        // A code of fewer than four parts leaves the last fields empty.
        String[] coupenArray = Arrays.copyOf(couponCode.split("-"), 4);
        // Parts beyond the fourth are dropped: "A-B-C-D-E" fills A, B, C and D, and E is never
        // sent.
        return buildFourPartScript(coupenArray);
    }
}
