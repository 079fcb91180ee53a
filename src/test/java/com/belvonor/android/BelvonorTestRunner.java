package com.belvonor.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests. The JNI engine loads once per JVM and HttpClient must not
 * mix with android-all's own org.apache.http classes, so both stay outside the sandbox.
 */
public class BelvonorTestRunner extends RobolectricTestRunner {
  public BelvonorTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("com.belvonor.engine.")
        .doNotAcquirePackage("org.apache.http.")
        .build();
  }
}
