/*
 * With no keyprint extra, goes straight to MainActivity3 at the home page built from def_url.
 * Otherwise it reuses the printer address stored in cetak when there is text to print, or lists
 * the bonded Bluetooth devices and saves the one picked both locally and on the server. Connecting
 * runs run() on a worker thread, which opens an RFCOMM socket, writes szPrint and messages
 * mHandler. On the main thread, mHandler closes the progress dialog, shows a toast and goes home.
 * openHome always finishes this activity.
 */
package com.norreria.service_advisor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends AppCompatActivity implements Runnable {
    String defUrl = "";
    String idUser = "";
    String szPrint;
    BluetoothAdapter mBluetoothAdapter;
    private BluetoothSocket mBluetoothSocket;
    BluetoothDevice mBluetoothDevice;
    private ProgressDialog mBluetoothConnectProgressDialog;
    DataHelper dbase;
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Created during field setup on the main thread, so handleMessage runs there. run() sends
     * message 0 only after the connect, and the write if any, succeeded.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(MainActivity.this, "Printer terhubung", Toast.LENGTH_LONG).show();
            openHome();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        defUrl = getString(R.string.def_url);
        // keyprint carries the user id later sent to setprint.php. A null value, as on a launcher
        // start, goes home without touching the database or Bluetooth.
        idUser = getIntent().getStringExtra("keyprint");
        if (idUser == null) {
            openHome();
            return;
        }
        szPrint = getIntent().getStringExtra("szprint");
        dbase = new DataHelper(this);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Reads the single cetak row. adr stays null until a printer has been saved once.
        String adr = DatabaseUtils.stringForQuery(dbase.getReadableDatabase(), "select adr from cetak", null);
        // A stored printer is used only when there is text to print. Without szprint the picker is
        // always shown, so the printer can be chosen again.
        if (szPrint != null && adr != null) {
            connect(adr);
        } else {
            pickPrinter();
        }
    }

    private void openHome() {
        Intent intent = new Intent(this, MainActivity3.class);
        intent.putExtra("keyUrl", defUrl + "/index.php?page=home");
        intent.putExtra("defUrl", defUrl);
        startActivity(intent);
        finish();
    }

    private void pickPrinter() {
        // Only bonded devices are listed. The chosen index maps back through devices[which], so
        // names must keep the same order. An empty set leaves only cancelling, which goes home.
        BluetoothDevice[] devices = mBluetoothAdapter.getBondedDevices().toArray(new BluetoothDevice[0]);
        String[] names = new String[devices.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices[i].getName() + "\n" + devices[i].getAddress();
        }
        new AlertDialog.Builder(this)
                .setTitle("Pilih printer")
                .setItems(names, (dialog, which) -> {
                    savedvc(devices[which].getAddress());
                    connect(devices[which].getAddress());
                })
                .setOnCancelListener(dialog -> openHome())
                .show();
    }

    private void connect(String adr) {
        mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(adr);
        // The dialog is indeterminate and cancelable. Cancelling goes home, while the worker
        // thread keeps trying to connect.
        mBluetoothConnectProgressDialog = ProgressDialog.show(this, "Connecting...", adr, true, true, dialog -> openHome());
        // run() blocks on the connect, so it runs off the main thread. mBluetoothDevice and
        // szPrint must be set before this start.
        new Thread(this).start();
    }

    public void savedvc(String address) {
        // Has no WHERE clause, so it overwrites the single row that DataHelper.onCreate inserted.
        dbase.getWritableDatabase().execSQL("update cetak set adr=?", new Object[]{address});
        // id and mac go as query parameters, and the multipart body repeats id as a form field.
        // Response and error are both ignored, so connecting goes on whatever the server answers.
        String printUrl = defUrl + "/setprint.php?id=" + idUser + "&mac=" + address;
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, printUrl,
                response -> { }, error -> { }) {
            @Override
            protected Map<String, VolleyMultipartRequest.DataPart> getByteData() {
                return Collections.singletonMap("id", new VolleyMultipartRequest.DataPart(idUser));
            }
        };
        Volley.newRequestQueue(this).add(volleyMultipartRequest);
    }

    public void run() {
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled first because an active discovery slows down Bluetooth
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothSocket.connect();
            if (szPrint != null) {
                // Encodes with the platform default charset.
                mBluetoothSocket.getOutputStream().write(szPrint.getBytes());
            }
            mHandler.sendEmptyMessage(0);
        } catch (IOException eConnectException) {
            Log.d("ContentValues", "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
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
