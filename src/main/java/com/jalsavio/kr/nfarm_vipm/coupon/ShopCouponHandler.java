/*
 * Base for the per-platform coupon handlers. Subclasses supply the login probe script, the coupon
 * script and the result check. This class maps the shop platform to the address fragments those
 * checks and their callers look for. The platform is read once from ClassRegistry when a handler
 * is created, so every path lookup on one handler uses the same platform.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;

/**
 * ShopCouponHandler.java
 * 쿠폰등록 처리 Abstract Class
 */
public abstract class ShopCouponHandler {
    private final String cafe24CouponPath = "myshop/coupon/coupon.html";
    private final String nhnCouponPath = "mypage/coupon.php";
    private final String couponListPath = "myp/couponlist.php";
    private final String godomallRegisterQuery = "?navi=user@user_coupon_register";
    private final String couponSerialPath = "exec/front/myshop/couponSerial";
    private final String couponListRedirectPath = "myp/couponlist.php";
    private final String exePath = "exe.php";
    private ShopPlatform shopType = ClassRegistry.getInstance().getPlatform();

    private final String joinResultPath = "member/join_result.html?member_id";
    private final String joinEndPath = "mem/join.php?mode=endjoin";


    public enum ResultCode {
        SUCCESS, //쿠폰등록이 성공한 경우
        FAIL, //쿠폰등록이 성공하지 않은경우
        UNKNOWN //쿠폰등록 페이지가 아닌 경우
    }

    /**
     * 페이지 주소와 내용으로 쿠폰등록 결과를 판별한다
     *
     * @see ResultCode
     */
    public abstract ResultCode checkResult(String url, String html);

    /**
     * 쿠폰 번호 입력창이 있는지 확인하여 로그인 상태를 구별하는 스크립트
     */
    public abstract String buildLoginScript();

    /**
     * 쿠폰번호를 등록하는 스크립트
     */
    public abstract String buildCouponScript(String couponCode);

    /**
     * 주소에 쿠폰등록 처리 페이지 경로가 포함되어 있는지 확인
     */
    public boolean containsCouponPath(String url) {
        // BIZHOST has no coupon path, so a null path answers false instead of passing null to
        // String.contains.
        String pagePath = getCouponPath();
        if (pagePath == null)
            return false;
        return url.contains(pagePath);
    }

    protected String getCouponPath() {
        // Gives the fragment that the subclasses' checkResult expects in the address after a
        // submission. Platforms not listed here, WHOIS among them, fall through to exePath.
        if (shopType == ShopPlatform.CAFE24 || shopType == ShopPlatform.NEW_CAFE24)
            return couponSerialPath;
        else if (shopType == ShopPlatform.GODOMALL || shopType == ShopPlatform.NEW_GODOMALL)
            return couponListRedirectPath;
        else if (shopType == ShopPlatform.NHN_NEW_GODOMALL)
            return nhnCouponPath;
        else if (shopType == ShopPlatform.BIZHOST)
            return null;
        else
            return exePath;

    }

    public String getCouponRegisterPath() {
        // Gives the page where a coupon is entered, as distinct from getCouponPath. For the
        // GODOMALL variants both return the same text, and the fallback here is a query string
        // rather than a path.
        if (shopType == ShopPlatform.CAFE24 || shopType == ShopPlatform.NEW_CAFE24 )
            return cafe24CouponPath;
        else if (shopType == ShopPlatform.GODOMALL || shopType == ShopPlatform.NEW_GODOMALL)
            return couponListPath;
        else if (shopType == ShopPlatform.NHN_NEW_GODOMALL)
            return nhnCouponPath;
        else if (shopType == ShopPlatform.BIZHOST)
            return null;
        else
            return godomallRegisterQuery;

    }

    public String getJoinPath() {
        // Only the CAFE24 and GODOMALL variants have a join path. NHN_NEW_GODOMALL, BIZHOST and
        // all other platforms give null, so callers must check for it.
        if (shopType == ShopPlatform.CAFE24 ||shopType == ShopPlatform.NEW_CAFE24)
            return joinResultPath;
        else if (shopType == ShopPlatform.GODOMALL ||shopType == ShopPlatform.NEW_GODOMALL)
            return joinEndPath;
        else if (shopType == ShopPlatform.BIZHOST)
            return null;
        else
            return null;

    }
}
