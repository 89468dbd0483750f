/*
 * Reports whether the system proxy settings send a fixed http URI through an HTTP proxy. It
 * enables java.net.useSystemProxies, asks the default ProxySelector for that URI, and returns true
 * at the first HTTP proxy with a socket address. Before returning, it can copy that proxy's host
 * name and port into settings. A malformed URI returns false.
 */
package Utils.License;

import Syncronization.Settings.Settings;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class ProxyHelper {
  public static boolean isSystemProxyUsed(final Settings settings, boolean updateSettingsWithProxySettings) {
    try {
      System.setProperty("java.net.useSystemProxies", "true");
      List<Proxy> proxyList = ProxySelector.getDefault().select(new URI("http://mail.google.com"));
      for (Proxy proxy : proxyList) {
        if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
          if (updateSettingsWithProxySettings) {
            InetSocketAddress sa = (InetSocketAddress) proxy.address();
            settings.setProxyServer(sa.getHostName());
            settings.setProxyPort(String.valueOf(sa.getPort()));
          }
          return true;
        }
      }
      return false;
    } catch (URISyntaxException e) {
      e.printStackTrace();
      return false;
    }
  }
}
