package com.zensavik.vds_phone.remoting;

/**
 * Callbacks that configure a tunnel interface; each boolean reports whether the setting was
 * applied.
 */
public interface TunBuilder {
  // methods related to remote:    tun_builder_set_remote
  boolean tun_builder_set_remote_address(String address, boolean ipv6);

  // methods related to ip address:   tun_builder_add_ipv4
  // tun_builder_add_ipv6
  boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean net30, boolean ipv6);

  //  method related to routing:    tun_builder_reroute_gw flags
  boolean tun_builder_reroute_gw(boolean ipv4, boolean ipv6, long flags);

  // methods related to routing:   tun_builder_add_route address,prefix,metric,ipv6
  boolean tun_builder_add_route(String address, int prefix_length, int metric, boolean ipv6);
  boolean tun_builder_exclude_route(String address, int prefix_length, int metric, boolean ipv6);

  // methods related to DNS services: tun_builder_{add,set}_DNS nameserver
  boolean tun_builder_add_dns_server(String address, boolean ipv6);
  boolean tun_builder_add_search_domain(String domain);

  boolean tun_builder_set_mtu(int mtu);
  boolean tun_builder_set_session_name(String name);

  /**
   * Returns the tunnel file descriptor number.
   */
  int tun_builder_establish();
  /**
   * Clears tunnel state; disconnect says whether the session is ending.
   */
  void tun_builder_teardown(boolean disconnect);
}
