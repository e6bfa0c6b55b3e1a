/*
 * Stand-in for the iMin printer device's SDK (no registry serves it and no device is here): the
 * callback that initPrinterService reports the printer service's connection to.
 */
package com.imin.printer;

public interface InitPrinterCallback {
    void onConnected();

    void onDisconnected();
}
