package com.zensavik.vds_phone.remoting;

import android.util.Log;

import net.alrolin.openvpn.ClientAPI_Event;
import net.alrolin.openvpn.ClientAPI_LogInfo;
import net.alrolin.openvpn.ClientAPI_OpenVPNClient;
import net.alrolin.openvpn.ClientAPI_Status;

/**
 * An OpenVPN client session run on its own thread. Its events and log go to the EventReceiver
 * given to connect(), its tunnel settings to that receiver's TunBuilder, and its end to done().
 */
public class OpenVPNClientThread extends ClientAPI_OpenVPNClient implements Runnable {
  private static final String TAG = "OpenVPNClientThread";

  // how long wait_thread_short waits for the session thread to end
  private static final long SHORT_WAIT_MS = 5000;

  /**
   * parent stays null until connect(), and every callback forwards to it.
   */
  private EventReceiver parent = null;
  /**
   * This is set by tun_builder_new(). While it is null, each tun_builder_* call returns false or
   * -1, so tunnel setup fails instead of throwing.
   */
  private TunBuilder tun_builder = null;
  private Thread thread = null;

  public OpenVPNClientThread() {
  }

  /**
   * Starts the session (after eval_config and provide_creds) on its own thread and returns at
   * once.
   */
  public void connect(EventReceiver parent_arg) {
    parent = parent_arg;
    thread = new Thread(this, TAG);
    thread.start();
  }

  /**
   * Waits a short while for the session thread to end, typically after stop().
   */
  public void wait_thread_short() {
    if (thread != null) {
      try {
        // The join is bounded, so this returns after at most SHORT_WAIT_MS even if the session is
        // still running.
        thread.join(SHORT_WAIT_MS);
      } catch (InterruptedException e) {
        // The interrupt flag is restored so the caller still sees the interrupt.
        Thread.currentThread().interrupt();
      }
      if (thread.isAlive()) {
        Log.d(TAG, "session thread still running after " + SHORT_WAIT_MS + " ms");
      }
    }
  }

  @Override
  public void run() {
    // The inherited connect() runs the session on this thread. Its final status goes to done()
    // only after it returns.
    ClientAPI_Status status = connect();
    parent.done(status);
  }

  @Override
  public void event(ClientAPI_Event event) {
    parent.event(event);
  }

  @Override
  public void log(ClientAPI_LogInfo info) {
    parent.log(info);
  }

  @Override
  public boolean tun_builder_new() {
    // A null builder from the receiver makes this return false, which refuses the tunnel.
    tun_builder = parent.tun_builder_new();
    return tun_builder != null;
  }

  @Override
  public boolean tun_builder_set_remote_address(String address, boolean ipv6) {
    return tun_builder != null && tun_builder.tun_builder_set_remote_address(address, ipv6);
  }

  @Override
  public boolean tun_builder_add_address(String address, int prefix_length, String gateway, boolean net30, boolean ipv6) {
    return tun_builder != null && tun_builder.tun_builder_add_address(address, prefix_length, gateway, net30, ipv6);
  }

  @Override
  public boolean tun_builder_add_route(String address, int prefix_length, int metric, boolean ipv6) {
    return tun_builder != null && tun_builder.tun_builder_add_route(address, prefix_length, metric, ipv6);
  }

  @Override
  public boolean tun_builder_set_mtu(int mtu) {
    return tun_builder != null && tun_builder.tun_builder_set_mtu(mtu);
  }

  @Override
  public boolean tun_builder_set_session_name(String name) {
    return tun_builder != null && tun_builder.tun_builder_set_session_name(name);
  }

  @Override
  public int tun_builder_establish() {
    // -1 is not a valid descriptor and signals that no tunnel was established.
    return tun_builder != null ? tun_builder.tun_builder_establish() : -1;
  }

  @Override
  public void tun_builder_teardown(boolean disconnect) {
    if (tun_builder != null) {
      tun_builder.tun_builder_teardown(disconnect);
    }
  }
}
