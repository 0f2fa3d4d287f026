/*
 * Implements the tunnel-builder callbacks on top of an Android VpnService.Builder obtained from
 * the OpenVPN service. Address, route, MTU and session-name calls are applied to that builder and
 * return true, while the last address, gateway, route and remote server are also kept in public
 * fields. tun_builder_establish then turns the collected settings into a tunnel descriptor. After
 * destroy() clears the builder, the calls that use it return false and establish returns 0; DNS,
 * search-domain, excluded-route and gateway-reroute requests are not applied.
 */
package com.zensavik.vds_phone.remoting;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.zensavik.vds_phone.services.OpenVPNService;

public class TunBuilderImpl implements TunBuilder {
  private static final String TAG = "TunBuilderImpl";

  private VpnService.Builder mBuilder = null;
  private OpenVPNService parent = null;

  public String tunAddress = null;
  public String tunGateway = null;
  public String tunRoute = null;

  public String remoteAddress = null;

  public TunBuilderImpl(OpenVPNService parentService) {
    parent = parentService;

    // Builder is an inner class of VpnService, so it must be created through the service instance.
    mBuilder = parentService.new Builder();

    // Restrict the traffic to a list of allowed applications.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        // If the package name is not found, no allowed application is added and the builder stays
        // unrestricted.
        mBuilder.addAllowedApplication("com.zensavik.vds_phone");
      } catch (PackageManager.NameNotFoundException e) {
        Log.d(TAG,"NameNotFoundException: " + e.getMessage());
      }
    }
  }

  public void destroy() {
    mBuilder = null;
  }

  /**
   * Stores the address for other code to read without configuring the builder, but still reports
   * success only while the builder exists.
   */
  public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
    Log.d(TAG, "TB_set_remote_address " + address + " - " + ipv6);

    if (null != mBuilder) {
      Log.d(TAG, "Remote server is " + address + " (do we need this info??)");
      remoteAddress = address;
      return true;
    }

    return false;
  }

  public boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean net30, boolean ipv6) {
    Log.d(TAG, "TB_add_address " + address + ", " + prefix_length + ", " + gateway + ", " + net30 + ", " + ipv6);

    if (null != mBuilder) {
      mBuilder.addAddress(address, prefix_length);
      tunAddress = address;
      tunGateway = gateway;

      // For ipv4, route the gateway's network through the tunnel.
      if( (!ipv6)&&(!gateway.isEmpty()) ) {
        String octets[] = gateway.split("\\.");
        for (int i = 0; i < 4; i++) // clear the host bits beyond prefix_length
          octets[i] = String.valueOf(Integer.parseInt(octets[i]) & (0xff00 >> Math.max(0, Math.min(8, prefix_length - 8 * i)) & 0xff));
        String strGateway = TextUtils.join(".", octets);
        Log.d(TAG,"Adding route for " + strGateway);
        mBuilder.addRoute(strGateway,prefix_length);
      }

      return true;
    }

    return false;
  }

  /**
   * Returns true only when neither protocol is to be rerouted; any reroute request is reported as
   * not applied.
   */
  public boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags) {
    Log.d(TAG, "TB_reroute_gw " + ipv4 + ", " + ipv6 + ", " + flags);

    if ( (!ipv4) && (!ipv6) ) {
      Log.d(TAG,"Nothing to reroute, because all protocols to false.");
      return true;
    }

    return false;
  }

  /**
   * The metric and ipv6 flag are not passed to the builder; tunRoute keeps only the most recent
   * address.
   */
  public boolean tun_builder_add_route(String address, int prefix_length, int metric, boolean ipv6) {
    Log.d(TAG, "TB_add_route " + address + ", " + prefix_length + ", " + metric + ", " + ipv6);

    if (null != mBuilder) {
      mBuilder.addRoute(address, prefix_length);
      tunRoute = address;
      return true;
    }

    return false;
  }

  public boolean tun_builder_exclude_route(String address, int prefix_length, int metric, boolean ipv6) {
    Log.d(TAG, "TB_exclude_route " + address + ", " + prefix_length + ", " + metric + ", " + ipv6);
    // Excluded routes are not applied
    return false;
  }

  public boolean tun_builder_add_dns_server(String address, boolean ipv6) {
    Log.d(TAG, "TB_add_dns_server " + address + ", " + ipv6);

    // Not required yet
    return false;
  }

  public boolean tun_builder_add_search_domain(String domain) {
    Log.d(TAG, "TB_add_search_domain " + domain);

    // Not required yet
    return false;
  }

  public boolean tun_builder_set_mtu(int mtu) {
    Log.d(TAG, "TB_set_mtu " + mtu);

    if (null != mBuilder) {
      mBuilder.setMtu(mtu);
      return true;
    }

    return false;
  }

  public boolean tun_builder_set_session_name(String name) {
    Log.d(TAG, "TB_set_session_name " + name);

    if (null != mBuilder) {
      mBuilder.setSession(name);
      return true;
    }

    return false;
  }

  public int tun_builder_establish() {
    Log.d(TAG, "TB_establish ");

    if (null != mBuilder) {
      // detachFd hands ownership of the descriptor to the caller, who must close it. establish()
      // may return null, for example when VPN permission is missing: that is reported as -1.
      ParcelFileDescriptor pfd = mBuilder.establish();
      return pfd != null ? pfd.detachFd() : -1;
    }

    // 0 means the builder was already destroyed, distinct from -1 for a refused establish.
    return 0;
  }

  /**
   * Clears only the recorded fields; the builder and the disconnect flag are left untouched.
   */
  public void tun_builder_teardown(boolean disconnect) {
    Log.d(TAG, "TB_teardown ");

    tunAddress = null;
    tunGateway = null;
    tunRoute = null;

    remoteAddress = null;
  }
}
