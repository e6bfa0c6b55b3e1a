/*
 * Stand-in for the iMin printer device's SDK (no registry serves it and no device is here). It
 * plays the device's printer service: it connects as a bound service does, keeps the printer's
 * state code, and puts what each print call asks for on its paper, which tests and the start
 * command's example read. The public fields are the switches that a test sets.
 */
package com.imin.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class PrinterHelper {

    /** One thing printed: a line that says what and how, and a copy of the bitmap, if any. */
    public static final class Printed {
        public final String what;
        public final Bitmap bitmap;

        Printed(String what, Bitmap bitmap) {
            this.what = what;
            this.bitmap = bitmap;
        }

        @Override
        public String toString() {
            return what;
        }
    }

    private static final PrinterHelper INSTANCE = new PrinterHelper();

    /** False for a device without the printer service: initPrinterService never connects. */
    public volatile boolean hasPrinterService = true;
    /** The printer's state code: 0 ready, 3 cover open, 7 out of paper. */
    public volatile int status = 0;
    /** False for a printer that prints but never answers. */
    public volatile boolean answers = true;
    public final List<Printed> paper = new CopyOnWriteArrayList<>();

    private volatile boolean connected;
    private int textSize = 24;
    private int textStyle = 0;
    private int qrSize = 4;
    private int qrErrorCorrection = 49;

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public void initPrinterService(Context context, InitPrinterCallback callback) {
        if (hasPrinterService) {
            new Handler(Looper.getMainLooper()).post(() -> {
                connected = true;
                callback.onConnected();
            });
        }
    }

    public void deInitPrinterService(Context context) {
        connected = false;
    }

    public String getSDKVersionName() {
        return "stand-in for the iMin printer SDK";
    }

    public int getPrinterStatus() {
        return status;
    }

    public void setTextBitmapSize(int size) {
        textSize = size;
    }

    public void setTextBitmapStyle(int style) {
        textStyle = style;
    }

    public void printTextBitmapWithAli(String text, int align, INeoPrinterCallback callback) {
        print(callback == null ? null : callback::onPrintResult,
                new Printed("text size=" + textSize + " style=" + textStyle + " align=" + align + ": " + text, null));
    }

    public void setQrCodeSize(int size) {
        qrSize = size;
    }

    public void setQrCodeErrorCorrectionLev(int level) {
        qrErrorCorrection = level;
    }

    public void printQrCodeWithAlign(String data, int align, IPrinterCallback callback) {
        print(callback == null ? null : callback::onPrintResult,
                new Printed("qr size=" + qrSize + " level=" + qrErrorCorrection + " align=" + align + ": " + data, null));
    }

    public void printBitmapWithAlign(Bitmap bitmap, int align, INeoPrinterCallback callback) {
        printMultiBitmapWithAlign(List.of(bitmap), align, callback);
    }

    public void printMultiBitmapWithAlign(List<Bitmap> bitmaps, int align, INeoPrinterCallback callback) {
        Printed[] printed = new Printed[bitmaps.size()];
        for (int i = 0; i < printed.length; i++) {
            Bitmap b = bitmaps.get(i);
            printed[i] = new Printed("bitmap " + b.getWidth() + "x" + b.getHeight() + " align=" + align,
                    b.copy(b.getConfig(), false));
        }
        print(callback == null ? null : callback::onPrintResult, printed);
    }

    public void printAndFeedPaper(int length) {
        print(null, new Printed("feed " + length, null));
    }

    /** Prints while connected and ready, then answers on the main looper as the service does. */
    private void print(BiConsumer<Integer, String> answer, Printed... printed) {
        int state = status;
        boolean ok = connected && state == 0;
        if (ok) {
            paper.addAll(List.of(printed));
        }
        if (answer != null && answers) {
            String msg = !connected ? "printer service not connected" : ok ? "printed" : "printer not ready, state " + state;
            new Handler(Looper.getMainLooper()).post(() -> answer.accept(ok ? 1 : 0, msg));
        }
    }
}
