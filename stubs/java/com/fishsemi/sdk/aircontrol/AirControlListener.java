// Stand-in for the H16 video module SDK's air unit listener (only the members the SDK implements).
package com.fishsemi.sdk.aircontrol;

public interface AirControlListener {
    void onCameraReady(boolean ready);

    void onCaptureReady(boolean ready);

    void onToggleCaptureModeDone(AirController.Result result);

    void onTakePhotoDone(AirController.Result result);

    void onCaptureModeChanged(AirController.CaptureMode mode);

    void onStartVideoRecordingDone(AirController.Result result);

    void onStopVideoRecordingDone(AirController.Result result);

    void onVideoRecordingStatusChanged(boolean recording);

    void onFreeSpaceChanged(int freeSpace);

    void onSetVideoStreamIdDone(AirController.Result result);

    void onVideoStreamIdChanged(int streamId);

    void onUartReady(boolean ready);

    void onSetUartBaudrateDone(AirController.Result result);
}
