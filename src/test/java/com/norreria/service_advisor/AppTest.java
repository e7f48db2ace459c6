/*
 * Robolectric tests drive the app from its launcher to the web screen, photo upload, barcode scan
 * and Bluetooth printing. A separate StubServer process on port 8765 receives uploads and printer
 * registrations and prints one line per stored item, which each test reads back from stubLog. The
 * helpers build MainActivity3 with a chosen defUrl, reach its shadow WebView and JavaScript
 * bridge, and feed results from the crop, scanner and MainActivity screens back into it.
 */
package com.norreria.service_advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;

import com.canhub.cropper.CropImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String HOME = "http://127.0.0.1:8765/index.php?page=home";
    static BufferedReader stubLog;

    @BeforeClass
    public static void startStubServer() throws Exception {
        // Starts the stub through the single-file source launcher, with the path resolved from the
        // working directory. The shutdown hook kills the process when the test JVM exits.
        Process stub = new ProcessBuilder("java", "stubs/StubServer.java", "8765").start();
        Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
        stubLog = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // Blocks until the stub prints its start line, which it does only after server.start(), so
        // requests cannot arrive early.
        stubLog.readLine();
    }

    /**
     * Polls up to 100 times at 100 ms intervals, about 10 s in all. Between checks it runs pending
     * main-looper tasks so that posted dialogs and toasts appear, then fails if the condition is
     * still false.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    static MainActivity3 web(String defUrl) {
        // Granted up front so that BarcodeScanner opens the camera in scan tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(MainActivity3.class,
                new Intent().putExtra("keyUrl", HOME).putExtra("defUrl", defUrl)).setup().get();
    }

    static ShadowWebView page(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView));
    }

    static MainActivity3.JavaScriptInterface bridge(MainActivity3 web) {
        return (MainActivity3.JavaScriptInterface) page(web).getJavascriptInterface("JSInterface");
    }

    @Test
    public void launcherOpensTheWebHome() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.norreria.service_advisor");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // With no keyprint extra, MainActivity only starts MainActivity3 and finishes.
        Intent next = shadowOf(Robolectric.buildActivity(MainActivity.class, launch).setup().get()).getNextStartedActivity();
        Activity web = Robolectric.buildActivity(MainActivity3.class, next).setup().get();
        System.out.println("Opened " + web.getLocalClassName() + ", its WebView loaded " + page(web).getLastLoadedUrl());
        // Passes only if def_url is the stub address, because MainActivity builds the home URL
        // from it.
        assertEquals(HOME, page(web).getLastLoadedUrl());
    }

    @Test
    public void webScreenShowsProgressAndDialogsAndCloses() throws Exception {
        MainActivity3 web = web("");
        WebView view = web.findViewById(R.id.webView);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The WebViewClient callbacks are called by hand to check the progress bar's visibility.
        page(web).getWebViewClient().onPageStarted(view, HOME, null);
        assertEquals(View.VISIBLE, web.findViewById(R.id.progressBar3).getVisibility());
        page(web).getWebViewClient().onPageFinished(view, HOME);
        assertEquals(View.GONE, web.findViewById(R.id.progressBar3).getVisibility());
        MainActivity3.JavaScriptInterface js = bridge(web);
        // The bridge is called from a non-main thread, as page JavaScript would call it. waitFor
        // then idles the main looper until both dialogs are showing.
        new Thread(() -> { js.msgbox("Tersimpan"); js.dlg("Hapus?", "Ya", "Tidak"); }).start();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals("Tersimpan", shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        // The latest dialog is the dlg one, and its positive button must make the page run
        // dlgnext().
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dlgnext()", page(web).getLastLoadedUrl());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back must call goBack once. A URL containing tutup, and back on a fresh
        // screen with no history, must both finish the activity.
        page(web).setCanGoBack(true);
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, page(web).getGoBackInvocations());
        page(web).getWebViewClient().shouldOverrideUrlLoading(view, "x.php?tutup");
        assertTrue(web.isFinishing());
        web = web("");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(web.isFinishing());
    }

    static String upload(MainActivity3 web) throws Exception {
        bridge(web).docsa("7");
        File photo = File.createTempFile("foto", ".jpg");
        // Writes a 40x30 JPEG as the cropped photo. receiveResult then answers the crop activity
        // started by docsa as if cropping returned RESULT_OK.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra(
                CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null, Uri.fromFile(photo), null, new float[0], null, 0, null, 1)));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void docsaUploadsTheCroppedPhotoAndToastsTheAnswer() throws Exception {
        MainActivity3 web = web("http://127.0.0.1:8765");
        // The stub stores the image under id 7, answers status 1 and logs "stored image of 7: N
        // bytes". The page is then told to reload that product.
        assertEquals("Gambar berhasil diupload", upload(web));
        assertEquals("javascript:reloadprod(\"7\")", page(web).getLastLoadedUrl());
        assertTrue(stubLog.readLine().startsWith("stored image of 7: "));

        // Clears the old toast so that waitFor inside upload waits for the new one.
        ShadowToast.reset();
        // A second server on a free port always answers status 0 to get the failure toast. The
        // length 14 matches the 14 bytes of that JSON.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 14);
            exchange.getResponseBody().write("{\"status\":\"0\"}".getBytes());
            exchange.close();
        });
        server.start();
        assertEquals("Gambar gagal diupload", upload(web("http://127.0.0.1:" + server.getAddress().getPort())));
    }

    static String scan(MainActivity3 web, byte[] frame) {
        bridge(web).ScanImei("imei1");
        Intent scanIntent = shadowOf(web).getNextStartedActivityForResult().intent;
        // The scanner is built from the exact intent MainActivity3 started, and its result is
        // handed back with that same intent.
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, scanIntent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        // surfaceCreated is called by hand so that the scanner opens its camera and registers its
        // preview callback.
        holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        shadowOf(scanner.camera).invokePreviewCallback(frame);
        scanner.findViewById(R.id.btnRet).performClick();
        shadowOf(web).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Returns the shown text, which is empty when no frame decoded.
        return ((TextView) scanner.findViewById(R.id.barcode_text)).getText().toString();
    }

    @Test
    public void scanImeiHandsTheCodeReadToThePage() throws Exception {
        MainActivity3 web = web("");
        // A zero frame holds no code, so the scanner returns RESULT_CANCELED and the page shows
        // the failure toast.
        assertEquals("", scan(web, new byte[640 * 480 * 3 / 2]));
        assertEquals("SCAN GAGAL", ShadowToast.getTextOfLatestToast());
        BitMatrix code = new QRCodeWriter().encode("356938035643809", BarcodeFormat.QR_CODE, 640, 480);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Draws the QR matrix row by row into the luminance plane, with dark modules as 0 and
        // light ones as 255. i = 641 maps to x = 1, y = 1. The remaining half-size chroma bytes
        // stay zero and are not read.
        for (int i = 0; i < 640 * 480; i++) {
            frame[i] = code.get(i % 640, i / 640) ? 0 : (byte) 255;
        }
        assertEquals("356938035643809", scan(web, frame));
        // The page receives the id passed to ScanImei together with the decoded text.
        assertEquals("javascript:setimeinext(\"imei1\", \"356938035643809\")", page(web).getLastLoadedUrl());
    }

    static MainActivity handOver(MainActivity3 web) {
        return Robolectric.buildActivity(MainActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
    }

    @Test
    public void konekprintStoresThePickedPrinterAndCetakcPrintsOnIt() throws Exception {
        // A single bonded device with a fixed address, so the picker shows exactly one item.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        MainActivity3 web = web("");
        bridge(web).konekprint("5");
        MainActivity picking = handOver(web);
        // Picking item 0 saves the address, posts setprint.php to the stub and connects on a
        // worker thread. The wait below covers both the finish and the stub's log line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> picking.isFinishing() && stubLog.ready());
        assertEquals("stored printer of 5: 00:11:22:33:44:55", stubLog.readLine());
        assertEquals("Printer terhubung", ShadowToast.getTextOfLatestToast());
        assertEquals(HOME, shadowOf(picking).getNextStartedActivity().getStringExtra("keyUrl"));

        // A printer is now stored and print text is given, so MainActivity connects without a
        // picker and writes the text.
        bridge(web).cetakc("9", "NOTA 9\n");
        waitFor(handOver(web)::isFinishing);
        // Reads back the bytes that were written, through the shadow of the device's RFCOMM
        // socket.
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] printed = new byte[sink.available()];
        sink.read(printed);
        assertEquals("NOTA 9\n", new String(printed));
    }
}
