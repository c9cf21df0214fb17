/*
 * Tells the Apache HTTP client how long to keep a connection alive. It reads the timeout parameter
 * from the response's Keep-Alive header, caps it at 60 seconds and returns the result in
 * milliseconds.
 */
package com.raldefen.renrotix.internal.restclient;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class ApacheHttpClientKeepAliveStrategy implements ConnectionKeepAliveStrategy {

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        // This default applies when the header is absent or has no timeout element with a value.
        int keepAliveTimeoutInSeconds = 60;
        HeaderElementIterator it = new BasicHeaderElementIterator(
                response.headerIterator(HTTP.CONN_KEEP_ALIVE));
        while (it.hasNext()) {
            HeaderElement he = it.nextElement();
            String param = he.getName();
            String value = he.getValue();
            if (value != null && param.equalsIgnoreCase("timeout")) {
                // For example, "timeout=5" gives 5000 ms and "timeout=120" is capped to 60000 ms.
                // A non-numeric value makes parseInt throw NumberFormatException.
                keepAliveTimeoutInSeconds = Math.min(keepAliveTimeoutInSeconds, Integer.parseInt(he.getValue()));
                // Only the first matching timeout element is used.
                break;
            }
        }
        // At most 60 * 1000 = 60000, so the int multiplication cannot overflow.
        return keepAliveTimeoutInSeconds * 1000;
    }

}
