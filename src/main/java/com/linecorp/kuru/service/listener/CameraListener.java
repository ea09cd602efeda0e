/*
 * Callbacks for a camera opening, failing to open, and closing.
 */
package com.linecorp.kuru.service.listener;

public interface CameraListener {
    void onCameraOpen();

    void onCameraOpenError(Exception e);

    void onCameraClose();
}
