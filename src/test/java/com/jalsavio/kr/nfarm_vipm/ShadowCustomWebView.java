package com.jalsavio.kr.nfarm_vipm;

import static org.robolectric.shadow.api.Shadow.invokeConstructor;

import android.content.Context;

import com.jalsavio.kr.nfarm_vipm.util.CustomWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each CustomWebView the app creates, so that a test can act as the page inside the hidden
 * ones (CouponWebHelper's) that nothing else holds.
 */
@Implements(CustomWebView.class)
public class ShadowCustomWebView extends ShadowWebView {
    static final List<CustomWebView> created = new ArrayList<>();
    @RealObject
    private CustomWebView view;

    @Implementation
    protected void __constructor__(Context context) {
        invokeConstructor(CustomWebView.class, view, ClassParameter.from(Context.class, context));
        created.add(view);
    }

    static CustomWebView last() {
        return created.get(created.size() - 1);
    }
}
