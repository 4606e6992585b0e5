/*
 * Holds the URL a frame advertises and checks it before it is written.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;

public class UrlFrame extends MinewFrame {
    private String urlString;

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public boolean checkWriteData() {
        // A null URL fails here. checkUrl rejects, for example, a URL with a query string.
        return urlString != null && FrameUtils.checkUrl(urlString);
    }
}
