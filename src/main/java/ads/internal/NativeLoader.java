/*
 * Abstract LoadedComponent whose static initializer runs LibraryInitializer.initialize when the
 * class is first initialized.
 */
package ads.internal;

import ads_mobile_sdk.LibraryInitializer;

public abstract class NativeLoader implements LoadedComponent {
    static {
        LibraryInitializer.initialize();
    }
}
