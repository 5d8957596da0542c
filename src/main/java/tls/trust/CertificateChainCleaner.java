package tls.trust;

import java.util.List;

import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.platform.Platform;

/**
 * Subclasses decide how a chain is cleaned for a hostname. Instances come from Factory.get for a
 * given trust manager.
 */
public abstract class CertificateChainCleaner {
  public static final Factory Factory = new Factory(null);

  /**
   * Returns the cleaned form of {@code chain}.
   */
  public abstract List cleanChain(List chain, String hostname);

  public static final class Factory {
    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    private Factory() {
    }

    public final CertificateChainCleaner get(X509TrustManager trustManager) {
      Intrinsics.checkNotNullParameter(trustManager, "trustManager");
      // This factory does not pick the cleaner itself; Platform.get() does.
      return Platform.Companion.get().buildCertificateChainCleaner(trustManager);
    }
  }
}
