package com.zensavik.vds_phone.remoting;

import net.alrolin.openvpn.ClientAPI_Event;
import net.alrolin.openvpn.ClientAPI_ExternalPKICertRequest;
import net.alrolin.openvpn.ClientAPI_ExternalPKISignRequest;
import net.alrolin.openvpn.ClientAPI_LogInfo;
import net.alrolin.openvpn.ClientAPI_Status;

/**
 * Receives what an OpenVPNClientThread session reports; the calls come from the session's thread.
 */
public interface EventReceiver {
  // session events (CONNECTED, RECONNECTING, AUTH_FAILED, ...)
  void event(ClientAPI_Event event);
  /**
   * Log lines come on the session's thread like event(), so any UI work must move to the main
   * thread.
   */
  void log(ClientAPI_LogInfo log);

  // the session has ended
  void done(ClientAPI_Status status);

  // external PKI: fill in the request's answer
  void external_pki_cert_request(ClientAPI_ExternalPKICertRequest req);
  void external_pki_sign_request(ClientAPI_ExternalPKISignRequest req);

  // keeps the socket out of the tunnel
  boolean socket_protect(int socket);

  // true to pause instead of giving up when the connection times out
  boolean pause_on_connection_timeout();

  /**
   * Returns the TunBuilder that receives the session's tunnel settings.
   */
  TunBuilder tun_builder_new();
}
