package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's log line.
 */
public class ClientAPI_LogInfo {
  private final String text;

  ClientAPI_LogInfo(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
