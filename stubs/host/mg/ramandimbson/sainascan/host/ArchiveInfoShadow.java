// Host stand-in: a part of Android that Robolectric lacks, registered in robolectric.properties.
package mg.ramandimbson.sainascan.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.content.pm.parsing.result.ParseResult;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.util.apk.ApkSignatureVerifier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * getPackageArchiveInfo with signature flags: the real parser reads the manifest fine, but its
 * certificate step dies on the JVM (FileDescriptor.fd / DirectByteBuffer). Parse without those
 * flags, then read the v2/v3 (or v1) certificates with the framework's non-mmap path.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveInfoShadow extends ShadowApplicationPackageManager {
  private static final int SIG_FLAGS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo pi = super.getPackageArchiveInfo(path, flags & ~SIG_FLAGS);
    if (pi == null || (flags & SIG_FLAGS) == 0) return pi;
    // Certificates are read without checking them against the APK's contents. The framework's own
    // parse verifies the signature before it fills them in.
    ParseResult<SigningDetails> r = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
        ParseTypeImpl.forDefaultParsing(), path, SigningDetails.SignatureSchemeVersion.JAR);
    if (r.isError()) return null; // like the real parser: unsigned or broken signature -> null
    SigningDetails d = r.getResult();
    if ((flags & PackageManager.GET_SIGNATURES) != 0) pi.signatures = d.getSignatures();
    if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
      // Robolectric's ShadowSigningInfo ignores the SigningDetails given to the constructor.
      pi.signingInfo = new SigningInfo(d);
      ShadowSigningInfo s = Shadow.extract(pi.signingInfo);
      s.setSignatures(d.getSignatures());
      if (d.getPastSigningCertificates() != null) s.setPastSigningCertificates(d.getPastSigningCertificates());
    }
    return pi;
  }
}
