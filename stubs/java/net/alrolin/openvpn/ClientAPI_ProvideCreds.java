package net.alrolin.openvpn;

/*
 * Stand-in for the OpenVPN 3 client library's user credentials. The app passes them empty and the
 * stand-in session does no authentication, so they carry nothing.
 */
public class ClientAPI_ProvideCreds {
}
