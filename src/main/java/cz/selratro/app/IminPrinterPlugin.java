/*
 * Connects a Capacitor web layer to a printer driven through PrinterHelper. load starts the
 * printer service, and its callbacks keep connectionState and connectLatch current. The plugin
 * methods report the environment or printer status, or print. printDocument sends a JSON list of
 * text, QR and receipt-row blocks one block at a time, while printMultiBitmap decodes base64
 * images that are each 384 px wide and sends them in one call. The two print methods share
 * isPrinting, so only one print runs at a time. Each print call settles at most once, through a
 * local finishCall guard that races the SDK callbacks against a 5 s timeout on the main thread.
 */
package cz.selratro.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.imin.printer.INeoPrinterCallback;
import com.imin.printer.IPrinterCallback;
import com.imin.printer.InitPrinterCallback;
import com.imin.printer.PrinterHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The name given here is the one the web side uses to reach these plugin methods.
 */
@CapacitorPlugin(name = "IminPrinter")
public class IminPrinterPlugin extends Plugin {

    private static final String TAG = "IminPrinterPlugin";

    // Atomic thread-safe printer connection status
    private final AtomicReference<String> connectionState = new AtomicReference<>("disconnected"); // "connected", "disconnected", "connecting", "error"

    /**
     * Only onConnected counts this latch down, and it has a count of one, so after the first
     * connection it stays open for good. After a later disconnect, any wait on it returns at once
     * and the state check that follows rejects the call without waiting.
     */
    private final CountDownLatch connectLatch = new CountDownLatch(1);

    // Atomic flag to prevent re-entrancy / concurrent prints
    private final AtomicBoolean isPrinting = new AtomicBoolean(false);

    /**
     * Sets the state to "connecting" before asking for the service, so a call that arrives before
     * any callback waits on the latch instead of being rejected at once.
     */
    @Override
    public void load() {
        super.load();
        connectionState.set("connecting");
        Log.d(TAG, "Initializing iMin printer service...");
        try {
            // Connection is asynchronous: this call returns at once, and the state changes only
            // when one of the callbacks below runs.
            PrinterHelper.getInstance().initPrinterService(getContext(), new InitPrinterCallback() {
                @Override
                public void onConnected() {
                    connectionState.set("connected");
                    // Counting down after the state is set means a waiter released by the latch
                    // always reads "connected" when it checks the state again.
                    connectLatch.countDown();
                    Log.d(TAG, "iMin printer service connected successfully.");
                }

                @Override
                public void onDisconnected() {
                    // Does not reset the latch, so callers waiting after a disconnect are not held
                    // for the 2 s timeout.
                    connectionState.set("disconnected");
                    Log.d(TAG, "iMin printer service disconnected.");
                }
            });
        } catch (Exception e) {
            // In the "error" state the latch is never released, so every later print or status
            // call waits the full 2 s before it rejects with SERVICE_NOT_CONNECTED.
            connectionState.set("error");
            Log.e(TAG, "Failed to call initPrinterService", e);
        }
    }

    @Override
    protected void handleOnDestroy() {
        try {
            // Releases the service before the base class tears the plugin down. A failure is only
            // logged, so the plugin still finishes its shutdown.
            PrinterHelper.getInstance().deInitPrinterService(getContext());
            Log.d(TAG, "iMin printer service de-initialized.");
        } catch (Exception e) {
            Log.e(TAG, "Error during deInitPrinterService", e);
        }
        super.handleOnDestroy();
    }

    /**
     * Reports the device model, Android version, SDK version and service connection state.
     */
    @PluginMethod
    public void getEnvironment(PluginCall call) {
        try {
            String model = Build.MODEL != null ? Build.MODEL : "Neznámý";
            String androidVersion = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "Neznámá";
            // The connection state is read as it is, without waiting on the latch, so an early
            // call may report "connecting".
            String sdkVersion = PrinterHelper.getInstance().getSDKVersionName();

            JSObject ret = new JSObject();
            ret.put("model", model);
            ret.put("androidVersion", androidVersion);
            ret.put("sdkVersion", sdkVersion);
            ret.put("connectionState", connectionState.get());
            
            Log.d(TAG, "getEnvironment: " + ret.toString());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Error in getEnvironment", e);
            call.reject("Chyba při načítání diagnostiky prostředí: " + e.getMessage(), "ENV_ERROR", e);
        }
    }

    /**
     * Queries the physical printer state directly via the official SDK interface using getPrinterStatus.
     */
    @PluginMethod
    public void getPrinterStatus(PluginCall call) {
        try {
            // Synchronization: wait up to 2 seconds for the service connection
            if (!"connected".equals(connectionState.get())) {
                Log.d(TAG, "Waiting for printer service connection...");
                // The return value of await is ignored. Whether the wait succeeded is decided only
                // by reading the state again below, which also covers a disconnect that happens
                // during the wait.
                connectLatch.await(2000, TimeUnit.MILLISECONDS);
            }

            if (!"connected".equals(connectionState.get())) {
                call.reject("Tisková služba iMin není připojena (stav: " + connectionState.get() + ").", "SERVICE_NOT_CONNECTED");
                return;
            }

            // Status is queried at the time of the call, with no callback. Codes 0, 3 and 7 map to
            // named states, and any other code is reported as "unknown" while rawCode still
            // carries the exact value.
            int rawCode = PrinterHelper.getInstance().getPrinterStatus();
            String status;
            switch (rawCode) {
                case 0:
                    status = "ready";
                    break;
                case 3:
                    status = "doorOpen";
                    break;
                case 7:
                    status = "noPaper";
                    break;
                default:
                    status = "unknown";
                    break;
            }

            JSObject ret = new JSObject();
            ret.put("rawCode", rawCode);
            ret.put("status", status);
            ret.put("connectionState", connectionState.get());
            
            Log.d(TAG, "getPrinterStatus: " + ret.toString());
            call.resolve(ret);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.e(TAG, "Interrupted during getPrinterStatus", e);
            call.reject("Čekání na tiskovou službu iMin bylo přerušeno.", "INTERRUPTED", e);
        } catch (Exception e) {
            Log.e(TAG, "Error in getPrinterStatus", e);
            call.reject("Chyba při zjišťování stavu tiskárny: " + e.getMessage(), "STATUS_ERROR", e);
        }
    }

    @PluginMethod
    public void printDocument(PluginCall call) {
        // The flag is claimed atomically, so a second print that overlaps this one, whether
        // printDocument or printMultiBitmap, is rejected with BUSY and never reaches the SDK.
        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("Právě probíhá jiný tiskový příkaz.", "BUSY");
            return;
        }

        // Local to this call. It makes sure only the first of the timeout, a callback, a
        // validation failure or a caught exception resolves or rejects the call.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());

        // The single way out for this call. It releases isPrinting for the next print, cancels the
        // pending timeout through removeCallbacksAndMessages, and then runs the resolve or reject
        // action. Later callers find completed already true and do nothing.
        final Consumer<Runnable> finishCall = action -> {
            if (completed.compareAndSet(false, true)) {
                isPrinting.set(false);
                handler.removeCallbacksAndMessages(null);
                action.run();
            }
        };

        final Runnable timeoutRunnable = () -> finishCall.accept(() -> {
            Log.w(TAG, "printDocument timed out after 5000 ms");
            call.reject("iMin SDK vypršel čas pro odpověď na tiskový příkaz (5s timeout).", "TIMEOUT");
        });
        // The 5000 ms count starts before the connection wait. If that wait uses its full 2000 ms,
        // the SDK has about 3000 ms left to answer.
        handler.postDelayed(timeoutRunnable, 5000);

        try {
            // Synchronization: wait up to 2 seconds for the service connection
            if (!"connected".equals(connectionState.get())) {
                Log.d(TAG, "Waiting for printer service connection before printDocument...");
                connectLatch.await(2000, TimeUnit.MILLISECONDS);
            }

            if (!"connected".equals(connectionState.get())) {
                finishCall.accept(() -> call.reject("Tisková služba iMin není připojena.", "SERVICE_NOT_CONNECTED"));
                return;
            }

            // The pre-scan and the print loop both read this array with getJSONObject. An element
            // that is not an object throws, and the catch below turns that into SDK_EXCEPTION.
            final JSArray blocks = call.getArray("blocks");
            if (blocks == null || blocks.length() == 0) {
                finishCall.accept(() -> call.reject("Tiskový dokument neobsahuje žádné bloky.", "INVALID_DOCUMENT"));
                return;
            }

            // Every block type except "qr" and "receiptItemRow" is printed as text below,
            // including a missing or unknown type. For that reason the pre-scan counts such blocks
            // as text too.
            final int blocksCount = blocks.length();

            // The pre-scan lets qrCompleted start as true when no QR block exists, and finds the
            // last text block, which gets textCallback. Without it checkAllCompleted could never pass.
            boolean hasQr = false;
            // For blocks [text, qr, receiptItemRow, text], this ends as 3 and hasQr as true. Only
            // block 3 then carries textCallback, and the call waits for it and for the QR
            // callback.
            int lastTextIndex = -1;
            for (int i = 0; i < blocksCount; i++) {
                JSONObject blk = blocks.getJSONObject(i);
                String blkType = blk.optString("type", "text");
                if ("qr".equals(blkType)) {
                    hasQr = true;
                } else if (!"receiptItemRow".equals(blkType)) {
                    lastTextIndex = i;
                }
            }

            // The call resolves once both the QR callback (if any QR block exists) and the last text callback (if any text block exists) succeed
            final AtomicBoolean qrCompleted = new AtomicBoolean(!hasQr); 
            // Set by textCallback, which only the last text block gets, or from the start when
            // the document has no text block.
            final AtomicBoolean textCompleted = new AtomicBoolean(lastTextIndex < 0);
            
            // Runs after each success callback and once more after every block has been sent. It
            // resolves only when both flags are true. A document that holds only receiptItemRow
            // blocks starts with both flags true, so it resolves on that final run.
            Runnable checkAllCompleted = () -> {
                if (qrCompleted.get() && textCompleted.get()) {
                    finishCall.accept(() -> {
                        JSObject ret = new JSObject();
                        ret.put("status", "printResultSuccess");
                        ret.put("isSuccess", true);
                        ret.put("message", "Tiskový příkaz byl přijat tiskárnou iMin.");
                        call.resolve(ret);
                    });
                }
            };

            // The same callback object goes with every QR block. Because of this, the first QR
            // success sets qrCompleted even when more QR blocks follow.
            IPrinterCallback qrCallback = new IPrinterCallback.Stub() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    Log.d(TAG, "qrCallback.onRunResult: isSuccess=" + isSuccess);
                    if (isSuccess) {
                        qrCompleted.set(true);
                        checkAllCompleted.run();
                    } else {
                        finishCall.accept(() -> call.reject("iMin SDK vrátilo isSuccess=false pro QR tiskový příkaz.", "SDK_CALL_FAILED"));
                    }
                }

                @Override
                public void onReturnString(String result) {
                    Log.d(TAG, "qrCallback.onReturnString: " + result);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    Log.e(TAG, "qrCallback.onRaiseException: code=" + code + ", msg=" + msg);
                    finishCall.accept(() -> call.reject("Chyba QR tiskárny iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    Log.d(TAG, "qrCallback.onPrintResult: code=" + code + ", msg=" + msg);
                    // onRunResult and onPrintResult can each report success. Either one marks the
                    // QR work done, and the completed guard keeps a second report from resolving
                    // the call again.
                    if (code == 1) {
                        qrCompleted.set(true);
                        checkAllCompleted.run();
                    } else if (code == 0) {
                        finishCall.accept(() -> call.reject("Chyba tiskového výsledku QR iMin SDK (code 0 - failure): " + msg, "0"));
                    } else {
                        finishCall.accept(() -> call.reject("Neudokumentovaný výsledek QR tisku iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                    }
                }
            };

            // Given only to the last text block. Earlier text blocks are sent with a null
            // callback, so their own failures are not reported to this call.
            INeoPrinterCallback textCallback = new INeoPrinterCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    Log.d(TAG, "INeoPrinterCallback.onRunResult: isSuccess=" + isSuccess);
                    if (isSuccess) {
                        textCompleted.set(true);
                        checkAllCompleted.run();
                    } else {
                        finishCall.accept(() -> call.reject("iMin SDK vrátilo isSuccess=false pro tiskový příkaz.", "SDK_CALL_FAILED"));
                    }
                }

                @Override
                public void onReturnString(String result) {
                    Log.d(TAG, "INeoPrinterCallback.onReturnString: " + result);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    Log.e(TAG, "INeoPrinterCallback.onRaiseException: code=" + code + ", msg=" + msg);
                    finishCall.accept(() -> call.reject("Chyba tiskárny iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    Log.d(TAG, "INeoPrinterCallback.onPrintResult: code=" + code + ", msg=" + msg);
                    if (code == 1) {
                        textCompleted.set(true);
                        checkAllCompleted.run();
                    } else if (code == 0) {
                        finishCall.accept(() -> call.reject("Chyba tiskového výsledku iMin SDK (code 0 - failure): " + msg, "0"));
                    } else {
                        finishCall.accept(() -> call.reject("Neudokumentovaný výsledek tisku iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                    }
                }
            };

            // Iterate over blocks and dispatch printing sequentially
            for (int i = 0; i < blocksCount; i++) {
                final JSONObject block = blocks.getJSONObject(i);
                final String type = block.optString("type", "text");
                // True for at most one block, the one found by the pre-scan, and it is never true
                // for a QR or receipt-row block.
                final boolean isLast = (i == lastTextIndex);

                if ("receiptItemRow".equals(type)) {
                    final JSONArray leftCandidates = block.optJSONArray("leftCandidates");
                    final String leftText = block.optString("leftText", "");
                    final String rightText = block.optString("rightText", "");
                    final int size = block.optInt("size", 20);
                    final int style = block.optInt("style", 0);
                    final JSONArray rightTextRuns = block.optJSONArray("rightTextRuns");
                    
                    // The row is drawn locally as one bitmap 384 px wide. Long left-hand text is
                    // shortened or clipped there, not by the printer.
                    final Bitmap itemBitmap = renderReceiptItemRowBitmap(leftCandidates, leftText, rightText, size, style, rightTextRuns);
                    // Sent without a callback, so receipt rows never change the completion flags.
                    PrinterHelper.getInstance().printBitmapWithAlign(itemBitmap, 1, null);
                } else if ("qr".equals(type)) {
                    final String data = block.optString("data", "");
                    final int align = block.optInt("align", 1);
                    final int size = block.optInt("size", 9);
                    final int errorCorrection = block.optInt("errorCorrection", 49);
                    
                    // Size and error-correction level are set before each QR block, so every QR
                    // block uses its own values or the defaults here. They are not carried over
                    // from an earlier block.
                    PrinterHelper.getInstance().setQrCodeSize(size);
                    PrinterHelper.getInstance().setQrCodeErrorCorrectionLev(errorCorrection);
                    PrinterHelper.getInstance().printQrCodeWithAlign(data, align, qrCallback);
                } else {
                    final String text = block.optString("text", "");
                    final int align = block.optInt("align", 0);
                    final int size = block.optInt("size", 20);
                    final int style = block.optInt("style", 0);
                    
                    // Text size and style are set again for each block for the same reason: an
                    // earlier block's settings are not carried over.
                    PrinterHelper.getInstance().setTextBitmapSize(size);
                    PrinterHelper.getInstance().setTextBitmapStyle(style);
                    // With the example [text, qr, receiptItemRow, text], only the fourth block
                    // passes textCallback here.
                    PrinterHelper.getInstance().printTextBitmapWithAli(text, align, isLast ? textCallback : null);
                }
            }
            
            // Feed 100 px of paper after the document
            PrinterHelper.getInstance().printAndFeedPaper(100);
            // Resolves a document with neither text nor QR blocks once they are sent.
            checkAllCompleted.run();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared when it threw, so code further up the
            // thread can still see the interrupt.
            Thread.currentThread().interrupt();
            Log.e(TAG, "Interrupted during printDocument", e);
            finishCall.accept(() -> call.reject("Čekání na tiskovou službu iMin bylo přerušeno.", "INTERRUPTED", e));
        } catch (Exception e) {
            Log.e(TAG, "Synchronous error in printDocument", e);
            // Catches JSON errors and SDK errors raised while the blocks are being sent. Blocks
            // sent before the failure may already be printing.
            finishCall.accept(() -> call.reject("Chyba při odesílání tiskového příkazu iMin SDK: " + e.getMessage(), "SDK_EXCEPTION", e));
        }
    }

    /**
     * Also the exact width that printMultiBitmap demands of each segment.
     */
    private static final int RECEIPT_ITEM_BITMAP_WIDTH_PX = 384;
    /**
     * Smallest gap kept between the left text and the right-hand text. The width left for the left
     * text is the right column's start minus this.
     */
    private static final int MIN_ROW_GAP_PX = 40;

    /**
     * Draws a receipt line on a white bitmap 384 px wide: the right text or runs sit flush right,
     * and the left text starts at x 0. Its height is fitted to the font. If rightTextRuns is
     * non-empty it is used and rightText is ignored; otherwise a single Paint draws both sides.
     * The left text is the first candidate that fits the space left over, and otherwise the last
     * candidate clipped to that space. Without candidates, defaultLeftText is used.
     */
    private Bitmap renderReceiptItemRowBitmap(final JSONArray leftCandidates, final String defaultLeftText, final String rightText, final int size, final int style, final JSONArray rightTextRuns) {
        // Only style 1 selects bold. Any other value, including the default 0, draws in the
        // regular typeface.
        final Typeface typeface = (style == 1) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;

        if (rightTextRuns != null && rightTextRuns.length() > 0) {
            // Right side is composed of text runs, each with its own size
            Paint paintLeft = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintLeft.setColor(Color.BLACK);
            paintLeft.setTypeface(typeface);
            paintLeft.setTextSize(size);
            Paint.FontMetrics fmLeft = paintLeft.getFontMetrics();
            // The ascent is the positive distance above the baseline, so it starts from the left
            // paint. A left side in a larger font then still gets enough height.
            float maxAscent = -fmLeft.top;
            float maxDescent = fmLeft.bottom;

            int len = rightTextRuns.length();
            List<Paint> runPaints = new ArrayList<>(len);
            List<String> runTexts = new ArrayList<>(len);
            List<Float> runWidths = new ArrayList<>(len);
            float totalRightWidth = 0;

            for (int i = 0; i < len; i++) {
                JSONObject run = rightTextRuns.optJSONObject(i);
                String t = run != null ? run.optString("text", "") : "";
                // A null run becomes empty text at the row size. It adds no width, and the loop
                // below does not draw it.
                int s = run != null ? run.optInt("size", size) : size;

                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setColor(Color.BLACK);
                p.setTypeface(typeface);
                p.setTextSize(s);

                Paint.FontMetrics fm = p.getFontMetrics();
                // Keeps the tallest ascent and deepest descent across all runs, so runs of
                // different sizes share one baseline without being cut off.
                if (-fm.top > maxAscent) maxAscent = -fm.top;
                if (fm.bottom > maxDescent) maxDescent = fm.bottom;

                float w = p.measureText(t);
                totalRightWidth += w;

                runPaints.add(p);
                runTexts.add(t);
                runWidths.add(w);
            }

            // Example: if the tallest ascent is 28 and the deepest descent 7, the bitmap is 35 px
            // tall with its baseline at y 28. Height is at least 1, because createBitmap rejects a
            // zero height.
            int bitmapHeight = Math.max(1, (int) Math.ceil(maxAscent + maxDescent));
            float baseline = maxAscent;

            Bitmap bitmap = Bitmap.createBitmap(RECEIPT_ITEM_BITMAP_WIDTH_PX, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);

            // Example: runs 60 and 24 px wide give a total of 84, so the runs start at x 300.
            // Right-hand text wider than 384 px starts at 0 and is cut off on the right.
            float rightX = Math.max(0, RECEIPT_ITEM_BITMAP_WIDTH_PX - totalRightWidth);
            // With the right side starting at 300, the left text gets 260 px. If the right side
            // starts before x 40, the left text gets no width at all.
            float availableLeftWidth = Math.max(0, rightX - MIN_ROW_GAP_PX);

            // Candidates, when given, override defaultLeftText completely. The last candidate is
            // the fallback when none fits.
            String leftTextToRender = defaultLeftText != null ? defaultLeftText : "";
            if (leftCandidates != null && leftCandidates.length() > 0) {
                // Example: candidates ["Long name", "Short"] with 260 px free. The first that
                // measures 260 or less is drawn. If neither fits, "Short" is drawn and clipped at
                // 260.
                leftTextToRender = leftCandidates.optString(leftCandidates.length() - 1, "");
                for (int i = 0; i < leftCandidates.length(); i++) {
                    String candidate = leftCandidates.optString(i, "");
                    if (paintLeft.measureText(candidate) <= availableLeftWidth) {
                        leftTextToRender = candidate;
                        break;
                    }
                }
            }

            // Runs are placed left to right from rightX with the widths measured earlier, so
            // together they end exactly at the right edge.
            float runX = rightX;
            for (int i = 0; i < len; i++) {
                String t = runTexts.get(i);
                // An empty run is skipped when drawing, but its width of 0 is still added to runX,
                // so the positions stay in step with the measurements.
                if (!t.isEmpty()) {
                    canvas.drawText(t, runX, baseline, runPaints.get(i));
                }
                runX += runWidths.get(i);
            }

            if (!leftTextToRender.isEmpty()) {
                canvas.save();
                // Clipping to the free width cuts off a fallback candidate that is too long, so it
                // never draws over the right-hand text or the gap.
                canvas.clipRect(0, 0, availableLeftWidth, bitmapHeight);
                canvas.drawText(leftTextToRender, 0, baseline, paintLeft);
                canvas.restore();
            }

            return bitmap;
        }

        // Path without runs: one Paint measures and draws both sides, so both use the same size
        // and style.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(typeface);
        paint.setTextSize(size);

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Height is the full font extent from top to bottom, and the baseline sits at -top so the
        // tallest glyphs fit above it.
        int textHeight = (int) Math.ceil(fm.bottom - fm.top);
        int bitmapHeight = Math.max(1, textHeight);
        float baseline = -fm.top;

        Bitmap bitmap = Bitmap.createBitmap(RECEIPT_ITEM_BITMAP_WIDTH_PX, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        String safeRightText = rightText != null ? rightText : "";
        float rightTextWidth = paint.measureText(safeRightText);
        // Example: a right text that measures 64 px starts at x 320, which leaves 280 px for the
        // left text after the 40 px gap.
        float rightX = Math.max(0, RECEIPT_ITEM_BITMAP_WIDTH_PX - rightTextWidth);
        float availableLeftWidth = Math.max(0, rightX - MIN_ROW_GAP_PX);

        String leftTextToRender = defaultLeftText != null ? defaultLeftText : "";
        if (leftCandidates != null && leftCandidates.length() > 0) {
            // The candidate choice is the same as in the runs path, but measured with the single
            // shared Paint.
            leftTextToRender = leftCandidates.optString(leftCandidates.length() - 1, "");
            for (int i = 0; i < leftCandidates.length(); i++) {
                String candidate = leftCandidates.optString(i, "");
                if (paint.measureText(candidate) <= availableLeftWidth) {
                    leftTextToRender = candidate;
                    break;
                }
            }
        }

        if (!safeRightText.isEmpty()) {
            canvas.drawText(safeRightText, rightX, baseline, paint);
        }
        if (!leftTextToRender.isEmpty()) {
            canvas.save();
            canvas.clipRect(0, 0, availableLeftWidth, bitmapHeight);
            canvas.drawText(leftTextToRender, 0, baseline, paint);
            canvas.restore();
        }

        return bitmap;
    }

    @PluginMethod
    public void printMultiBitmap(PluginCall call) {
        // Shares isPrinting with printDocument, so a raster print and a block print can never
        // overlap.
        if (!isPrinting.compareAndSet(false, true)) {
            call.reject("Právě probíhá jiný tiskový příkaz.", "BUSY");
            return;
        }

        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Holds every decoded segment in order. It is passed to the SDK as the print job and
        // recycled when the call finishes.
        final List<Bitmap> createdBitmaps = new ArrayList<>();
        // Set only by the timeout. It tells finishCall not to recycle the segments, because the
        // decode loop or the SDK may still hold them then.
        final AtomicBoolean timedOut = new AtomicBoolean(false);

        // Same settle-once guard as in printDocument. It also recycles the decoded bitmaps when
        // the call ends through a callback, a validation failure or an exception.
        final Consumer<Runnable> finishCall = action -> {
            if (completed.compareAndSet(false, true)) {
                isPrinting.set(false);
                handler.removeCallbacksAndMessages(null);
                // Recycle all rasterized segments to free memory. After a timeout the decoding
                // loop or the SDK may still be using them, so they are left to the garbage collector.
                if (!timedOut.get()) {
                    // Decode and width failures also pass through here. A segment that fails the
                    // width check has already been added to the list, so it is recycled as well.
                    for (Bitmap b : createdBitmaps) {
                        if (b != null && !b.isRecycled()) {
                            try {
                                b.recycle();
                            } catch (Exception ignored) {}
                        }
                    }
                    // Clearing the list after recycling keeps it from holding recycled bitmaps.
                    createdBitmaps.clear();
                }
                action.run();
            }
        };

        // The timeout sets timedOut before it calls finishCall, so the recycle step sees the flag
        // and skips the bitmaps.
        handler.postDelayed(() -> {
            timedOut.set(true);
            finishCall.accept(() -> {
                Log.w(TAG, "printMultiBitmap timed out after 5000 ms");
                call.reject("iMin SDK vypršel čas pro odpověď na rastrový tiskový příkaz (5s timeout).", "TIMEOUT");
            });
        }, 5000);

        try {
            // Uses the same 2000 ms connection wait as the other methods, counted inside the 5000
            // ms timeout.
            if (!"connected".equals(connectionState.get())) {
                connectLatch.await(2000, TimeUnit.MILLISECONDS);
            }

            if (!"connected".equals(connectionState.get())) {
                finishCall.accept(() -> call.reject("Tisková služba iMin není připojena.", "SERVICE_NOT_CONNECTED"));
                return;
            }

            // Every segment is decoded and checked before anything is sent. One bad segment
            // rejects the whole call, and nothing prints.
            final JSArray bitmapsArray = call.getArray("bitmaps");
            if (bitmapsArray == null || bitmapsArray.length() == 0) {
                finishCall.accept(() -> call.reject("Rastrový dokument neobsahuje žádné segmenty.", "INVALID_DOCUMENT"));
                return;
            }

            for (int i = 0; i < bitmapsArray.length(); i++) {
                final int segmentIndex = i;
                // The error reports the zero-based position of the segment, so the caller can find
                // the bad entry.
                String base64Data = bitmapsArray.getString(i);
                if (base64Data == null || base64Data.isEmpty()) {
                    finishCall.accept(() -> call.reject("Segment " + segmentIndex + " obsahuje prázdná data.", "INVALID_DATA"));
                    return;
                }
                
                // Remove data URL prefix if present
                if (base64Data.contains(",")) {
                    // Keeps only what follows the first comma, so "data:image/png;base64,AAAA"
                    // becomes "AAAA". Plain base64 has no comma and is used as it is.
                    base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                }
                
                // Invalid base64 throws IllegalArgumentException here, which the generic catch
                // reports as SDK_EXCEPTION rather than DECODE_ERROR.
                byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
                // Returns null for bytes that are not a supported image format, and that case is
                // reported as DECODE_ERROR.
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                
                if (bitmap == null) {
                    finishCall.accept(() -> call.reject("Nepodařilo se dekódovat bitmapový segment " + segmentIndex + ".", "DECODE_ERROR"));
                    return;
                }
                
                // Added before the width check so that finishCall recycles it if this segment is
                // rejected.
                createdBitmaps.add(bitmap);
                int actualWidth = bitmap.getWidth();
                
                // Only width is checked, and segment heights may differ.
                if (actualWidth != RECEIPT_ITEM_BITMAP_WIDTH_PX) {
                    finishCall.accept(() -> call.reject("Chybná šířka rastrového segmentu " + segmentIndex + " (" + actualWidth + " px, vyžadováno přesně 384 px).", "INVALID_WIDTH"));
                    return;
                }
            }

            // The only callback for the whole raster job. Success from either onRunResult or
            // onPrintResult resolves the call, and the completed guard makes the second report do
            // nothing.
            final INeoPrinterCallback bitmapCallback = new INeoPrinterCallback() {
                @Override
                public void onRunResult(boolean isSuccess) {
                    Log.d(TAG, "printMultiBitmap.onRunResult: isSuccess=" + isSuccess);
                    if (isSuccess) {
                        finishCall.accept(() -> {
                            JSObject ret = new JSObject();
                            ret.put("status", "printResultSuccess");
                            ret.put("isSuccess", true);
                            ret.put("message", "Rastrový tiskový příkaz byl přijat tiskárnou iMin.");
                            call.resolve(ret);
                        });
                    } else {
                        finishCall.accept(() -> call.reject("iMin SDK vrátilo isSuccess=false pro rastrový tisk.", "SDK_CALL_FAILED"));
                    }
                }

                @Override
                public void onReturnString(String result) {
                    Log.d(TAG, "printMultiBitmap.onReturnString: " + result);
                }

                @Override
                public void onRaiseException(int code, String msg) {
                    Log.e(TAG, "printMultiBitmap.onRaiseException: code=" + code + ", msg=" + msg);
                    finishCall.accept(() -> call.reject("Chyba rastrové tiskárny iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                }

                @Override
                public void onPrintResult(int code, String msg) {
                    Log.d(TAG, "printMultiBitmap.onPrintResult: code=" + code + ", msg=" + msg);
                    // Code 1 means success and code 0 failure. Any other code is rejected with the
                    // code itself as the error code.
                    if (code == 1) {
                        finishCall.accept(() -> {
                            JSObject ret = new JSObject();
                            ret.put("status", "printResultSuccess");
                            ret.put("isSuccess", true);
                            ret.put("message", "Rastrový tiskový příkaz byl přijat tiskárnou iMin.");
                            call.resolve(ret);
                        });
                    } else if (code == 0) {
                        finishCall.accept(() -> call.reject("Chyba výsledku rastrového tisku iMin SDK (code 0 - failure): " + msg, "0"));
                    } else {
                        finishCall.accept(() -> call.reject("Neudokumentovaný výsledek rastrového tisku iMin SDK (code " + code + "): " + msg, String.valueOf(code)));
                    }
                }
            };

            // Dispatch the multi-bitmap print command
            PrinterHelper.getInstance().printMultiBitmapWithAlign(createdBitmaps, 1, bitmapCallback);
            // The paper feed is queued right after the job is dispatched, without waiting for
            // bitmapCallback.
            PrinterHelper.getInstance().printAndFeedPaper(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Unlike the other methods, these two rejections carry no exception object, and the
            // raster path does not log them.
            finishCall.accept(() -> call.reject("Čekání na tiskovou službu iMin bylo přerušeno.", "INTERRUPTED"));
        } catch (Exception e) {
            finishCall.accept(() -> call.reject("Chyba při odesílání rastrového tiskového příkazu iMin SDK: " + e.getMessage(), "SDK_EXCEPTION"));
        }
    }
}
