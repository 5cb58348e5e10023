/*
 * Callback that receives one selected String value.
 */
package com.brabera.beepngo.main;

public interface ValueListener {
    public void onValueSelected(String value);
}
