package com.selvoro.inapp.foolyourfriend;

import android.content.Context;
import android.hardware.Camera;

/**
 * Picks the camera that the pranks show: the front-facing one.
 */
public class SelectCamera {
	/**
	 * Opens the front-facing camera. Returns null when there is none or it can't be opened.
	 */
	public static Camera getFrontCamera(Context context) {
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					return Camera.open(i);
				} catch (RuntimeException e) {
					return null;
				}
			}
		}
		return null;
	}
}
