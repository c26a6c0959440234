/*
 * Factory that hands out a new loader on every call, which loads through System.loadLibrary.
 * Nothing is cached between calls.
 */
package app.nativeload;

import loading.NativeLibraryLoader;
import loading.NativeLibraryLoaderFactory;

/**
 * Creates just a {@link NativeLibraryLoader} instance without storing it.
 */
public class LibraryLoaderProvider implements NativeLibraryLoaderFactory {

    public static class LibraryLoader extends NativeLibraryLoader {
        @Override
        public void loadNativeLibrary(String libraryName) {
            // Takes a bare library name without prefix or extension, and throws
            // UnsatisfiedLinkError if it is not found.
            System.loadLibrary(libraryName);
        }
    }

    @Override
    public NativeLibraryLoader createLibraryLoader() {
        return new LibraryLoader();
    }

}
