/*
 * Handles GODOMALL and NEW_GODOMALL, where the coupon is typed as four dash-separated parts into
 * four inputs named coupon_number[]. The coupon script does four things in order: it clicks the
 * regist-coupon button, hides those inputs, fills them one by one and clicks confirm-coupon. The
 * login probe reports success when the regist-coupon button exists. checkResult uses the page
 * address and content to tell a login page, a confirmed coupon and any other page apart.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * GodomallHandler.java
 * 고도몰 쿠폰등록 처리 핸들러
 */
public class GodomallHandler extends ShopCouponHandler {

    private String buildFourPartCouponScript(String[] couponArray) {
        String script = "btnArr = document.getElementsByTagName(\"button\");";
        script += "for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].id;if(btnValue=='regist-coupon'){" +
                "btnArr[i].click();}}";

        script += "inputarr = document.getElementsByTagName(\"input\");";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].name; " +
                "if(inputtype=='coupon_number[]'){inputarr[i].id = \"coupon_input_\"+i;inputarr[i].style.visibility=" +
                "'hidden';}}";
        String couponNumArry = "couponField = document.getElementsByName(\"coupon_number[]\");";
        script += couponNumArry;
        // Fields are filled by position in document order, so part 0 goes to the first
        // coupon_number[] field. The page needs at least four such fields; otherwise the
        // assignment throws and the confirm-coupon click never runs.
        for (int i = 0; i < 4; i++) {
            script += String.format("couponField[" + i + "].value = " + "%s" + ";", JSONObject.quote(couponArray[i]));
        }

        script += "btnArr = document.getElementsByTagName(\"button\");";
        script += "javascript:for(var i = 0; i < btnArr.length; i++){btnValue = btnArr[i].id;" +
                "if(btnValue=='confirm-coupon'){btnArr[i].click();}}";


        return script;
    }

    @Override
    public ResultCode checkResult(String couponPage, String loginPage) {
        // The login-text test comes first, so a coupon-path page that shows the login text is
        // UNKNOWN even if the confirmation text is also present. A page without the coupon path is
        // always FAIL.
        if (couponPage.contains(getCouponPath()) && loginPage.contains("로그인")) return ResultCode.UNKNOWN;
        else if (couponPage.contains(getCouponPath()) && loginPage.contains("쿠폰번호가 인증 되었습니다."))
            return ResultCode.SUCCESS;
        else return ResultCode.FAIL;
    }

    @Override
    public String buildLoginScript() {
        String script = "";
        script += "javascript:inputarr = document.getElementsByTagName(\"button\");";
        script += "isLogin = \"\";";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].id; if(inputtype=='regist-coupon'){" +
                "isLogin=\"success\";break;}}";
        script += "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
        return script;
    }

    @Override
    public String buildCouponScript(String couponCode) {
        // Codes without a dash return null, so callers must handle a missing script. "ABCD1234"
        // gives null, while "AB-CD" gives a script that fills two fields.
        if (couponCode.contains("-")) {
            // A code of fewer than four parts leaves the last fields empty.
            String[] coupenArray = Arrays.copyOf(couponCode.split("-"), 4);
            return buildFourPartCouponScript(coupenArray);
        } else return null;
    }
}
