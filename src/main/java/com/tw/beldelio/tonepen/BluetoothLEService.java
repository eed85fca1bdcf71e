/*
 * An Android bound service that sits between the pen library and the app. onCreate registers this
 * instance as the signal listener on the PenCommAgent singleton. Clients bind to get the instance
 * through LocalBinder and set one OnDataReceiveListener. Eight pen callbacks are forwarded, each
 * guarded against a null listener, and the rest are empty. Several listener methods, such as
 * onReceiveOIDSize and onDownloadOfflineProgress, are never called by any callback here.
 */
package com.tw.beldelio.tonepen;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.Dot;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

/**
 * Receives the pen's callbacks and forwards those with a counterpart to the OnDataReceiveListener.
 */
public class BluetoothLEService extends Service implements TQLPenSignal {

    /**
     * The callback set a client implements to receive pen events. Forwarded events arrive under
     * different names: onReceiveOfflineStrokes becomes onOfflineDataReceive, onOfflineDataList
     * becomes onOfflineDataNum, and onFinishedOfflineDownload becomes onFinishedOfflineDown.
     */
    public interface OnDataReceiveListener {
        void onReceiveOIDSize(int size);
        void onPenConnected();
        void onPenDisconnect();
        void onOfflineDataNum(int num);
        void onOfflineDataReceive(Dot dot);
        void onDataReceive(Dot dot);
        void onReceivePenType(int type);
        void onWriteCmdResult(int cmdResult);
        void onReceiveOfflineProgress(int progress);
        void onDownOfflineDataCmdResult(boolean isSuccess);
        void onReceivePenLED(byte color);
        void onOfflineDataNumCmdResult(boolean isSuccess);
        void onFinishedOfflineDown(boolean isFinish);
        void onDownloadOfflineProgress(int progress);
    }

    /**
     * getService returns this service object itself, so the cast in a client works only when it is
     * bound from the same process.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    /**
     * The same binder instance is returned to every bind.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Only one listener is held. Setting a new one replaces the previous one, and setting null
     * stops all forwarding.
     */
    private OnDataReceiveListener onDataReceiveListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering as soon as the service is created means the null checks below drop any
        // events that arrive before a client calls setOnDataReceiveListener.
        PenCommAgent.getInstance().setTQLPenSignalListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        onDataReceiveListener = listener;
    }

    @Override
    public void onReceiveDot(Dot dot) {
        // Live pen dots go to onDataReceive.
        if (onDataReceiveListener != null) onDataReceiveListener.onDataReceive(dot);
    }

    @Override
    public void onReceiveOfflineProgress(int progress) {
        if (onDataReceiveListener != null) onDataReceiveListener.onReceiveOfflineProgress(progress);
    }

    @Override
    public void onReceiveOfflineStrokes(Dot dot) {
        // Offline strokes arrive one dot at a time, and each dot is forwarded separately.
        if (onDataReceiveListener != null) onDataReceiveListener.onOfflineDataReceive(dot);
    }

    @Override
    public void onOfflineDataList(int num) {
        // num is passed through unchanged as the offline data count.
        if (onDataReceiveListener != null) onDataReceiveListener.onOfflineDataNum(num);
    }

    @Override
    public void onFinishedOfflineDownload(boolean isFinish) {
        if (onDataReceiveListener != null) onDataReceiveListener.onFinishedOfflineDown(isFinish);
    }

    @Override
    public void onConnected() {
        // Connection changes carry no data and map to onPenConnected and onPenDisconnect.
        if (onDataReceiveListener != null) onDataReceiveListener.onPenConnected();
    }

    @Override
    public void onDisconnected() {
        if (onDataReceiveListener != null) onDataReceiveListener.onPenDisconnect();
    }

    @Override
    public void onWriteCmdResult(int cmdResult) {
        if (onDataReceiveListener != null) onDataReceiveListener.onWriteCmdResult(cmdResult);
    }

    /**
     * The remaining TQLPenSignal callbacks are required by the interface but do nothing, so
     * status, settings and failure events such as onConnectFailed and onException are discarded.
     */
    @Override public void onStartOfflineDownload(boolean isStarted) {}
    @Override public void onStopOfflineDownload(boolean isStopped) {}
    @Override public void onConnectFailed() {}
    @Override public void onException(BLEException e) {}
    @Override public void onReceivePenAllStatus(PenStatus penStatus) {}
    @Override public void onReceivePenMac(String penAddress) {}
    @Override public void onReceivePenBattery(int battery, boolean isCharging) {}
    @Override public void onReceivePenMemory(int memory) {}
    @Override public void onReceivePenTime(long penCurrentTime) {}
    @Override public void onReceivePenHandwritingColor(int key) {}
    @Override public void onReceivePenSensitivity(int penPressureLevel) {}
    @Override public void onReceivePenAutoOffTime(int time) {}
    @Override public void onReceivePenLedConfig(int ledConfig) {}
    @Override public void onReceivePenMcuVersion(String mcuVersion) {}
    @Override public void onReceivePenBtFirmware(String btFirmware) {}
    @Override public void onReceivePenName(String penName) {}
    @Override public void onReceivePenType(String penType) {}
    @Override public void onReceivePenDotType(int type) {}
    @Override public void onReceivePenAutoPowerOnModel(boolean isOpenPenAutoPowerOn) {}
    @Override public void onReceivePenBeepModel(boolean isOpenPenBeep) {}
    @Override public void onPenNameSetupResponse(boolean isResult) {}
    @Override public void onPenLedConfigResponse(boolean isResponse) {}
    @Override public void onPenChangeLedColorResponse(boolean isResponse) {}
    @Override public void onPenTimetickSetupResponse(boolean isResponse) {}
    @Override public void onPenSensitivitySetUpResponse(boolean isResponse) {}
    @Override public void onPenAutoPowerOnSetUpResponse(boolean isResponse) {}
    @Override public void onPenAutoShutdownSetUpResponse(boolean isResponse) {}
    @Override public void onPenBeepSetUpResponse(boolean isResponse) {}
    @Override public void onPenFactoryResetSetUpResponse(boolean isResponse) {}
    @Override public void onPenDeleteOfflineDataResponse(boolean isResponse) {}
    @Override public void onPenDotTypeResponse(boolean isResponse) {}
    @Override public void onPenPauseOfflineDataTransferResponse(boolean isResponse) {}
    @Override public void onPenContinueOfflineDataTransferResponse(boolean isResponse) {}
    @Override public void onReceivePenEnableLed(Boolean temp) {}
    @Override public void onReceivePresssureValue(int pressure, int temp) {}
    @Override public void onReceiveElementCode(long nodeCode) {}
}
