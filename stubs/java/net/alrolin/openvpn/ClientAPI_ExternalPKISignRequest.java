package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's external PKI sign request: the answer's error flag
 * and text. The stand-in session never issues one (it has no external PKI).
 */
public class ClientAPI_ExternalPKISignRequest {
  private boolean error = false;
  private String errorText = null;

  public void setError(boolean value) {
    error = value;
  }

  public void setErrorText(String value) {
    errorText = value;
  }
}
