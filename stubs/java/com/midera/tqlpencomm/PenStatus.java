/* Stand-in for the Bluetooth pen's SDK (a device that cannot be had here); only the members this app calls. */
package com.midera.tqlpencomm;

public class PenStatus {
}
