/*
 * Tests the IminPrinter plugin end to end, as the web page would use it. Each test starts
 * MainActivity through WebCall, posts a plugin message into the bridge, and waits for the reply
 * script that the bridge evaluates in the WebView. The PrinterHelper singleton is shared with the
 * plugin, and its public fields set the printer's behaviour. Its paper list collects what the
 * plugin printed. Assertions read the reply's success flag, its data or error code, and the lines
 * or bitmaps left on paper.
 */
package cz.selratro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Base64;

import com.imin.printer.PrinterHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as it starts itself and calls the plugin as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class IminPrinterPluginTest {

    /**
     * This is the same instance the plugin gets, so fields set here change what the plugin sees,
     * and they outlive each test.
     */
    private final PrinterHelper printer = PrinterHelper.getInstance();
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void startApp() {
        // Every switch goes back to a connected, ready, answering printer, and paper is emptied,
        // because an earlier test may have changed them on the shared instance.
        printer.hasPrinterService = true;
        printer.status = 0;
        printer.answers = true;
        printer.paper.clear();
        // The app starts only after the reset, so initPrinterService reads the flag set here and
        // connects through a task posted to the main looper.
        controller = WebCall.startApp();
        app = controller.get();
    }

    private JSONObject call(String method, String options) throws Exception {
        return reply(app, WebCall.send(app, method, options));
    }

    private static JSONObject reply(MainActivity app, String callbackId) throws Exception {
        String script = WebCall.reply(app, callbackId);
        assertNotNull("no reply to call " + callbackId, script);
        // The reply has the form window.Capacitor.fromNative(JSON). Cutting the prefix and the
        // final parenthesis leaves the object with success, data and error.
        return new JSONObject(script.substring("window.Capacitor.fromNative(".length(), script.length() - 1));
    }

    private static String errorCode(JSONObject reply) throws Exception {
        // Collapses a reply into one string: "resolved" on success, otherwise the rejection's
        // code.
        return reply.getBoolean("success") ? "resolved" : reply.getJSONObject("error").getString("code");
    }

    private List<String> paper() {
        List<String> printed = new ArrayList<>();
        // Only the description line of each print is kept, such as "feed 100" or "bitmap 384x10
        // align=1".
        printer.paper.forEach(p -> printed.add(p.what));
        return printed;
    }

    private static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The image is solid black, so it decodes to a plain bitmap of exactly the asked size; the
        // width of 384 is what the width check accepts.
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The columns of a bitmap in which anything dark is drawn. */
    private static boolean[] ink(Bitmap bitmap) {
        boolean[] ink = new boolean[bitmap.getWidth()];
        for (int x = 0; x < ink.length; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only the red channel is tested: red under 128 marks the column as inked, so 127
                // counts and 128 does not.
                ink[x] |= Color.red(bitmap.getPixel(x, y)) < 128;
            }
        }
        return ink;
    }

    @Test
    public void loadingThePluginConnectsThePrinterService() throws Exception {
        JSONObject env = call("getEnvironment", "{}").getJSONObject("data");
        assertEquals("connected", env.getString("connectionState"));
        assertEquals(android.os.Build.MODEL, env.getString("model"));
        assertEquals(android.os.Build.VERSION.RELEASE, env.getString("androidVersion"));
        assertEquals(printer.getSDKVersionName(), env.getString("sdkVersion"));
    }

    @Test
    public void printerStatusNamesTheStateCode() throws Exception {
        // Code 5 has no name of its own and must come back as "unknown", with its raw code kept.
        int[] codes = {0, 3, 7, 5};
        String[] names = {"ready", "doorOpen", "noPaper", "unknown"};
        for (int i = 0; i < codes.length; i++) {
            printer.status = codes[i];
            JSONObject status = call("getPrinterStatus", "{}").getJSONObject("data");
            assertEquals(codes[i], status.getInt("rawCode"));
            assertEquals(names[i], status.getString("status"));
        }
    }

    @Test
    public void printDocumentPrintsEachBlockThenFeeds() throws Exception {
        // Three blocks give four paper lines: the text, the item row drawn as a 384-wide bitmap,
        // the QR code, and then a feed of 100.
        JSONObject reply = call("printDocument", "{blocks:[{text:'Selratro',size:32,style:1,align:1},"
                + "{type:'receiptItemRow',leftText:'Káva',rightText:'45,00 Kč'},"
                + "{type:'qr',data:'https://selratro.cz/r/1',size:6,errorCorrection:50}]}");
        assertEquals("printResultSuccess", reply.getJSONObject("data").getString("status"));
        List<String> paper = paper();
        assertEquals(4, paper.size());
        assertEquals("text size=32 style=1 align=1: Selratro", paper.get(0));
        // The row's height depends on font metrics, so only the width prefix is checked.
        assertTrue(paper.get(1), paper.get(1).startsWith("bitmap 384x"));
        assertEquals("qr size=6 level=50 align=1: https://selratro.cz/r/1", paper.get(2));
        assertEquals("feed 100", paper.get(3));
    }

    @Test
    public void printDocumentWithoutTextOrQrBlocksResolvesOnceSent() throws Exception {
        JSONObject reply = call("printDocument", "{blocks:[{type:'receiptItemRow',leftText:'Káva',rightText:'45,00'}]}");
        assertEquals("printResultSuccess", reply.getJSONObject("data").getString("status"));
        // The one row bitmap plus the closing feed makes two lines, and the reply still resolves.
        assertEquals(2, paper().size());
    }

    @Test
    public void printMultiBitmapPrintsEverySegmentThenFeeds() throws Exception {
        JSONObject reply = call("printMultiBitmap",
                "{bitmaps:['" + png(384, 10) + "','data:image/png;base64," + png(384, 20) + "']}");
        assertEquals("printResultSuccess", reply.getJSONObject("data").getString("status"));
        assertEquals(List.of("bitmap 384x10 align=1", "bitmap 384x20 align=1", "feed 100"), paper());
    }

    @Test
    public void closingTheAppReleasesThePrinterService() throws Exception {
        // The first call makes sure the plugin has connected. After destroy, the printer prints
        // only while connected, so empty paper shows the service was released.
        call("getEnvironment", "{}");
        controller.pause().stop().destroy();
        printer.printAndFeedPaper(1);
        assertEquals(List.of(), paper());
    }

    @Test
    public void receiptRowPlacesItsTexts() throws Exception {
        String tooLong = "Espresso doppio s mandlovým mlékem, skořicí a karamelem";
        String alsoTooLong = "Espresso doppio s ovesným mlékem a medem, velké balení";
        String fits = "leftCandidates:['" + tooLong + "','Espresso doppio','E']";
        String noneFits = "leftCandidates:['" + alsoTooLong + "','" + tooLong + "']";
        String right = "rightText:'45,00'";
        String runs = "rightTextRuns:[{text:'45,00'}]";
        // Rows 0 to 6 are: fitting candidates with rightText; fitting candidates with runs; plain
        // "Espresso doppio"; no candidate fits with rightText; no candidate fits with runs; the
        // long text itself; and "E" with mixed-size runs.
        call("printDocument", "{blocks:[{type:'receiptItemRow'," + fits + "," + right + "},"
                + "{type:'receiptItemRow'," + fits + "," + runs + "},"
                + "{type:'receiptItemRow',leftText:'Espresso doppio'," + right + "},"
                + "{type:'receiptItemRow'," + noneFits + "," + right + "},"
                + "{type:'receiptItemRow'," + noneFits + "," + runs + "},"
                + "{type:'receiptItemRow',leftText:'" + tooLong + "'," + right + "},"
                + "{type:'receiptItemRow',leftText:'E',rightTextRuns:[{text:'45,00'},{text:' Kč',size:40}]}]}");
        List<Bitmap> rows = new ArrayList<>();
        printer.paper.forEach(p -> rows.add(p.bitmap));
        // With i=0, row 0 is compared with row 2 and row 3 with row 5. With i=1, the same is done
        // for the runs rows, so a single unsized run must draw exactly like rightText.
        for (int i = 0; i < 2; i++) {
            assertTrue("the first candidate that fits", rows.get(i).sameAs(rows.get(2)));
            assertTrue("the last candidate when none fits", rows.get(3 + i).sameAs(rows.get(5)));
        }

        boolean[] ink = ink(rows.get(5));
        int last = ink.length - 1;
        while (!ink[last]) last--;
        // Scanning back from the right edge finds the last inked column. It must be within the
        // last four columns (380 to 383), so the right text is right-aligned.
        assertTrue("right text ends at " + last, last >= 380);
        int gap = 0;
        int widestGap = 0;
        // This is the longest blank stretch left of the right text's end. With an over-long left
        // text, at least 40 empty columns must still separate the two texts.
        for (int x = 0; x < last; x++) {
            gap = ink[x] ? 0 : gap + 1;
            widestGap = Math.max(widestGap, gap);
        }
        assertTrue("gap before the right text " + widestGap, widestGap >= 40);

        Paint small = new Paint(Paint.ANTI_ALIAS_FLAG);
        small.setTextSize(20);
        Paint large = new Paint(Paint.ANTI_ALIAS_FLAG);
        large.setTextSize(40);
        Paint.FontMetrics tallest = large.getFontMetrics();
        Bitmap runRow = rows.get(6);
        // Size 20 is taken as the size of an unsized run. The row's height must equal the ceiling
        // of the 40-pixel run's bottom minus top, so the tallest run sets the height.
        assertEquals((int) Math.ceil(tallest.bottom - tallest.top), runRow.getHeight());
        // The expected start of the runs is 384 minus the widths of both runs, rounded. The scan
        // starts at column 40 to skip the "E" on the left, and 3 pixels of slack absorbs
        // anti-aliasing.
        int runsStart = Math.round(384 - small.measureText("45,00") - large.measureText(" Kč"));
        boolean[] runInk = ink(runRow);
        int first = 40;
        while (!runInk[first]) first++;
        assertTrue("runs start at " + first + ", not " + runsStart, Math.abs(first - runsStart) <= 3);
    }

    @Test
    public void printDocumentRejectsAnEmptyDocumentAndAFailedPrint() throws Exception {
        // An empty blocks array is rejected before anything reaches the printer.
        assertEquals("INVALID_DOCUMENT", errorCode(call("printDocument", "{blocks:[]}")));
        // State 7 makes each print report result code 0, and the rejection carries that code as
        // "0". Nothing lands on paper, because printing needs state 0.
        printer.status = 7;
        assertEquals("0", errorCode(call("printDocument", "{blocks:[{text:'Selratro'}]}")));
        assertEquals(List.of(), paper());
    }

    @Test
    public void aPendingPrintRefusesOthersUntilItTimesOut() throws Exception {
        // The printer still prints but never posts an answer, so the first print stays pending.
        printer.answers = false;
        long sent = SystemClock.uptimeMillis();
        String pending = WebCall.send(app, "printDocument", "{blocks:[{text:'Selratro'}]}");
        // A second print sent while the first is pending is refused at once with BUSY.
        assertEquals("BUSY", errorCode(call("printMultiBitmap", "{bitmaps:['" + png(384, 10) + "']}")));
        assertEquals("TIMEOUT", errorCode(reply(app, pending)));
        // WebCall.reply advances the main looper's clock with real time, so the uptime gap shows
        // the timeout fired after at least 5 seconds.
        assertTrue(SystemClock.uptimeMillis() - sent >= 5000);
    }

    @Test
    public void printMultiBitmapRejectsABadSegmentBeforePrinting() throws Exception {
        String good = png(384, 10);
        // Each call has a good first segment and a bad second one: empty, undecodable, or 200 wide
        // instead of 384. Empty paper shows that every segment is checked before any is printed.
        assertEquals("INVALID_DATA", errorCode(call("printMultiBitmap", "{bitmaps:['" + good + "','']}")));
        assertEquals("DECODE_ERROR", errorCode(call("printMultiBitmap", "{bitmaps:['" + good + "','aGVsbG8=']}")));
        assertEquals("INVALID_WIDTH", errorCode(call("printMultiBitmap", "{bitmaps:['" + good + "','" + png(200, 10) + "']}")));
        assertEquals(List.of(), paper());
    }

    @Test
    public void aDeviceWithoutThePrinterServiceIsNotConnected() throws Exception {
        // The flag is set after startApp has already run, so a second activity is started. Its
        // initPrinterService never connects, and its reply's error message must mention
        // connecting.
        printer.hasPrinterService = false;
        MainActivity device = WebCall.startApp().get();
        JSONObject reply = reply(device, WebCall.send(device, "getPrinterStatus", "{}"));
        assertEquals("SERVICE_NOT_CONNECTED", errorCode(reply));
        assertTrue(reply.getJSONObject("error").getString("message").contains("connecting"));
    }
}
