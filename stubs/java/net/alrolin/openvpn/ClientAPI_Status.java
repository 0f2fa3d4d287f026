package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's session end status (ClientAPI_OpenVPNClient.connect).
 */
public class ClientAPI_Status {
  private final boolean error;
  private final String message;

  ClientAPI_Status(boolean error, String message) {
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
