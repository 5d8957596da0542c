/*
 * ProxySelector that makes every connection go direct. select answers any non-null URI with a
 * one-element list holding Proxy.NO_PROXY, and connectFailed ignores failures. The private
 * constructor makes INSTANCE the only instance.
 */
package net.rallaro;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
  public static final NoProxySelector INSTANCE = new NoProxySelector();

  private NoProxySelector() {
  }

  /**
   * @throws IllegalArgumentException when {@code uri} is null
   */
  @Override
  public List<Proxy> select(URI uri) {
    if (uri == null) {
      throw new IllegalArgumentException("uri must not be null");
    }
    return Collections.singletonList(Proxy.NO_PROXY);
  }

  @Override
  public void connectFailed(URI uri, SocketAddress socketAddress, IOException ioe) {
  }
}
