package support;

import javax.inject.Named;

import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The start of the app's process as Android does it: the content providers that the manifest declares are
 * created before the application's onCreate (the libraries find their context through theirs, e.g. Picasso).
 * Robolectric has that step but leaves it off; this environment turns it on. META-INF/services names it, so
 * every test and the start run in it.
 */
public class ProcessStart extends AndroidSandbox.TestEnvironmentSpec {

    public ProcessStart() {
        super(Environment.class);
    }

    /** Robolectric's test environment, with the manifest's content providers installed at each start. */
    public static class Environment extends AndroidTestEnvironment {

        public Environment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            setInstallContentProviders(true);
        }
    }
}
