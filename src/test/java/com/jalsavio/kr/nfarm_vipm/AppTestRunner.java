/*
 * Keeps the org.apache.http package and the runner class itself out of Robolectric's instrumenting
 * class loader, so both load from the test classpath unchanged.
 */
package com.jalsavio.kr.nfarm_vipm;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with org.apache.http taken from httpclient rather than android-all's partial copy,
 * so that DefaultHttpClient can reach the https hosts of the stand-in server.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeps the parent's configuration for each test method and adds only these two
        // exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }
}
