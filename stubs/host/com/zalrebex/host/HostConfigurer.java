package com.zalrebex.host;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Part of the host, not a stand-in: android-all carries 22 classes of Android's old Apache HTTP
 * client (org.apache.http.conn.ssl.SSLSocketFactory...) that Robolectric's sandbox would load in
 * place of the served httpclient 4.5 the code is built with, and its DefaultHttpClient then fails
 * on every https request. This keeps org.apache.http out of the sandbox, so the class path (where
 * httpclient comes before android-all) provides it. Registered in
 * src/test/resources/META-INF/services/org.robolectric.config.AndroidConfigurer.
 */
public class HostConfigurer extends AndroidConfigurer {
    public HostConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
