package loading;

/**
 * Creates the loader for native libraries.
 */
public interface NativeLibraryLoaderFactory {

    NativeLibraryLoader createLibraryLoader();
}
