/*
 * Handles WHOIS shops. The login probe reports success when some input carries the register label
 * as its value. The coupon script fills four hidden inputs named _obj_coupon_no1 to
 * _obj_coupon_no4 and then calls the page's __sys_coupon_register. checkResult looks for the
 * success text together with exePath, the fragment ShopCouponHandler gives WHOIS through its
 * fallback branch.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * WhoisHandler.java
 * 후이즈 몰 쿠폰등록 처리 핸들러
 */
public class WhoisHandler extends ShopCouponHandler {

    private final String successMessage = "쿠폰등록이 성공하였습니다";

    /**
     * Reads indexes 0 to 3, so the array needs at least four entries; buildCouponScript pads or
     * cuts it to exactly four.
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
        // Submission relies on the page defining __sys_coupon_register; without it the fields are
        // filled but nothing is sent.
        scrpt += "__sys_coupon_register();";
        return scrpt;
    }

    @Override
    public ResultCode checkResult(String couponPage, String loginPage) {
        // SUCCESS requires both tests to hold. There is no UNKNOWN case, so a login page or any
        // other page is FAIL.
        if (couponPage.contains(getCouponPath()) && loginPage.contains("쿠폰등록이 성공하였습니다")) return ResultCode.SUCCESS;
        else return ResultCode.FAIL;
    }

    @Override
    public String buildLoginScript() {
        String script = "";
        script += "javascript:inputarr = document.getElementsByTagName(\"input\");";
        script += "isLogin = \"\";";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].value; " +
                "if(inputtype==\"등록\"){isLogin=\"success\";break;}}";
        script += "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
        return script;
    }

    @Override
    public String buildCouponScript(String couponCode) {
        // A code of fewer than four parts leaves the last fields empty.
        String[] coupenArray = Arrays.copyOf(couponCode.split("-"), 4);
        // Example: "AB-CD-EF-GH" fills the four fields in order, while "AB-CD-EF-GH-IJ" drops IJ.
        return buildFourPartScript(coupenArray);
    }
}
