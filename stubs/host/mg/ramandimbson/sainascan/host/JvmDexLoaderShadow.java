// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import dalvik.system.BaseDexClassLoader;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Every path-based BaseDexClassLoader constructor ends in this 6-argument one: instead of opening
 * dex files, keep a URLClassLoader over the same zip(s), so JVM .class entries next to
 * AndroidManifest.xml load. Class parents stay real (java.lang.ClassLoader's own constructor runs).
 */
@Implements(value = BaseDexClassLoader.class, isInAndroidSdk = false)
public class JvmDexLoaderShadow {
  ZipLoader zip;

  @Implementation
  protected void __constructor__(String dexPath, String librarySearchPath, ClassLoader parent,
      ClassLoader[] libraries, ClassLoader[] librariesAfter, boolean isTrusted) {
    // Only dexPath is used, read as zips of JVM classes. librarySearchPath, libraries,
    // librariesAfter and isTrusted are ignored, whereas Android also searches the shared library
    // loaders and finds native libraries on librarySearchPath.
    String[] parts = dexPath.split(File.pathSeparator);
    URL[] urls = new URL[parts.length];
    try {
      for (int i = 0; i < parts.length; i++) urls[i] = new File(parts[i]).toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
    zip = new ZipLoader(urls, parent);
  }

  /** PathClassLoader path: java.lang.ClassLoader.loadClass asks the parent, then this. */
  @Implementation
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    return zip.own(name);
  }

  /** Classes from the zip are defined here; their own references go platform, zip, then parent. */
  static final class ZipLoader extends URLClassLoader {
    ZipLoader(URL[] urls, ClassLoader parent) { super(urls, parent); }

    Class<?> own(String name) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        Class<?> c = findLoadedClass(name);
        return c != null ? c : findClass(name);
      }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      try { return ClassLoader.getPlatformClassLoader().loadClass(name); } catch (ClassNotFoundException ignored) { }
      try { return own(name); } catch (ClassNotFoundException ignored) { }
      return getParent().loadClass(name);
    }
  }
}
