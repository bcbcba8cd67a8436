/*
 * Opens the camera on resume and releases it on pause, shows its preview on the layout's surface
 * once that surface exists, and tries to decode a QR code from every preview frame. The first
 * frame that decodes marks the scan in Analytics, returns the text with RESULT_OK and finishes.
 * Frames without a code are dropped.
 */
package com.fenletix.payAndNonRenew;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Reads a subscriber code from a QR code in the camera's preview and returns it in
 * EXTRA_SUBSCRIBER_CODE.
 */
@SuppressWarnings("deprecation")
public class ScanQRCodeActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public static final String TAG = "ScanQRCode";
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        camera = Camera.open();
        camera.setPreviewCallback(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The callback is removed before the preview stops and the camera is released, so no frame
        // arrives for a released camera. The field is set to null because onResume opens a new
        // camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Preview frames are NV21, whose first width x height bytes are the luminance.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame: left 0, top 0, full width and height, not mirrored. A
        // 640x480 frame gives 307200 luminance bytes, read from the start of data.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            String code = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            Analytics.getInstance().mScanned = true;
            setResult(RESULT_OK, new Intent().putExtra(Consts.EXTRA_SUBSCRIBER_CODE, code));
            finish();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next one.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Needs the camera that onResume opened.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
