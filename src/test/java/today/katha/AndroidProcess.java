package today.katha;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/**
 * The application as Android starts the app's process for the tests (robolectric.properties names
 * it): it first creates each content provider that the manifest declares, as Android does, which
 * Robolectric leaves until a provider is asked for.
 */
public class AndroidProcess extends Application {
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                // The ProviderInfo from the manifest is passed to create, so each provider gets
                // its declared authority.
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            // A provider class the manifest names but the classpath lacks stops the process here.
            throw new IllegalStateException(e);
        }
        // Providers come before super.onCreate, the order in which Android starts a process.
        super.onCreate();
    }
}
