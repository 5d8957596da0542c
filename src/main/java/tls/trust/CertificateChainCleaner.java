package tls.trust;

import f1.g_2;
import f1.k_2;

import java.util.List;

import javax.net.ssl.X509TrustManager;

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
    public Factory(g_2 marker) {
      this();
    }

    private Factory() {
    }

    public final CertificateChainCleaner get(X509TrustManager trustManager) {
      k_2.e(trustManager, "trustManager");
      // This factory does not pick the cleaner itself; D1.k_2.a.g() does.
      return D1.k_2.a.g().c(trustManager);
    }
  }
}
