package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * Eddystone-URL byte encoding: one scheme prefix byte, then the URL text with each common ending
 * (".com/", ".org", ...) replaced by its expansion code.
 */
public class URLEncodeDecoder {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public static byte[] encodeUri(String uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        // The longer "www." prefixes come first in SCHEMES, so they win over the plain ones.
        for (int i = 0; i < SCHEMES.length; i++) {
            if (uri.startsWith(SCHEMES[i])) {
                // The code is the SCHEMES index, so the array order fixes it. When no scheme
                // matches, no prefix byte is written.
                out.write(i);
                pos = SCHEMES[i].length();
                break;
            }
        }
        while (pos < uri.length()) {
            int code = -1;
            // Endings with a slash come first, so ".com/" wins over ".com".
            for (int i = 0; i < EXPANSIONS.length && code < 0; i++) {
                if (uri.startsWith(EXPANSIONS[i], pos)) {
                    // The code is the EXPANSIONS index: ".com/" is 0 and ".com" is 7.
                    code = i;
                }
            }
            if (code >= 0) {
                out.write(code);
                pos += EXPANSIONS[code].length();
            } else {
                // Any other character is written as its low byte only.
                out.write(uri.charAt(pos++));
            }
        }
        return out.toByteArray();
    }

    public static boolean hasExpansion(byte b) {
        // True for 0 to 13, the bytes that stand for an expansion.
        return b >= 0 && b < EXPANSIONS.length;
    }
}
