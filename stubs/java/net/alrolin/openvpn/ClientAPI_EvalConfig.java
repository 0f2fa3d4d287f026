package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's profile check result (ClientAPI_OpenVPNClient.eval_config).
 */
public class ClientAPI_EvalConfig {
  private final boolean error;
  private final String message;

  ClientAPI_EvalConfig(boolean error, String message) {
    this.error = error;
    this.message = message;
  }

  public boolean getError() {
    return error;
  }

  public String getMessage() {
    return message;
  }
}
