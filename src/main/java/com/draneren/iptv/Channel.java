/*
 * Mutable record of one M3U channel; text fields default to empty, while userAgent and referrer
 * default to null.
 */
package com.draneren.iptv;

/** Un canal dentro de una lista M3U. */
public class Channel {
    public String name = "";
    public String url = "";
    public String group = "";
    public String logo = "";
    public String userAgent = null;
    public String referrer = null;
    public String country = "";
    public String tvgId = "";
    public String langs = "";
    public int num = 0;
}
