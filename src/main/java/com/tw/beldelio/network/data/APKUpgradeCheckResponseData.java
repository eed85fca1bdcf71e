/*
 * Plain holder for an upgrade-check reply: version, file, force flag and notes.
 */
package com.tw.beldelio.network.data;

public class APKUpgradeCheckResponseData {
    public int version;
    public String versionStr;
    public String file;
    public boolean forceUpdate = false;
    public String updateInfo;
}
