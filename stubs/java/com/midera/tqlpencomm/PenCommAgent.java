/* Stand-in for the Bluetooth pen's SDK (a device that cannot be had here); only the members this app calls. */
package com.midera.tqlpencomm;

import com.midera.tqlpencomm.listener.TQLPenSignal;

/**
 * The pen agent: the pen reports every event to the one TQLPenSignal handed to it.
 */
public class PenCommAgent {
    private static final PenCommAgent instance = new PenCommAgent();
    private TQLPenSignal penSignal;

    public static PenCommAgent getInstance() {
        return instance;
    }

    public void setTQLPenSignalListener(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    public TQLPenSignal getTQLPenSignalListener() {
        return penSignal;
    }
}
