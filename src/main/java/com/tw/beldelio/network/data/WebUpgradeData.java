/*
 * Plain holder for web upgrade info: version string, version number and force flag.
 */
package com.tw.beldelio.network.data;

public class WebUpgradeData {
    public String versionCode;
    public boolean isForceUpdate;
    public int version;
}
