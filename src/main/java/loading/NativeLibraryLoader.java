package loading;

/**
 * Loads a native library by its name.
 */
public abstract class NativeLibraryLoader {

    public abstract void loadNativeLibrary(String libraryName);
}
