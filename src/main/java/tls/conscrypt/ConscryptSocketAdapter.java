/*
 * Runs TLS setup and ALPN lookups through Conscrypt's static helpers for Conscrypt sockets and
 * leaves other sockets alone. ADAPTER_FACTORY lets a LazySocketAdapter put off creating this
 * adapter. It matches a socket only when ConscryptPlatform reports support and the socket is a
 * Conscrypt socket, and each createAdapter call builds a new adapter. The nested Factory hands out
 * that same shared factory object.
 */
package tls.conscrypt;

import java.util.List;

import javax.net.ssl.SSLSocket;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.platform.ConscryptPlatform;
import okhttp3.internal.platform.Platform;

import org.conscrypt.Conscrypt;

public final class ConscryptSocketAdapter implements SocketAdapter {
  public static final Factory Factory = new Factory(null);
  private static final LazySocketAdapter.AdapterFactory ADAPTER_FACTORY = new LazySocketAdapter.AdapterFactory() {
    @Override
    public boolean matchesSocket(SSLSocket sslSocket) {
      Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
      return ConscryptPlatform.Companion.isSupported() && Conscrypt.isConscrypt(sslSocket);
    }

    @Override
    public SocketAdapter createAdapter(SSLSocket sslSocket) {
      Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
      return new ConscryptSocketAdapter();
    }
  };

  public static final LazySocketAdapter.AdapterFactory getAdapterFactory() {
    return ADAPTER_FACTORY;
  }

  public static final class Factory {
    /**
     * The public constructor that takes a marker only delegates to the private one; the static
     * Factory field is built through it.
     */
    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    private Factory() {
    }

    public final LazySocketAdapter.AdapterFactory getAdapterFactory() {
      return ConscryptSocketAdapter.getAdapterFactory();
    }
  }

  @Override
  public boolean isSupported(SSLSocket sslSocket) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    return Conscrypt.isConscrypt(sslSocket);
  }

  @Override
  public boolean supportsAlpn() {
    // Depends only on platform support, not on any socket.
    return ConscryptPlatform.Companion.isSupported();
  }

  @Override
  public String getSelectedProtocol(SSLSocket sslSocket) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    // For sockets that are not Conscrypt sockets this returns null without calling into Conscrypt.
    return isSupported(sslSocket) ? Conscrypt.getApplicationProtocol(sslSocket) : null;
  }

  @Override
  public void configureTls(SSLSocket sslSocket, String hostname, List protocols) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    Intrinsics.checkNotNullParameter(protocols, "protocols");
    // Sockets that are not Conscrypt sockets are left unconfigured.
    if (isSupported(sslSocket)) {
      // Session tickets are turned on. Platform then converts the protocol list to ALPN names,
      // which become the socket's application protocols.
      Conscrypt.setUseSessionTickets(sslSocket, true);
      String[] protocolNames = (String[]) Platform.Companion.alpnProtocolNames(protocols).toArray(new String[0]);
      Conscrypt.setApplicationProtocols(sslSocket, protocolNames);
    }
  }
}
