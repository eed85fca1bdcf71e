/*
 * Declares the callbacks through which pen events reach the app: live and offline dots, offline
 * download progress and state, connection changes, errors, the pen's reported settings, and
 * boolean results for setting commands. A single implementing object receives all of these events.
 * As an interface without default methods, it requires every implementer to supply a body for each
 * callback, even for events it ignores.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenStatus;

public interface TQLPenSignal {
    /**
     * Dots written while connected arrive here. Dots downloaded from the pen's offline storage
     * arrive through onReceiveOfflineStrokes instead.
     */
    void onReceiveDot(Dot dot);
    void onReceiveOfflineProgress(int progress);
    void onReceiveOfflineStrokes(Dot dot);
    void onOfflineDataList(int num);
    void onFinishedOfflineDownload(boolean isFinish);
    void  onStartOfflineDownload(boolean isStarted);
    void  onStopOfflineDownload(boolean isStopped);
    void onConnected();
    void onDisconnected();
    void onConnectFailed();
    void onException(BLEException e);

    /**
     * Delivers the whole status at once as a PenStatus. The callbacks after it each carry a single
     * value.
     */
    void onReceivePenAllStatus(PenStatus penStatus);
    void onReceivePenMac(String penAddress);
    void onReceivePenBattery(int battery, boolean isCharging);
    void onReceivePenMemory(int memory);
    void onReceivePenTime(long penCurrentTime);
    void onReceivePenHandwritingColor(int key);
    void onReceivePenSensitivity(int penPressureLevel);
    void onReceivePenAutoOffTime(int time);
    void onReceivePenLedConfig(int ledConfig);
    void onReceivePenMcuVersion(String mcuVersion);
    void onReceivePenBtFirmware(String btFirmware);
    void onReceivePenName(String penName);
    void onReceivePenType(String penType);
    void onReceivePenDotType(int type);
    void onReceivePenAutoPowerOnModel(boolean isOpenPenAutoPowerOn);
    void onReceivePenBeepModel(boolean isOpenPenBeep);
    /**
     * The booleans from here down report the outcome of the matching setup or transfer command.
     */
    void onPenNameSetupResponse(boolean isResult);
    void onPenLedConfigResponse(boolean isResponse);
    void onPenChangeLedColorResponse(boolean isResponse);
    void onPenTimetickSetupResponse(boolean isResponse);
    void onPenSensitivitySetUpResponse(boolean isResponse);
    void onPenAutoPowerOnSetUpResponse(boolean isResponse);
    void onPenAutoShutdownSetUpResponse(boolean isResponse);
    void onPenBeepSetUpResponse(boolean isResponse);
    void onPenFactoryResetSetUpResponse(boolean isResponse);
    void onPenDeleteOfflineDataResponse(boolean isResponse);
    void onPenDotTypeResponse(boolean isResponse);
    void onPenPauseOfflineDataTransferResponse(boolean isResponse);
    void onPenContinueOfflineDataTransferResponse(boolean isResponse);
    void onReceivePenEnableLed(Boolean temp);
    void onWriteCmdResult(int cmdResult);
    void onReceivePresssureValue(int pressure,int temp);
    void onReceiveElementCode(long nodeCode);

}
