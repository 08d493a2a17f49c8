/*
 * Chooses the coupon handler for the shop platform held by ClassRegistry. The CAFE24 variants,
 * NHN_NEW_GODOMALL, the GODOMALL variants and WHOIS each get their own handler, and any other
 * platform gets DefaultShopHandler.
 */
package com.jalsavio.kr.nfarm_vipm.coupon;

import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry;
import com.jalsavio.kr.nfarm_vipm.util.ClassRegistry.ShopPlatform;

/**
 * CouponHandlerFactory.java
 * 쿠폰 핸들러 Factory  클래스
 */
public class CouponHandlerFactory {

    public static ShopCouponHandler createHandler() {
        ShopPlatform platform = ClassRegistry.getInstance().getPlatform();

        // Callers must check for null. It comes back when no platform is set and also for BIZHOST,
        // the one platform whose coupon path in ShopCouponHandler is null.
        if (platform == null) return null;
        else if (platform == ShopPlatform.CAFE24 || platform == ShopPlatform.NEW_CAFE24 ) return new Cafe24Handler();
        else if (platform == ShopPlatform.NHN_NEW_GODOMALL) return new NhnGodomallHandler();
        else if (platform == ShopPlatform.GODOMALL || platform == ShopPlatform.NEW_GODOMALL) return new GodomallHandler();
        else if(platform == ShopPlatform.WHOIS) return new WhoisHandler();
        else if(platform == ShopPlatform.BIZHOST) return null;
        else return new DefaultShopHandler();
    }
}
