/* Stand-in for the Bluetooth pen's SDK (a device that cannot be had here); only the members this app calls. */
package com.midera.tqlpencomm;

public class Dot {
    public enum DotType { PEN_DOWN, PEN_MOVE, PEN_UP }

    public int x;
    public int y;
    public int fx;
    public int fy;
    public DotType type;
}
