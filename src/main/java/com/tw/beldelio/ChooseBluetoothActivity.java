/*
 * An activity with no members of its own, so it behaves exactly as the base Activity.
 */
package com.tw.beldelio;

import android.app.Activity;

public class ChooseBluetoothActivity extends Activity {
}
