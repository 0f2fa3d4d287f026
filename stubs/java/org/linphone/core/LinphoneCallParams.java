// Stand-in for the Linphone engine's API, written from the app's calls (no SIP networking).
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** Parameters the far end sent for a call: here only its custom SIP headers. */
public class LinphoneCallParams {

    final Map<String, String> headers = new HashMap<>();

    /** The header's value, or null when the far end did not send it. */
    public String getCustomHeader(String name) {
        synchronized (headers) {
            return headers.get(name);
        }
    }
}
