package net.alrolin.openvpn;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the OpenVPN 3 client library's session (no real VPN: no server is contacted and no
 * packet crosses the tunnel). It reads its settings from the profile text, hands them to the
 * tun_builder_* callbacks, reports its progress through event()/log() and holds the session until
 * stop().
 *
 * Profile directives read (one per line, arguments separated by blanks; lines starting with '#' or
 * ';' and inline blocks <tag>...</tag> are skipped; other directives are ignored):
 *   remote <host> [<port>]                      the server; the first one counts; port 1..65535,
 *                                               default 1194. Required.
 *   ifconfig <address> <netmask>                the tunnel's IPv4 address and netmask. Required.
 *   route-gateway <gateway>                     the tunnel's gateway (IPv4), default "".
 *   route <network> [<netmask> [<gw> [<metric>]]]  an IPv4 route into the tunnel; netmask default
 *                                               255.255.255.255, <gw> is not used, metric default -1.
 *   tun-mtu <mtu>                               the tunnel's MTU, default 1500.
 *
 * connect() runs in the caller's thread: event RESOLVE (the remote host is resolved), CONNECTING,
 * then tun_builder_new, tun_builder_set_remote_address, event ASSIGN_IP, tun_builder_add_address,
 * tun_builder_add_route for each route, tun_builder_set_mtu, tun_builder_set_session_name,
 * tun_builder_establish, event CONNECTED. It then waits for stop(), calls
 * tun_builder_teardown(true), sends DISCONNECTED and returns the status. A failed step (host not
 * resolved, a tun_builder_* call answering false, a negative descriptor or an exception from a
 * callback) tears the tunnel down if begun, sends an error event (RESOLVE_ERROR, TUN_SETUP_FAILED
 * or TUN_IFACE_CREATE) and returns an error status.
 */
public abstract class ClientAPI_OpenVPNClient {
  private final Object lock = new Object();
  private boolean stopped = false;
  private boolean tunStarted = false;

  // settings read by eval_config
  private boolean evaluated = false;
  private String remoteHost = null;
  private int remotePort = 1194;
  private String address = null;
  private int prefix = 0;
  private String gateway = "";
  private final List<String> routeNetworks = new ArrayList<String>();
  private final List<Integer> routePrefixes = new ArrayList<Integer>();
  private final List<Integer> routeMetrics = new ArrayList<Integer>();
  private int mtu = 1500;

  public abstract void event(ClientAPI_Event event);
  public abstract void log(ClientAPI_LogInfo info);

  public abstract boolean tun_builder_new();
  public abstract boolean tun_builder_set_remote_address(String address, boolean ipv6);
  public abstract boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean net30, boolean ipv6);
  public abstract boolean tun_builder_add_route(String address, int prefix_length, int metric, boolean ipv6);
  public abstract boolean tun_builder_set_mtu(int mtu);
  public abstract boolean tun_builder_set_session_name(String name);
  public abstract int tun_builder_establish();
  public abstract void tun_builder_teardown(boolean disconnect);

  /**
   * Reads the profile of the config; the result tells the first fault found.
   */
  public ClientAPI_EvalConfig eval_config(ClientAPI_Config config) {
    evaluated = false;
    remoteHost = null;
    address = null;
    gateway = "";
    routeNetworks.clear();
    routePrefixes.clear();
    routeMetrics.clear();
    mtu = 1500;
    if (config.content == null) {
      return new ClientAPI_EvalConfig(true, "no profile content");
    }
    String block = null;
    String[] lines = config.content.split("\r?\n");
    for (int n = 0; n < lines.length; n++) {
      String line = lines[n].trim();
      if (block != null) {
        if (line.equals("</" + block + ">")) {
          block = null;
        }
        continue;
      }
      if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
        continue;
      }
      if (line.startsWith("<") && line.endsWith(">")) {
        block = line.substring(1, line.length() - 1);
        continue;
      }
      String[] a = line.split("\\s+");
      String fault = null;
      if (a[0].equals("remote")) {
        if (remoteHost == null) {
          fault = readRemote(a);
        }
      } else if (a[0].equals("ifconfig")) {
        if (a.length < 3 || ipv4(a[1]) < 0 || maskPrefix(a[2]) < 0) {
          fault = "ifconfig needs an IPv4 address and a netmask";
        } else {
          address = a[1];
          prefix = maskPrefix(a[2]);
        }
      } else if (a[0].equals("route-gateway")) {
        if (a.length < 2 || ipv4(a[1]) < 0) {
          fault = "route-gateway needs an IPv4 address";
        } else {
          gateway = a[1];
        }
      } else if (a[0].equals("route")) {
        fault = readRoute(a);
      } else if (a[0].equals("tun-mtu")) {
        mtu = a.length < 2 ? -1 : number(a[1]);
        if (mtu < 576 || mtu > 65535) {
          fault = "tun-mtu needs a number from 576 to 65535";
        }
      }
      if (fault != null) {
        return new ClientAPI_EvalConfig(true, "line " + (n + 1) + ": " + fault);
      }
    }
    if (remoteHost == null) {
      return new ClientAPI_EvalConfig(true, "no remote in profile");
    }
    if (address == null) {
      return new ClientAPI_EvalConfig(true, "no ifconfig in profile");
    }
    evaluated = true;
    return new ClientAPI_EvalConfig(false, "");
  }

  private String readRemote(String[] a) {
    if (a.length < 2) {
      return "remote needs a host";
    }
    int port = a.length < 3 ? 1194 : number(a[2]);
    if (port < 1 || port > 65535) {
      return "remote port must be from 1 to 65535";
    }
    remoteHost = a[1];
    remotePort = port;
    return null;
  }

  private String readRoute(String[] a) {
    int p = a.length < 3 ? 32 : maskPrefix(a[2]);
    int metric = a.length < 5 ? -1 : number(a[4]);
    if (a.length < 2 || ipv4(a[1]) < 0 || p < 0) {
      return "route needs an IPv4 network and netmask";
    }
    if (a.length >= 5 && metric < 0) {
      return "route metric must be a number";
    }
    routeNetworks.add(a[1]);
    routePrefixes.add(p);
    routeMetrics.add(metric);
    return null;
  }

  // the value of a dotted IPv4 address, or -1
  private static long ipv4(String s) {
    String[] parts = s.split("\\.", -1);
    if (parts.length != 4) {
      return -1;
    }
    long value = 0;
    for (String part : parts) {
      int b = part.length() > 3 ? -1 : number(part);
      if (b < 0 || b > 255) {
        return -1;
      }
      value = (value << 8) | b;
    }
    return value;
  }

  // the prefix length of a contiguous IPv4 netmask, or -1
  private static int maskPrefix(String s) {
    long mask = ipv4(s);
    if (mask < 0) {
      return -1;
    }
    int p = Long.bitCount(mask);
    return mask == ((0xFFFFFFFFL << (32 - p)) & 0xFFFFFFFFL) ? p : -1;
  }

  // a non-negative decimal number, or -1
  private static int number(String s) {
    if (s.isEmpty() || s.length() > 9 || !s.matches("[0-9]+")) {
      return -1;
    }
    return Integer.parseInt(s);
  }

  /**
   * The stand-in does no authentication: the credentials are taken as given.
   */
  public void provide_creds(ClientAPI_ProvideCreds creds) {
  }

  /**
   * Runs the session in the calling thread until stop(); see the top of this file.
   */
  public ClientAPI_Status connect() {
    if (!evaluated) {
      return new ClientAPI_Status(true, "no valid profile evaluated");
    }
    String step = "RESOLVE";
    try {
      event(new ClientAPI_Event("RESOLVE", remoteHost, false));
      InetAddress remote;
      try {
        remote = InetAddress.getByName(remoteHost);
      } catch (UnknownHostException e) {
        return fail("RESOLVE_ERROR", String.valueOf(e.getMessage()));
      }
      if (isStopped()) {
        return disconnected();
      }
      String remoteAddr = remote.getHostAddress();
      event(new ClientAPI_Event("CONNECTING", remoteAddr + ":" + remotePort, false));
      log(new ClientAPI_LogInfo("Contacting " + remoteAddr + ":" + remotePort));

      step = "tun_builder_new";
      if (!tun_builder_new()) {
        return fail("TUN_SETUP_FAILED", step);
      }
      tunStarted = true;
      step = "tun_builder_set_remote_address";
      if (!tun_builder_set_remote_address(remoteAddr, remote instanceof Inet6Address)) {
        return fail("TUN_SETUP_FAILED", step);
      }
      event(new ClientAPI_Event("ASSIGN_IP", address + "/" + prefix, false));
      step = "tun_builder_add_address";
      // net30 and ipv6 are always false here; the library sets them from the pushed topology and
      // address family.
      if (!tun_builder_add_address(address, prefix, gateway, false, false)) {
        return fail("TUN_SETUP_FAILED", step);
      }
      step = "tun_builder_add_route";
      for (int i = 0; i < routeNetworks.size(); i++) {
        if (!tun_builder_add_route(routeNetworks.get(i), routePrefixes.get(i), routeMetrics.get(i), false)) {
          return fail("TUN_SETUP_FAILED", step + " " + routeNetworks.get(i) + "/" + routePrefixes.get(i));
        }
      }
      step = "tun_builder_set_mtu";
      if (!tun_builder_set_mtu(mtu)) {
        return fail("TUN_SETUP_FAILED", step);
      }
      step = "tun_builder_set_session_name";
      if (!tun_builder_set_session_name(remoteHost)) {
        return fail("TUN_SETUP_FAILED", step);
      }
      step = "tun_builder_establish";
      int fd = tun_builder_establish();
      if (fd < 0) {
        return fail("TUN_IFACE_CREATE", step + " gave " + fd);
      }
      log(new ClientAPI_LogInfo("Tunnel " + address + "/" + prefix + " via " + gateway + " on fd " + fd));
      if (isStopped()) {
        return disconnected();
      }
      event(new ClientAPI_Event("CONNECTED", address + " " + remoteAddr + ":" + remotePort, false));

      synchronized (lock) {
        while (!stopped) {
          try {
            lock.wait();
          } catch (InterruptedException e) {
            stopped = true;
          }
        }
      }
      return disconnected();
    } catch (RuntimeException e) {
      return fail("TUN_SETUP_FAILED", step + ": " + e);
    }
  }

  /**
   * Ends the session: connect() returns. A stopped session does not start again.
   */
  public void stop() {
    synchronized (lock) {
      stopped = true;
      lock.notifyAll();
    }
  }

  private boolean isStopped() {
    synchronized (lock) {
      return stopped;
    }
  }

  private ClientAPI_Status disconnected() {
    if (tunStarted) {
      tun_builder_teardown(true);
    }
    event(new ClientAPI_Event("DISCONNECTED", "", false));
    return new ClientAPI_Status(false, "");
  }

  private ClientAPI_Status fail(String name, String info) {
    if (tunStarted) {
      tun_builder_teardown(true);
    }
    event(new ClientAPI_Event(name, info, true));
    return new ClientAPI_Status(true, name + ": " + info);
  }
}
