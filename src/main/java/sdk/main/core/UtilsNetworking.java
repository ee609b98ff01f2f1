/*
 * Percent-encodes a value as UTF-8, returning it unencoded if that charset is reported
 * unsupported.
 */
package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class UtilsNetworking {
    static String urlEncodeString(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return value;
        }
    }
}
