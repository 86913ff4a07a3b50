// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import dalvik.system.DelegateLastClassLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * DelegateLastClassLoader.loadClass starts with Object.class.getClassLoader().loadClass(..), which
 * is null on the JVM. Same order here: platform (JDK), then the zip, then the parent.
 */
@Implements(value = DelegateLastClassLoader.class, isInAndroidSdk = false)
public class JvmDelegateLastShadow extends JvmDexLoaderShadow {
  @Implementation
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    // ZipLoader, not this loader as on Android, defines the classes returned.
    return zip.loadClass(name);
  }
}
