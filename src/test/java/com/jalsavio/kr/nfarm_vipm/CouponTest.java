/*
 * Checks the coupon offered on the main screen and each shop platform's coupon handler.
 * onTheCouponPage accepts the offer dialog, lets the app load the platform's coupon page, and
 * replays page start and finish so the handler's script is evaluated. alert then sends the shop's
 * JavaScript alert through the chrome client, where the handler's checkResult decides what
 * PrefStore records. The remaining tests call CouponHandlerFactory through handlerFor, which sets
 * the ClassRegistry platform first, so each handler's paths, result rules and scripts are checked
 * without a screen.
 */
package com.jalsavio.kr.nfarm_vipm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.jalsavio.kr.nfarm_vipm.coupon.Cafe24Handler;
import com.jalsavio.kr.nfarm_vipm.coupon.CouponHandlerFactory;
import com.jalsavio.kr.nfarm_vipm.coupon.DefaultShopHandler;
import com.jalsavio.kr.nfarm_vipm.coupon.GodomallHandler;
import com.jalsavio.kr.nfarm_vipm.coupon.NhnGodomallHandler;
import com.jalsavio.kr.nfarm_vipm.coupon.PushCouponTask;
import com.jalsavio.kr.nfarm_vipm.coupon.ShopCouponHandler;
import com.jalsavio.kr.nfarm_vipm.coupon.ShopCouponHandler.ResultCode;
import com.jalsavio.kr.nfarm_vipm.coupon.WhoisHandler;
import com.jalsavio.kr.nfarm_vipm.util.AppConfig;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The coupon on login, and the coupon rules of each shop platform. */
public class CouponTest extends AppTest {
    /**
     * The code that the first script and the stored PREF_COUPON_CODE are compared with.
     */
    static final String COUPON = "VIPM-WELC-OME2-0261";

    /** The main screen after the coupon dialog's OK, with its coupon page loaded. */
    private MainActivity onTheCouponPage(String expectedPage) {
        MainActivity main = openMainScreen(false);
        // The offer is the latest AlertDialog once the main screen is up.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그인하시면 쿠폰이 발급됩니다.\n확인하시겠습니까?", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs the work the click posted, and the further 2000 ms lets the delayed load of
        // the coupon page run.
        idle(0);
        idle(2000);
        assertEquals(expectedPage, shadowOf(main.webView).getLastLoadedUrl());
        WebViewClient page = shadowOf(main.webView).getWebViewClient();
        // Replaying start and then finish on the coupon page makes the app evaluate the handler's
        // coupon script.
        page.onPageStarted(main.webView, expectedPage, null);
        page.onPageFinished(main.webView, expectedPage);
        return main;
    }

    /** The shop's alert after the coupon was submitted, answered with OK. */
    private static void alert(MainActivity main, String pageUrl, String message) {
        main.webView.loadUrl(pageUrl);
        // A JsResult with an empty listener; only the app's dialog and its OK button matter here.
        JsResult result = new JsResult(answered -> {
        });
        // loadUrl first sets the page URL that the handler checks, and then the alert goes through
        // the chrome client as the page's own alert would.
        shadowOf(main.webView).getWebChromeClient().onJsAlert(main.webView, pageUrl, message, result);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(shown).getMessage().toString());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    @Test
    public void theCouponIsEnteredOnTheCouponPageAndItsSuccessStoredAndReported() {
        platform = ShopPlatform.CAFE24;
        MainActivity main = onTheCouponPage("http://m.shop.example/myshop/coupon/coupon.html");
        // On the CAFE24 page, the evaluated script is exactly what Cafe24Handler builds for
        // COUPON.
        assertEquals(new Cafe24Handler().buildCouponScript(COUPON), shadowOf(main.webView).getLastEvaluatedJavascript());

        alert(main, "http://m.shop.example/exec/front/myshop/couponSerial", "쿠폰 시리얼번호가 인증되었습니다.");

        assertTrue(prefs.getBoolean("PREF_COUPON_RECEIVED", false));
        assertEquals(COUPON, prefs.getString("PREF_COUPON_CODE", ""));
        // The server now knows this device has the coupon and offers it no more.
        waitFor("the server to record the coupon", () -> {
            try {
                // Each poll creates a new PushCouponTask, because an AsyncTask can execute only
                // once; get blocks until that task's result is ready.
                return new PushCouponTask(main, false).execute().get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theRegisteredPlatformsHandlerLeavesAnUnknownResultUnrecorded() {
        // platform stays null here, so IntroActivity's registered platform selects
        // DefaultShopHandler, whose answer to this message leaves nothing stored.
        MainActivity main = onTheCouponPage("http://m.shop.example/?navi=user@user_coupon_register");
        assertEquals(new DefaultShopHandler().buildCouponScript(COUPON), shadowOf(main.webView).getLastEvaluatedJavascript());
        alert(main, "http://m.shop.example/exe.php", "쿠폰이 등록되었습니다.");
        assertFalse(prefs.getBoolean("PREF_COUPON_RECEIVED", false));
        assertEquals("", prefs.getString("PREF_COUPON_CODE", ""));
    }

    @Test
    public void aFailedCouponIsStoredAsNotReceivedAndThePageReloadsOnce() {
        platform = ShopPlatform.CAFE24;
        MainActivity main = onTheCouponPage("http://m.shop.example/myshop/coupon/coupon.html");
        // A failed answer stores received as false but still keeps the code. The page reloads only
        // on the first failure, so the second failure leaves the count at 1.
        alert(main, "http://m.shop.example/exec/front/myshop/couponSerial", "이미 사용된 쿠폰입니다.");
        assertFalse(prefs.getBoolean("PREF_COUPON_RECEIVED", true));
        assertEquals(COUPON, prefs.getString("PREF_COUPON_CODE", ""));
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
        alert(main, "http://m.shop.example/exec/front/myshop/couponSerial", "이미 사용된 쿠폰입니다.");
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void aJoinedMemberIsSentOnToTheCouponPage() {
        platform = ShopPlatform.CAFE24;
        MainActivity main = onTheCouponPage("http://m.shop.example/myshop/coupon/coupon.html");
        String joined = "http://m.shop.example/member/join_result.html?member_id=kim";
        // Finishing a page on the join result path sends the WebView to the coupon page.
        shadowOf(main.webView).getWebViewClient().onPageFinished(main.webView, joined);
        assertEquals("http://m.shop.example/myshop/coupon/coupon.html", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void aNewCafe24DownloadLinkIsOpenedAndItsIssueCounts() {
        platform = ShopPlatform.NEW_CAFE24;
        String link = "http://m.shop.example/exec/front/newcoupon/IssueDownload?coupon_no=77";
        MainActivity main = openMainScreen(false);
        // The coupon value is a download link here. showCouponDialog is called by hand after the
        // change, and for NEW_CAFE24 the app loads the link itself rather than a register page.
        AppConfig.configMap.put(AppConfig.COUPON_CODE_KEY, link);
        main.showCouponDialog();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        idle(2000);
        assertEquals(link, shadowOf(main.webView).getLastLoadedUrl());
        alert(main, link, "쿠폰이 발급 되었습니다.");
        assertTrue(prefs.getBoolean("PREF_COUPON_RECEIVED", false));
    }

    /**
     * The handler depends only on the ClassRegistry platform, and the factory returns null for
     * BIZHOST.
     */
    private static ShopCouponHandler handlerFor(ShopPlatform platform) {
        ClassRegistry.getInstance().setPlatform(platform);
        return CouponHandlerFactory.createHandler();
    }

    @Test
    public void eachPlatformGetsItsHandlerAndCouponPages() {
        // CAFE24 and NEW_CAFE24 share a handler class, as do GODOMALL and NEW_GODOMALL, and NAVER
        // gets DefaultShopHandler.
        assertEquals(Cafe24Handler.class, handlerFor(ShopPlatform.CAFE24).getClass());
        assertEquals(Cafe24Handler.class, handlerFor(ShopPlatform.NEW_CAFE24).getClass());
        assertEquals(NhnGodomallHandler.class, handlerFor(ShopPlatform.NHN_NEW_GODOMALL).getClass());
        assertEquals(GodomallHandler.class, handlerFor(ShopPlatform.GODOMALL).getClass());
        assertEquals(GodomallHandler.class, handlerFor(ShopPlatform.NEW_GODOMALL).getClass());
        assertEquals(WhoisHandler.class, handlerFor(ShopPlatform.WHOIS).getClass());
        assertEquals(DefaultShopHandler.class, handlerFor(ShopPlatform.NAVER).getClass());
        assertNull(handlerFor(ShopPlatform.BIZHOST));

        ShopCouponHandler cafe24 = handlerFor(ShopPlatform.CAFE24);
        assertEquals("myshop/coupon/coupon.html", cafe24.getCouponRegisterPath());
        assertTrue(cafe24.containsCouponPath("http://m.shop.example/exec/front/myshop/couponSerial"));
        ShopCouponHandler godomall = handlerFor(ShopPlatform.GODOMALL);
        assertEquals("myp/couponlist.php", godomall.getCouponRegisterPath());
        assertEquals("mem/join.php?mode=endjoin", godomall.getJoinPath());
        ShopCouponHandler nhn = handlerFor(ShopPlatform.NHN_NEW_GODOMALL);
        assertEquals("mypage/coupon.php", nhn.getCouponRegisterPath());
        // getJoinPath is null for NHN_NEW_GODOMALL, unlike GODOMALL.
        assertNull(nhn.getJoinPath());
        ShopCouponHandler naver = handlerFor(ShopPlatform.NAVER);
        assertEquals("?navi=user@user_coupon_register", naver.getCouponRegisterPath());
        assertTrue(naver.containsCouponPath("http://m.shop.example/exe.php"));
        assertFalse(naver.containsCouponPath("http://m.shop.example/"));
    }

    @Test
    public void eachHandlerReadsTheShopsAnswer() {
        ShopCouponHandler godomall = handlerFor(ShopPlatform.GODOMALL);
        String list = "http://m.shop.example/myp/couponlist.php";
        // On its list page, GODOMALL returns UNKNOWN for the login-needed answer and SUCCESS or
        // FAIL for the two coupon answers.
        assertEquals(ResultCode.UNKNOWN, godomall.checkResult(list, "로그인이 필요합니다."));
        assertEquals(ResultCode.SUCCESS, godomall.checkResult(list, "쿠폰번호가 인증 되었습니다."));
        assertEquals(ResultCode.FAIL, godomall.checkResult(list, "잘못된 쿠폰번호입니다."));
        ShopCouponHandler nhn = handlerFor(ShopPlatform.NHN_NEW_GODOMALL);
        assertEquals(ResultCode.SUCCESS, nhn.checkResult("http://m.shop.example/mypage/coupon.php", "쿠폰이 정상 발급되었습니다."));
        // The same success text counts as FAIL for NHN_NEW_GODOMALL when it comes from outside its
        // coupon page, so the URL is part of the rule.
        assertEquals(ResultCode.FAIL, nhn.checkResult("http://m.shop.example/", "쿠폰이 정상 발급되었습니다."));
        ShopCouponHandler whois = handlerFor(ShopPlatform.WHOIS);
        assertEquals(ResultCode.SUCCESS, whois.checkResult("http://m.shop.example/exe.php", "쿠폰등록이 성공하였습니다"));
        assertEquals(ResultCode.FAIL, whois.checkResult("http://m.shop.example/exe.php", "실패"));
        // ETC returns UNKNOWN even for the text that WHOIS takes as success.
        assertEquals(ResultCode.UNKNOWN, handlerFor(ShopPlatform.ETC).checkResult("http://m.shop.example/exe.php", "쿠폰등록이 성공하였습니다"));
    }

    @Test
    public void couponScriptsCarryTheCodeAsAQuotedString() {
        String code = "AB12-CD34-EF56-GH78";
        // The code goes into the CAFE24 script as the JSON-quoted string that JSONObject.quote
        // returns.
        assertTrue(handlerFor(ShopPlatform.CAFE24).buildCouponScript(code).contains("inputarr[i].value=" + JSONObject.quote(code)));
        String godomall = handlerFor(ShopPlatform.GODOMALL).buildCouponScript(code);
        // GODOMALL splits the code at hyphens into four fields, so a code with no hyphen gives a
        // null script.
        assertTrue(godomall.contains("couponField[3].value = \"GH78\";"));
        assertNull(handlerFor(ShopPlatform.GODOMALL).buildCouponScript("AB12CD34"));
        // Codes of fewer than four parts fill the first fields and leave the rest empty.
        String shortGodomall = handlerFor(ShopPlatform.GODOMALL).buildCouponScript("AB12-CD34");
        assertTrue(shortGodomall.contains("couponField[1].value = \"CD34\";") && shortGodomall.contains("couponField[3].value = \"\";"));
        // WHOIS and NAVER put a code without hyphens whole into a single field.
        assertTrue(handlerFor(ShopPlatform.WHOIS).buildCouponScript("AB12CD34").contains("inputarr[i].value=\"AB12CD34\";}else"));
        assertTrue(handlerFor(ShopPlatform.NAVER).buildCouponScript("AB12CD34").contains("inputarr[i].value=\"AB12CD34\";}else"));
        // A single quote is kept as it is inside the double-quoted value.
        assertTrue(handlerFor(ShopPlatform.NHN_NEW_GODOMALL).buildCouponScript("x'y").contains("couponField.value = \"x'y\";"));
        String whois = handlerFor(ShopPlatform.WHOIS).buildCouponScript(code);
        // WHOIS fills in the code's parts and ends by calling the page's __sys_coupon_register
        // function.
        assertTrue(whois.contains("\"AB12\"") && whois.contains("\"GH78\"") && whois.endsWith("__sys_coupon_register();"));
        // The NHN_NEW_GODOMALL login script reports back through window.Android.isLogin.
        assertTrue(handlerFor(ShopPlatform.NHN_NEW_GODOMALL).buildLoginScript().contains("window.Android.isLogin(\"success\")"));
    }
}
