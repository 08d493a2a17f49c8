/*
 * Builds the JavaScript that a page runs for the CAFE24 and NEW_CAFE24 platforms and judges the
 * outcome of a coupon submission from the page address and content. The login script reports
 * through window.Android.isLogin whether the page has an input with id coupon_code. The coupon
 * script fills that same input and clicks the confirm button.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import com.jalsavio.kr.nfarm_vipm.util.CommonUtil;

import org.json.JSONObject;

/**
 * Cafe24Handler.java
 * 카페24 몰 쿠폰등록 처리 핸들러
 */
public class Cafe24Handler extends ShopCouponHandler {

    private final String successMessage = "쿠폰 시리얼번호가 인증되었습니다.";

    @Override
    public ResultCode checkResult(String couponPage, String loginPage) {
        // SUCCESS needs both tests: the address holds the couponSerial path that getCouponPath
        // gives these platforms, and the content holds successMessage. Anything else, a login page
        // included, is FAIL.
        if (couponPage.contains(getCouponPath()) && loginPage.contains(successMessage)) return ResultCode.SUCCESS;
        else return ResultCode.FAIL;
    }

    @Override
    public String buildLoginScript() {
        String script = "";
        script += "javascript:inputarr = document.getElementsByTagName(\"input\");";
        script += "isLogin = \"\";";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; if(inputtype=='coupon_code'){" +
                "isLogin=\"success\";break;}}";
        // Exactly one of "success" or "fail" reaches the bridge, so a page without the coupon_code
        // input counts as logged out.
        script += "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
        return script;
    }

    @Override
    public String buildCouponScript(String couponCode) {
        String script = "javascript:inputarr = document.getElementsByTagName(\"input\");";
        // JSONObject.quote wraps the code in double quotes and escapes quotes and backslashes, so
        // the code cannot end the JavaScript string early.
        script += String.format("javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; " +
                "if(inputtype=='coupon_code'){inputarr[i].style.visibility='hidden'; " +
                "inputarr[i].value=%s;}}", JSONObject.quote(couponCode));
        script += "btnArr = document.getElementsByTagName(\"button\");";
        // Buttons are matched by the text of their first child node, so a label that differs at
        // all is not clicked and the code stays entered but unsent.
        script += "for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].firstChild.nodeValue;" +
                "if(btnValue==\"쿠폰번호인증\"){btnArr[i].click();}}";
        CommonUtil.log(CommonUtil.LogLevel.ERROR, "script is " + script);
        return script;
    }
}
