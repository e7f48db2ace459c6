/*
 * Shows the camera preview on a SurfaceView, decodes each preview frame with ZXing and displays
 * the last text found. The return button hands that text back to the caller under the extra Bcd.
 * If camera permission is missing it is requested, and a grant recreates the activity so that
 * surfaceCreated runs again. The camera is held from surfaceCreated to surfaceDestroyed.
 */
package com.norreria.service_advisor;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class BarcodeScanner extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    Camera camera;
    /**
     * Read once when the camera opens. onPreviewFrame needs it to size the luminance source.
     */
    Camera.Size previewSize;
    TextView barcodeText;
    /**
     * Holds the last text decoded. A later frame without a code leaves it unchanged, and null
     * means nothing was read yet.
     */
    String barcodeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scanner);
        barcodeText = findViewById(R.id.barcode_text);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);
        findViewById(R.id.btnRet).setOnClickListener(v -> {
            // If no frame was ever decoded, the caller gets RESULT_CANCELED and no data.
            if (barcodeData == null) {
                setResult(RESULT_CANCELED);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("Bcd", barcodeData));
            }
            finish();
        });
        if (!cameraAllowed()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    private boolean cameraAllowed() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission itself rather than grantResults. On denial nothing happens and the
        // preview stays empty.
        if (cameraAllowed()) {
            recreate();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!cameraAllowed()) {
            return;
        }
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            // The activity is the preview callback, so frames reach onPreviewFrame on the thread
            // that opened the camera, which here is the main thread.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // The callback is removed before stop and release so that no frame arrives for a
            // released camera. Setting the field to null makes a repeated call do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // Only the first width*height bytes, the Y plane of the default NV21 preview, are
            // read, over the whole frame with no crop or mirroring. For example, 640x480 reads
            // bytes 0 to 307199.
            barcodeData = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false)))).getText();
            barcodeText.setText(barcodeData);
        } catch (NotFoundException e) {
            // no code in this frame
        }
    }
}
