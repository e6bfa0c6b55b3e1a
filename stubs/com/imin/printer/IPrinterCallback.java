/*
 * Stand-in for the iMin printer device's SDK (no registry serves it and no device is here): the
 * callback through which the printer answers a QR print, and the Stub that callers subclass.
 */
package com.imin.printer;

public interface IPrinterCallback {
    void onRunResult(boolean isSuccess);

    void onReturnString(String result);

    void onRaiseException(int code, String msg);

    void onPrintResult(int code, String msg);

    abstract class Stub implements IPrinterCallback {
    }
}
