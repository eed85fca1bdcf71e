/*
 * Outcome reports of one upgrade check: no upgrade needed, success, failure, or an upgrade is
 * needed.
 */
package com.tw.beldelio.controller;

public interface WebUpgradeCallback {
    public void onNoNeedToUpgrade(); //不需要更新
    public void onUpgradeSuccess(); //更新成功
    public void onUpgradeFailed(); //更新失败
    public void onNeedToUpgrade(boolean isBackgroundUpgrade); //需要更新
}
