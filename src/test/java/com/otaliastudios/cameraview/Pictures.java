package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.PictureFormat;

/** Hands a JPEG to the camera's listeners as if the camera had taken it, and counts them. */
public class Pictures {
    public static int take(CameraView camera, byte[] jpeg) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.format = PictureFormat.JPEG;
        PictureResult result = new PictureResult(stub);
        for (CameraListener listener : camera.mListeners) listener.onPictureTaken(result);
        return camera.mListeners.size();
    }
}
