/*
 * Handles NHN_NEW_GODOMALL, where the coupon is a single value entered into the
 * couponOfflineNumber input of the frmCouponOffline form. The login probe reports success when
 * that input exists. The coupon script masks the input, fills it and clicks the register button,
 * and afterwards checkResult reads the page address and content.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import org.json.JSONObject;

/**
 * NhnGodomallHandler.java
 * NHN 고도몰 쿠폰등록 처리 핸들러
 */
public class NhnGodomallHandler extends ShopCouponHandler {

    @Override
    public ResultCode checkResult(String couponPage, String loginPage) {
        // Login text wins: a coupon-path page that shows it is UNKNOWN. The issued-coupon text
        // gives SUCCESS, and everything else is FAIL.
        if (couponPage.contains(getCouponPath()) && loginPage.contains("로그인")) return ResultCode.UNKNOWN;
        else if (couponPage.contains(getCouponPath()) && loginPage.contains("쿠폰이 정상 발급되었습니다."))
            return ResultCode.SUCCESS;
        else return ResultCode.FAIL;
    }

    @Override
    public String buildLoginScript() {
        String script = "";
        script += "javascript:inputarr = document.getElementsByTagName(\"input\");";
        script += "isLogin = \"\";";
        script += "for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].name; if(inputtype=='couponOfflineNumber'){" +
                "isLogin=\"success\";break;}}";
        script += "if(isLogin==\"success\"){window.Android.isLogin(\"success\");}else{window.Android.isLogin(\"fail\");}";
        return script;
    }

    @Override
    public String buildCouponScript(String couponCode) {
        String script = "";
        script += "couponField = document.getElementsByName(\"couponOfflineNumber\")[0];"; // 페이지의 쿠폰번호 입력 텍스트 필드를 찾는다.
        script += "couponField.type = 'password';"; // 쿠폰번호가  UI에 보여지지 않도록 비밀번호 프로퍼티로 변경
        script += "couponField.value = " + JSONObject.quote(couponCode) + ";"; // 쿠폰번호를 쿠폰번호 입력 필드에 설정
        // The button is found by its position, as the third child of the form's first child. Any
        // change to that markup clicks a different element or throws.
        script += "registBtn = document.getElementById('frmCouponOffline').children[0].children[2];"; // 쿠폰번호 등록 버튼을 가져온다.
        script += "registBtn.click();";
        return script;
    }
}
