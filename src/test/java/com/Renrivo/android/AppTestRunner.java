package com.Renrivo.android;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that org.apache.http comes from the httpclient the app is built
 * with: android-all holds a few classes of that package (its SSLSocketFactory among them) that
 * don't fit httpclient 4.5, and would break every https call through DefaultHttpClient.
 */
public class AppTestRunner extends RobolectricTestRunner
{
	public AppTestRunner(Class<?> _testClass) throws InitializationError
	{
		super(_testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod _method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(_method)).doNotAcquirePackage("org.apache.http").build();
	}
}
