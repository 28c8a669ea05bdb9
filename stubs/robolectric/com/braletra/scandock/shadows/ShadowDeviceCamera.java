/*
 * Stands in for the device's camera (android.hardware.Camera) under Robolectric: a plain device, not
 * a camera rebuilt. It opens as a back camera, advertises 4:3 picture sizes above 3 MP, zoom and the
 * auto focus mode, answers autoFocus with success on the main thread, and on takePicture hands the
 * JPEG callback, on the main thread, the bytes of the JPEG file that the system property
 * scandock.camera.jpeg names. Everything else is as Robolectric's ShadowCamera does it.
 */
package com.braletra.scandock.shadows;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(value = Camera.class, isInAndroidSdk = false)
public class ShadowDeviceCamera extends ShadowCamera {
    public static final String JPEG_PROPERTY = "scandock.camera.jpeg";

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        addCameraInfo(cameraId, info);
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("max-zoom") == null) {
            parameters.set("picture-size-values", "3264x2448,2592x1944,2048x1536,1280x960,640x480");
            parameters.set("picture-size", "3264x2448");
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "4");
            parameters.set("zoom-ratios", "100,150,200,250,300");
            parameters.set("zoom", "0");
        }
        return parameters;
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                invokeAutoFocusCallback(true, camera);
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ShadowDeviceCamera.super.takePicture(shutter, raw, null);
                String path = System.getProperty(JPEG_PROPERTY);
                if (path == null) {
                    System.err.println("ShadowDeviceCamera: no picture taken; set -D" + JPEG_PROPERTY + "=<a JPEG file>");
                    return;
                }
                try {
                    byte[] data = Files.readAllBytes(Paths.get(path));
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data, camera);
                    }
                } catch (IOException e) {
                    System.err.println("ShadowDeviceCamera: cannot read " + path + ": " + e);
                }
            }
        });
    }
}
