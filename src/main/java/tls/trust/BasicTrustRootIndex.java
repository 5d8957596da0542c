/*
 * Finds which of a fixed set of CA certificates signed a given certificate. The constructor groups
 * the CAs by subject name into insertion-ordered sets. findTrustedIssuer takes the group named by
 * the certificate's issuer and returns the first member whose public key verifies the
 * certificate's signature. Two indexes are equal when their groupings are equal.
 */
package tls.trust;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import kotlin.jvm.internal.Intrinsics;

/**
 * Indexes CA certificates by subject so that a certificate's issuer can be looked up.
 */
public final class BasicTrustRootIndex implements TrustRootIndex {
  /**
   * Several CAs may share a subject name, so each name maps to a set rather than to one
   * certificate. A certificate passed twice is stored once.
   */
  private final java.util.Map<X500Principal, Set<X509Certificate>> subjectToCertificates = new LinkedHashMap<>();

  public BasicTrustRootIndex(X509Certificate... caCerts) {
    Intrinsics.checkNotNullParameter(caCerts, "caCerts");
    for (X509Certificate x509Certificate : caCerts) {
      X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
      Intrinsics.checkNotNullExpressionValue(subjectX500Principal, "caCert.subjectX500Principal");
      Map<X500Principal, java.util.Set<X509Certificate>> map = this.subjectToCertificates;
      // Gets the set for this subject, creating and storing an empty one the first time the
      // subject appears.
      java.util.Set<X509Certificate> linkedHashSet = map.get(subjectX500Principal);
      if (linkedHashSet == null) {
        linkedHashSet = new LinkedHashSet<>();
        map.put(subjectX500Principal, linkedHashSet);
      }
      linkedHashSet.add(x509Certificate);
    }
  }

  @Override
  public X509Certificate findTrustedIssuer(X509Certificate cert) {
    Intrinsics.checkNotNullParameter(cert, "cert");
    X500Principal issuerX500Principal = cert.getIssuerX500Principal();
    // A matching name alone is not enough because names can repeat, so each candidate must also
    // verify the signature.
    java.util.Set<X509Certificate> set = this.subjectToCertificates.get(issuerX500Principal);

    java.util.Iterator<X509Certificate> it;
    if(set==null){
      // No CA has this subject.
      return null;
    }

    it = set.iterator();

    while (it.hasNext()) {
      X509Certificate x509Certificate = it.next();
      try {
        // verify throws when the signature does not match this key, so the first CA that verifies
        // is returned.
        cert.verify(x509Certificate.getPublicKey());
        return x509Certificate;
      } catch (Exception ignored) {
        // not signed by this CA; try the next one
      }
    }
    // Every candidate with the matching name failed to verify.
    return null;
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || ((obj instanceof BasicTrustRootIndex) && Intrinsics.areEqual(((BasicTrustRootIndex) obj).subjectToCertificates, this.subjectToCertificates));
  }

  @Override
  public int hashCode() {
    return this.subjectToCertificates.hashCode();
  }
}
