/*
 * Puts off building the real SocketAdapter until the supplied AdapterFactory accepts a socket,
 * then passes protocol lookups and TLS setup to that cached delegate. Support checks go straight
 * to the factory each time and never create the delegate.
 */
package tls.conscrypt;

import java.util.List;

import javax.net.ssl.SSLSocket;

import kotlin.jvm.internal.Intrinsics;

public final class LazySocketAdapter implements SocketAdapter {
  private final AdapterFactory socketAdapterFactory;
  /**
   * Null until the first matching socket arrives; after that it is set once and never reset.
   */
  private SocketAdapter delegate;

  public LazySocketAdapter(AdapterFactory adapterFactory) {
    Intrinsics.checkNotNullParameter(adapterFactory, "socketAdapterFactory");
    this.socketAdapterFactory = adapterFactory;
  }

  @Override
  public boolean isSupported(SSLSocket sslSocket) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    return this.socketAdapterFactory.matchesSocket(sslSocket);
  }

  @Override
  public boolean supportsAlpn() {
    // Always reports ALPN support, whatever the delegate would say.
    return true;
  }

  @Override
  public String getSelectedProtocol(SSLSocket sslSocket) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    SocketAdapter delegate = this.findDelegate(sslSocket);
    // With no delegate yet and a socket the factory rejects, there is no protocol to report.
    return delegate != null ? delegate.getSelectedProtocol(sslSocket) : null;
  }

  @Override
  public void configureTls(SSLSocket sslSocket, String hostname, List protocols) {
    Intrinsics.checkNotNullParameter(sslSocket, "sslSocket");
    Intrinsics.checkNotNullParameter(protocols, "protocols");
    SocketAdapter delegate = this.findDelegate(sslSocket);
    if (delegate != null) {
      delegate.configureTls(sslSocket, hostname, protocols);
    }
  }

  /**
   * synchronized so that two threads racing on the first matching socket create only one delegate.
   * Once a delegate exists, it is returned for any socket without asking the factory again.
   */
  private synchronized SocketAdapter findDelegate(SSLSocket socket) {
    if (this.delegate == null && this.socketAdapterFactory.matchesSocket(socket)) {
      this.delegate = this.socketAdapterFactory.createAdapter(socket);
    }
    return this.delegate;
  }

  public interface AdapterFactory {
    boolean matchesSocket(SSLSocket socket);

    SocketAdapter createAdapter(SSLSocket socket);
  }
}
