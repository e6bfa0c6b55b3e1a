/*
 * Stand-in for the iMin printer device's SDK (no registry serves it and no device is here): the
 * callback through which the printer answers a text or bitmap print.
 */
package com.imin.printer;

public interface INeoPrinterCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);
}
