/*
 * Hosts a web app in a WebView and gives its JavaScript native helpers through JSInterface:
 * dialogs, a hand-off to MainActivity for printing, barcode scanning and product-photo upload.
 * Results go back into the page by loading javascript: URLs: a scanned code goes to setimeinext
 * and a successful upload to reloadprod. A photo upload runs docsa, openGalery, the cropImage
 * callback and then uploadBitmap, with productId held in a field across those steps; idTxt carries
 * the scan target from ScanImei to onActivityResult the same way. defUrl from the launching intent
 * is the base for the upload and printer endpoints, and run with mHandler opens a Bluetooth RFCOMM
 * socket and reports success on the handler's thread.
 */
package com.norreria.service_advisor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity3 extends AppCompatActivity {
    /**
     * Base server address from the launching intent; the upload and setprint URLs are built by
     * appending paths to it.
     */
    String defUrl = "";
    String url = "";
    /**
     * Written by ScanImei and read when the scan result arrives, so only the latest pending scan
     * target is kept.
     */
    String idTxt = "";
    String idUser = "";
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_REFRESH = 3;
    private static final int REQUEST_IMEI = 4;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    private static OutputStream outputStream;
    private static OutputStream os;
    private static BluetoothSocket btsocket;
    private ProgressDialog mBluetoothConnectProgressDialog;
    private WebView webView;
    /**
     * Set by docsa before the cropper opens and read later by uploadBitmap, both for the upload
     * URL and for the reloadprod call.
     */
    String productId;
    DataHelper dbase;
    ProgressBar progressbar;
    Uri imageUri;
    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord in run.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; the callback fires once the user finishes or cancels cropping.
     */
    ActivityResultLauncher<CropImageContractOptions> cropImage = registerForActivityResult(new CropImageContract(),
            result -> {
                if (result.isSuccessful()){
                    try {
                        // Re-encodes the cropped file as JPEG at quality 30 and decodes it back,
                        // so the bitmap that is uploaded carries that lossy reduction; a null
                        // decode makes compress throw, and the catch only prints the trace.
                        Bitmap bitmap = BitmapFactory.decodeFile(result.getUriFilePath(getApplicationContext(), true));
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bitmap.compress( Bitmap.CompressFormat.JPEG, 30, stream);
                        uploadBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(stream.toByteArray())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity; any
     * message sent by run lands there, where the connect dialog can be dismissed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(MainActivity3.this, "Printer terhubung", Toast.LENGTH_LONG).show();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        Intent intent = getIntent();
        // Both extras can be null when the launcher omits them, and every later URL concatenation
        // would then contain the text "null".
        url=intent.getStringExtra("keyUrl");
        defUrl=intent.getStringExtra("defUrl");
        progressbar = findViewById(R.id.progressBar3);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        dbase = new DataHelper(this);
        initializeWebView();
    }
    //Initializing webView.
    private void initializeWebView() {
        Log.d("ContentValues", "initializeWebView3: "+url);
        webView = findViewById(R.id.webView);
        webView.loadUrl(url);

        webView.getSettings().setJavaScriptEnabled(true);
        // The page calls the methods of JavaScriptInterface under the global name JSInterface, for
        // example JSInterface.msgbox(text).
        webView.addJavascriptInterface(new JavaScriptInterface(this), "JSInterface");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebChromeClient(new WebChromeClient());
        // The inner WebViewClient below, not the platform default, so page loads toggle
        // progressbar and "tutup" URLs close the activity.
        webView.setWebViewClient(new WebViewClient());
    }
    /**
     * Remembers which page field asked for the scan, then starts BarcodeScanner; the reply comes
     * back through onActivityResult under REQUEST_IMEI.
     */
    public void ScanImei(String idtxt){
        idTxt=idtxt;
        Intent intent = new Intent(this, BarcodeScanner.class);
        intent.putExtra("keyUrl", "scanImei");
        startActivityForResult(intent, REQUEST_IMEI);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; with no history left the activity is finished and
        // the key still falls through to super.onKeyDown.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }else{
                finish();
            }
        }return super.onKeyDown(keyCode, event);
    }
    public class WebViewClient extends android.webkit.WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                // Any navigation whose URL contains "tutup" closes this activity.
                if (url.contains("tutup")){
                    finish();
                } else if (url.startsWith(defUrl+"/index.php?page=home")) {

                }
            }return false;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressbar.setVisibility(View.VISIBLE);
        }

        // if web page has stopped loading hide the progress bar
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressbar.setVisibility(View.GONE);
        }
    }

    /**
     * WebView calls these bridge methods on a background thread, not the UI thread, so anything
     * that touches views or dialogs is posted to the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @android.webkit.JavascriptInterface
        public void msgbox(String msg) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(msg);
            alertDialogBuilder.setNegativeButton("OK", (dialog, which) -> {
            });
            // Only the create and show steps are posted, because a dialog must be shown from the
            // UI thread.
            runOnUiThread(() -> {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            });
        }@android.webkit.JavascriptInterface
        public void dlg(String msg, String btYa, String btTdk) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            alertDialogBuilder.setMessage(msg);
            // Choosing the positive button runs the page function dlgnext; the negative button
            // only dismisses the dialog.
            alertDialogBuilder.setPositiveButton(btYa,(dialog, which) -> webView.post(() -> webView.loadUrl("javascript:dlgnext()")));
            alertDialogBuilder.setNegativeButton(btTdk,(dialog, which) -> {
            });
            runOnUiThread(() -> {
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            });
        }
        /**
         * Passes the print id and text to MainActivity under "keyprint" and "szprint" and finishes
         * this activity, so it is not on the back stack afterwards.
         */
        @android.webkit.JavascriptInterface
        public void cetakc(String id, String text) {
            Intent intent = new Intent(MainActivity3.this, MainActivity.class);
            intent.putExtra("keyprint", id);
            intent.putExtra("szprint", text);
            startActivity(intent);
            finish();
        }
        /**
         * Stores the product id first because the crop result arrives asynchronously and
         * uploadBitmap reads it from the field.
         */
        @android.webkit.JavascriptInterface
        public void docsa(String id) {
            productId=id;
            openGalery();
        }
        /**
         * Same hand-off as cetakc without "szprint"; the parameter shadows the idUser field and is
         * not stored.
         */
        @android.webkit.JavascriptInterface
        public void konekprint(String idUser) {
            Intent intent = new Intent(MainActivity3.this, MainActivity.class);
            intent.putExtra("keyprint", idUser);
            startActivity(intent);
            finish();
        }
        @android.webkit.JavascriptInterface
        public void ScanImei(String idtxt) {
            MainActivity3.this.ScanImei(idtxt);
        }
    }
    /**
     * Encodes at quality 100; it is called when Volley builds the multipart body, not when the
     * request is queued.
     */
    public byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Example: defUrl "D" and productId "7" give the POST target "D/uploadprod.php?id=7", and on
     * status "1" the page runs reloadprod("7").
     */
    private void uploadBitmap(final Bitmap bitmap) {
        String uploadUrl=defUrl+"/uploadprod.php?id="+productId;
        Log.d("root_urll",uploadUrl);
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, uploadUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                        try {
                            JSONObject obj = new JSONObject(new String(response.data));
                            // Only the string "1" counts as success; a missing "status" key throws
                            // JSONException, which is printed and gives no toast.
                            if(obj.getString("status").equals("1")){
                                // JSONObject.quote wraps the id in double quotes and escapes it,
                                // so it reaches the page as a JS string literal.
                                webView.loadUrl("javascript:reloadprod("+JSONObject.quote(productId)+")");
                                Toast.makeText(MainActivity3.this, "Gambar berhasil diupload", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(MainActivity3.this, "Gambar gagal diupload", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MainActivity3.this, "Gambar gagal diupload", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                // A single part named "image" whose file name is the current millisecond time plus
                // ".jpg".
                params.put("image", new VolleyMultipartRequest.DataPart(System.currentTimeMillis() + ".jpg", getFileDataFromBitmap(bitmap)));
                return params;
            }
        };

        // Every upload builds a new request queue rather than reusing one.
        Volley.newRequestQueue(this).add(volleyMultipartRequest);
    }
    /**
     * Offers only the gallery as source, not the camera; the result is delivered to the cropImage
     * callback.
     */
    private void openGalery(){
        CropImageOptions cropImageOptions = new CropImageOptions();
        cropImageOptions.imageSourceIncludeGallery = true;
        cropImageOptions.imageSourceIncludeCamera = false;
        CropImageContractOptions cropImageContractOptions = new CropImageContractOptions(imageUri,cropImageOptions);
        cropImage.launch(cropImageContractOptions);
    }
    public void savedvc(String address) {
        // The UPDATE has no WHERE clause, so every row of cetak gets the new address.
        dbase.getWritableDatabase().execSQL("update cetak set adr=?", new Object[]{address});
        // Example: idUser "5" and address "00:11:22:33:44:55" give
        // "D/setprint.php?id=5&mac=00:11:22:33:44:55"; the id is also sent as a multipart part,
        // and the response is ignored.
        String printUrl=defUrl+"/setprint.php?id="+idUser+"&mac="+address;
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, printUrl,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                Map<String, VolleyMultipartRequest.DataPart> params = new HashMap<>();
                params.put("id", new VolleyMultipartRequest.DataPart(idUser));
                return params;
            }

        };
        Volley.newRequestQueue(this).add(volleyMultipartRequest);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_IMEI is handled; results for other request codes are ignored.
        switch (requestCode) {
            case REQUEST_IMEI:
                if (resultCode == RESULT_OK) {
                    // On RESULT_OK the scanner is expected to return its text under the "Bcd"
                    // extra; a missing extras bundle would throw here.
                    String bcd = data.getExtras().getString("Bcd");
                    // scanned text is quoted as JS string literals
                    webView.loadUrl("javascript:setimeinext("+JSONObject.quote(idTxt)+", "+JSONObject.quote(bcd)+")");
                }else{
                    Toast.makeText(this, "SCAN GAGAL", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * connect blocks until the link is up or fails, and success is reported only by the empty
     * message to mHandler.
     */
    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connect because an ongoing scan slows down RFCOMM
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d("ContentValues", "CouldNotConnectToSocket", eConnectException);
            // On failure the half-opened socket is closed and nothing is sent to mHandler, so the
            // progress dialog stays open.
            closeSocketb(mBluetoothSocket);
            return;
        }
    }
    /**
     * A close failure is only logged; the IOException does not reach the caller.
     */
    private void closeSocketb(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d("ContentValues", "SocketClosed");
        } catch (IOException ex) {
            Log.d("ContentValues", "CouldNotCloseSocket");
        }
    }
    private void closeSocket(BluetoothSocket nOpenSocket) {
        try {
            nOpenSocket.close();
            Log.d("ContentValues", "SocketClosed");
        } catch (IOException ex) {
            Log.d("ContentValues", "CouldNotCloseSocket");
        }
    }
}
