package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's session configuration: the profile text and the
 * compression mode.
 */
public class ClientAPI_Config {
  String content = null;
  String compressionMode = null;

  public void setContent(String value) {
    content = value;
  }

  /**
   * Only stored: this stub's session never reads it, unlike the library, which applies it.
   */
  public void setCompressionMode(String value) {
    compressionMode = value;
  }
}
