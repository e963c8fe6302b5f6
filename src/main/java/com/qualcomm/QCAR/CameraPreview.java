package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/** This class wraps the Android Camera-Preview-Class */
public class CameraPreview implements Camera.PreviewCallback {
  // Focus modes
  private static final int FOCUS_MODE_AUTO = 0;

  private static final int FOCUS_MODE_FIXED = 1;

  private static final int FOCUS_MODE_INFINITY = 2;

  private static final int FOCUS_MODE_MACRO = 3;

  private static final int CAMERAFORMAT_YUV420NV21 = 17; // NV21 camera format

  private static final int CAMERAFORMAT_RGB565 = 4; // RGB565 camera format

  private static final int CAMERAFORMAT_YUV420YV12 = 0x32315659; // This camera
                                                                 // format has
                                                                 // the fourcc
                                                                 // 'YV12 '
  private static final int CAMERAFORMAT_YV12_AS_NV21 = -17; // mapped to NV21
                                                            // in setParameters

  private Activity activity = null; // the application's Activity object
  private SurfaceHolder surfaceHolder = null;

  /**
   * Starts as CAMERAFEATURES_NONE. The constructor switches it to CAMERAFEATURES_ON, and
   * setParameters then overwrites it with the caller's value.
   */
  private int doAutofocus = CAMERAFEATURES_NONE; // do we have an autofocus feature
  private int doFlash = CAMERAFEATURES_NONE; // do we have a flash feature
  /**
   * Starts as FIXED, so setFocusMode(FOCUS_MODE_FIXED) returns true before any focus mode has been
   * applied to the camera.
   */
  private int currentFocusMode = FOCUS_MODE_FIXED; // The current focus mode
  private boolean isFocusing = false;

  private Camera camera = null;
  private int supportedPreviewSizes[] = null;
  private int previewHeight = -1;
  private int previewWidth = -1;
  private int previewFramerate = -1;
  private int previewFormat = -1;
  private boolean doRotate = false;

  /**
   * Each of the NUM_BUFFERS buffers has one of these states: handed to the camera (IN_QUEUE),
   * holding the newest unread frame (READY), held by the caller of getImageBuffer (LOCKED), or
   * FREE.
   */
  private static final int BUFFERSTATE_FREE = 0;

  private static final int BUFFERSTATE_IN_QUEUE = 1;

  private static final int BUFFERSTATE_READY = 2;

  private static final int BUFFERSTATE_LOCKED = 3;

  private static final int NUM_BUFFERS = 4;

  private static final int _BUFFERINDEX_INVALID_ = -1;

  private static final String LOGTAG = "QCAR";

  private byte[][] previewBuffer = null;

  private int[] previewBufferState = null;

  /**
   * Set by initCameraCallback. The same one-element argument array is reused for every call of
   * _addCallbackBuffer.
   */
  private Method _addCallbackBufferFunc;

  private Object[] _addCallbackBufferArgs;

  private int bufferReadyIndexPrev = _BUFFERINDEX_INVALID_;

  private int bufferReadyIndex = _BUFFERINDEX_INVALID_;

  private int bufferLockedIndex = _BUFFERINDEX_INVALID_;

  // Indices of the buffers handed to the camera, in queue order
  Vector<Integer> previewBufferIndexQueue = new Vector<Integer>();

  // Constants for CameraFeatures
  private static final int CAMERAFEATURES_ON = 0;

  private static final int CAMERAFEATURES_OFF = 1;

  private static final int CAMERAFEATURES_NONE = 2;

  /**
   * Constructor: keep the Activity, reset the SurfaceHolder and check whether
   * we have camera permission
   */
  public CameraPreview(Activity nActivity) {
    doAutofocus = CAMERAFEATURES_ON;

    doFlash = CAMERAFEATURES_ON;

    activity = nActivity;

    surfaceHolder = null;

    // check if we have permission to use the camera
    checkPermission();
  }

  // Query the PackageManager whether the camera permission is granted
  private boolean checkPermission() {
    // The result is only logged. The constructor ignores the return value.
    PackageManager packageManager = null;
    int queryPermissionResult = PackageManager.PERMISSION_DENIED;

    if (null == activity) {
      return false;
    }

    packageManager = activity.getPackageManager();

    if (null != packageManager) {
      try {
        queryPermissionResult = packageManager.checkPermission(
            "android.permission.CAMERA", activity.getPackageName());

        if (PackageManager.PERMISSION_GRANTED == queryPermissionResult) {
          return true;
        } else {
          Log.e(LOGTAG,
              "Connection to camera service failed, camera permission"
                  + " in manifest file may be missing");
        }
      } catch (Exception e) {
        // this should never happen, but let's log an error message anyway
        Log.w(LOGTAG, "Failed to query camera permission");
      }
    }

    return false;
  }

  public void setSurfaceHolder(SurfaceHolder nSurfaceHolder) {
    surfaceHolder = nSurfaceHolder;
  }

  public void setPreviewDisplay() {
    try {
      // Setup camera preview surface
      if (camera != null) {
        camera.setPreviewDisplay(surfaceHolder);
      }
    } catch (IOException e) {
      Log.e(LOGTAG, "Failed to set preview display for Camera");
    }
  }

  public int getWidth() {
    return previewWidth;
  }

  public int getHeight() {
    return previewHeight;
  }

  public boolean getDoRotate() {
    return doRotate;
  }

  // Opens the camera and checks if the camera resource is available
  public boolean init() {
    // The post-decrement test sees 4, 3, 2, 1, 0 and -1, so the body runs up to six times. Only
    // the first four failures are followed by a 250 ms wait, about 1 s of waiting in total.
    int lRetryCount = 4;
    do {
      try {
        camera = Camera.open();

        if (camera != null)
          break;
      } catch (RuntimeException rex) {
        // For some reason the connection couldn't be established => maybe the
        // camera is already in use by another process
      }

      if (lRetryCount > 0) {
        // Wait for 250 milliseconds before retrying
        try {
          synchronized (this) {
            // The wait holds this object's monitor, which onPreviewFrame also synchronizes on.
            wait(250);
          }
        } catch (InterruptedException e) {
          // Nothing to be done if sleep is interrupted
        }
      }
    } while (lRetryCount-- >= 0);

    if (camera == null) {
      // There was a problem opening the camera: this
      // could happen when the camera is already used by another process
      Log.e(
          LOGTAG,
          "Connection to camera service failed, camera may be used"
              + " by another process or camera permission in manifest file"
              + " may be missing");
      return false;
    }

    return true;
  }

  // Tries to release the camera resource
  public boolean deinit() {
    if (camera == null) {
      return false;
    }

    try {
      camera.release();
    } catch (Exception e) {
      Log.e(LOGTAG, "Error occurred while releasing camera");
    }
    camera = null;

    // Buffers are dropped, so the next applyParameters allocates them afresh. The cached
    // supportedPreviewSizes is kept.
    previewBuffer = null;
    previewBufferState = null;
    System.gc();

    return true;
  }

  // Starts the camera
  public boolean start() {
    if (camera != null) {
      try {
        camera.startPreview();
        return true;
      } catch (Exception e) {
        Log.e(LOGTAG, "Failed to start camera preview");
      }
    }

    return false;
  }

  // Stops the camera
  public boolean stop() {
    if (camera != null) {
      try {
        camera.stopPreview();

        return true;
      } catch (Exception e) {
        Log.e(LOGTAG, "Failed to stop camera preview");
      }
    }
    return false;
  }

  // Queries the supported sizes of the camera preview
  public int[] getSupportedPreviewSizes() {
    if (camera == null) {
      return null;
    }

    // The list is read from the camera once and then served from the cache, even after deinit and
    // init.
    if (supportedPreviewSizes != null) {
      return supportedPreviewSizes;
    }

    Camera.Parameters parameters = null;
    try {
      parameters = camera.getParameters();
    } catch (Exception e) {
      return null;
    }

    List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();

    // Flat pairs of width then height. For example, sizes 640x480 and 320x240 give {640, 480, 320,
    // 240}.
    supportedPreviewSizes = new int[supportedSizes.size() * 2];

    ListIterator<Camera.Size> iterSizes = supportedSizes.listIterator();
    int num = 0;
    while (iterSizes.hasNext()) {
      Camera.Size s = iterSizes.next();
      supportedPreviewSizes[num * 2] = s.width;
      supportedPreviewSizes[num * 2 + 1] = s.height;
      num++;
    }

    return supportedPreviewSizes;
  }

  // Set preview width, height and format according to function parameters
  public void setParameters(int nPreviewWidth, int nPreviewHeight,
      int nPreviewFramerate, int nPreviewFormat,
      boolean nDoNotRotateIfPortrait, int nDoAutofocus, int nDoFlash,
      int nDoWhiteBalance, int nDoExposure) {
    previewWidth = nPreviewWidth;
    previewHeight = nPreviewHeight;
    previewFramerate = nPreviewFramerate;
    previewFormat = nPreviewFormat;
    doAutofocus = nDoAutofocus;
    doFlash = nDoFlash;

    // The pseudo-format -17 is treated as NV21 for sizing the buffers. previewFormat is never
    // passed into the camera parameters.
    if (previewFormat == CAMERAFORMAT_YV12_AS_NV21) {
      previewFormat = CAMERAFORMAT_YUV420NV21;
    }

    // Rotate only when the Activity requested portrait and the caller did not opt out. activity
    // must be non-null here.
    doRotate = (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        && !nDoNotRotateIfPortrait;

    // The boolean result of applyParameters is discarded.
    applyParameters();
  }

  private boolean applyParameters() {
    if (camera == null) {
      return false;
    }

    Camera.Parameters parameters = null;
    try {
      parameters = camera.getParameters();
    } catch (Exception e) {
      Log.e(LOGTAG, "Unable to get camera parameters");
      return false;
    }

    // Supported modes are only logged. A null list throws inside the try and just logs an error.
    try {
      String focusModes = "";
      List<String> FModes = parameters.getSupportedFocusModes();
      Iterator<String> iter = FModes.iterator();
      while (iter.hasNext()) {
        focusModes += iter.next() + ", ";
      }
      Log.d(LOGTAG, "Supported focus modes : " + focusModes);
    } catch (Exception e) {
      Log.e(LOGTAG, "Unable to get supported focus modes");
    }

    try {
      String flashModes = "";
      List<String> FModes = parameters.getSupportedFlashModes();
      Iterator<String> iter = FModes.iterator();
      while (iter.hasNext()) {
        flashModes += iter.next() + ", ";
      }
      Log.d(LOGTAG, "Supported flash modes : " + flashModes);
    } catch (Exception e) {
      Log.e(LOGTAG, "Unable to get supported flash modes");
    }

    parameters.setPreviewSize(previewWidth, previewHeight);

    parameters.setPreviewFrameRate(previewFramerate);

    if (doRotate) {
      // setDisplayOrientation acts on the camera at once. Only if it cannot be found or invoked
      // does setRotation(90) go into the parameters instead.
      if (!setDisplayOrientation())
        parameters.setRotation(90);
    }

    // With CAMERAFEATURES_NONE, or any other value, the focus mode is left as the camera reports
    // it.
    if (doAutofocus == CAMERAFEATURES_ON) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    } else if (doAutofocus == CAMERAFEATURES_OFF) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
    }

    if (doFlash != CAMERAFEATURES_NONE) {
      // This will be initialised to off, but can be changed later
      // via setFlashTorchMode
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    try {
      // If the camera rejects the parameters, the method returns before any buffer is allocated or
      // registered.
      camera.setParameters(parameters);
    } catch (Exception e) {
      return false;
    }

    // Read back the parameters
    parameters = camera.getParameters();

    // Compute the buffer size from the Camera Preview format
    PixelFormat pixelFormat = new PixelFormat();
    // The size is pixels times bits per pixel divided by 8. For example, 640x480 in NV21 at 12
    // bits per pixel gives 307200 * 12 / 8 = 460800 bytes. It uses the requested width and height,
    // not the values read back from the camera.
    PixelFormat.getPixelFormatInfo(previewFormat, pixelFormat);
    int bitsPerPixel = pixelFormat.bitsPerPixel;
    int pixelCount = previewWidth * previewHeight;
    int bufferSize = (pixelCount * bitsPerPixel) / 8;

    // Every call replaces all buffers, empties the index queue and clears the ready and locked
    // indices, which belonged to the old buffers.
    previewBuffer = new byte[NUM_BUFFERS][];
    previewBufferState = new int[NUM_BUFFERS];

    for (int i = 0; i < NUM_BUFFERS; i++) {
      previewBuffer[i] = new byte[bufferSize];
      previewBufferState[i] = BUFFERSTATE_FREE;
    }

    previewBufferIndexQueue.removeAllElements();
    bufferReadyIndexPrev = _BUFFERINDEX_INVALID_;
    bufferReadyIndex = _BUFFERINDEX_INVALID_;
    bufferLockedIndex = _BUFFERINDEX_INVALID_;

    // addCallbackBuffer is looked up via reflection
    initCameraCallback();

    // Only two buffers go to the camera at first. The other two stay FREE, so one READY and one
    // LOCKED buffer can exist while two are still queued.
    _addCallbackBuffer(previewBuffer[0]);
    _addCallbackBuffer(previewBuffer[1]);

    // The index queue must follow the order in which buffers are handed to the camera.
    // onPreviewFrame takes the queue head as the filled buffer instead of looking at the array it
    // receives.
    previewBufferIndexQueue.add(0);
    previewBufferIndexQueue.add(1);

    previewBufferState[0] = BUFFERSTATE_IN_QUEUE;
    previewBufferState[1] = BUFFERSTATE_IN_QUEUE;

    // Initialize CallbackWithBuffer
    _setPreviewCallbackWithBuffer(this);

    System.gc();

    Log.d(LOGTAG, "CameraPreview: Initializing camera capturing finished");

    return true;
  }

  // Switch to landscape mode (otherwise displayed in portrait mode due to
  // Android rotation weirdness)
  private boolean setDisplayOrientation() {
    // When no rotation is requested, this reports success without touching the camera.
    if (!doRotate) {
      return true;
    }

    boolean result = false;

    Method _setDisplayOrientationFunc = null;
    try {
      // Looked up by reflection, so a Camera class without setDisplayOrientation(int) leads to
      // false and the setRotation fallback.
      Class<?> camClass = Class.forName("android.hardware.Camera");

      Class<?>[] partypes = new Class[1];
      partypes[0] = int.class;
      _setDisplayOrientationFunc = camClass.getMethod(
          "setDisplayOrientation", partypes);
      result = true;
    } catch (Exception e) {
      result = false;
    }

    if (result) {
      try {
        Object[] _setDisplayOrientationArgs;
        _setDisplayOrientationArgs = new Object[1];
        _setDisplayOrientationArgs[0] = 90;
        _setDisplayOrientationFunc.invoke(camera,
            _setDisplayOrientationArgs);
      } catch (Exception e) {
        result = false;
      }
    }

    return result;
  }

  // This will initialise the _addCallbackBufferFunc and _addCallbackBufferArgs
  // methods for use by _addCallbackBuffer
  private void initCameraCallback() {
    // If the lookup fails, both fields keep their previous values, which are null on first use.
    try {
      Class<?> camClass = Class.forName("android.hardware.Camera");

      Class<?>[] partypes = new Class[1];
      partypes[0] = byte[].class;
      _addCallbackBufferFunc = camClass.getMethod("addCallbackBuffer",
          partypes);

      _addCallbackBufferArgs = new Object[1];
    } catch (Exception e) {
    }
  }

  // _addCallbackBuffer to the Camera
  private void _addCallbackBuffer(byte[] nBuffer) {
    _addCallbackBufferArgs[0] = nBuffer;
    try {
      // Failures of the reflective call are swallowed. The caller still records the buffer index
      // as queued.
      _addCallbackBufferFunc.invoke(camera, _addCallbackBufferArgs);
    } catch (Exception e) {
    }
  }

  // Sets the preview callback with buffer on the Camera via reflection
  private void _setPreviewCallbackWithBuffer(Camera.PreviewCallback nPreviewCB) {
    try {
      Class<?> camClass = Class.forName("android.hardware.Camera");

      Method spcwb = null;
      // Matches by name only and takes the first hit. If no such method exists, no callback is
      // registered and nothing is reported.
      Method[] m = camClass.getMethods();
      for (int i = 0; i < m.length; i++) {
        if (0 == m[i].getName().compareTo("setPreviewCallbackWithBuffer")) {
          spcwb = m[i];
          break;
        }
      }

      if (spcwb != null) {
        Object[] arglist = new Object[1];
        arglist[0] = nPreviewCB;
        spcwb.invoke(camera, arglist);
      }
    } catch (Exception e) {
    }
  }

  // Hook for inspecting the buffer states; does nothing
  private void debugBufferStatus(String codeLocation) {
  }

  // This will get the Index of the first Buffer entry which has a specific
  // state
  private int getFirstBufferIndexWithState(int nBufferState) {
    // The lowest index with the state wins. Returns -1 when no buffer has it.
    int lBufferIndex = _BUFFERINDEX_INVALID_;
    for (int i = 0; i < NUM_BUFFERS; i++) {
      if (previewBufferState[i] == nBufferState) {
        lBufferIndex = i;
        break;
      }
    }
    return lBufferIndex;
  }

  /*
   * The main function called whenever a new frame from the Android camera
   * device is available. It flips the back and the front buffer such that the
   * caller will always see the frame buffer. It then proceeds to notifying.
   */
  @Override
  public synchronized void onPreviewFrame(byte[] nCapturedBuffer,
      Camera nCam) {
    // Synchronized with getImageBuffer, so buffer states and indices change under one lock.
    bufferReadyIndexPrev = bufferReadyIndex;
    try {
      // An empty queue makes firstElement throw. The index then becomes invalid and the frame is
      // dropped without notifying native code.
      bufferReadyIndex = previewBufferIndexQueue.firstElement().intValue();
      previewBufferIndexQueue.removeElementAt(0);
    } catch (Exception e) {
      bufferReadyIndex = _BUFFERINDEX_INVALID_;
    }

    if (bufferReadyIndex != _BUFFERINDEX_INVALID_) {
      try {
        // A READY frame that getImageBuffer never took is freed here and replaced by the new one,
        // so only the newest frame is kept.
        if (bufferReadyIndexPrev != _BUFFERINDEX_INVALID_) {
          previewBufferState[bufferReadyIndexPrev] = BUFFERSTATE_FREE;
        }

        previewBufferState[bufferReadyIndex] = BUFFERSTATE_READY;

        int bufferIndex;
        bufferIndex = getFirstBufferIndexWithState(BUFFERSTATE_FREE);

        // Keeps the camera supplied. A FREE buffer goes to the tail of both the camera's queue and
        // the index queue.
        if (bufferIndex >= 0) {
          // send the unused buffer to the camera
          previewBufferState[bufferIndex] = BUFFERSTATE_IN_QUEUE;
          _addCallbackBuffer(previewBuffer[bufferIndex]);
          previewBufferIndexQueue.add(bufferIndex);
        } else {
          // With no FREE buffer, an IN_QUEUE buffer is handed to the camera again without adding
          // its index, so the index queue keeps one entry per queued buffer.
          bufferIndex = getFirstBufferIndexWithState(BUFFERSTATE_IN_QUEUE);

          if (bufferIndex >= 0) {
            _addCallbackBuffer(previewBuffer[bufferIndex]);

            debugBufferStatus("noFreeBuffers");
          }
        }

        // Native code is notified only once the new buffer is marked READY. Any exception in this
        // block is swallowed.
        newFrameAvailable();
      } catch (Exception e) {

      }
    }
  }

  // This will return the full image data
  public synchronized byte[] getImageBuffer() {
    // Returns null when no frame has arrived since the last call.
    if (bufferReadyIndex == _BUFFERINDEX_INVALID_) {
      return null;
    }

    // The array returned by the previous call is freed here and may be refilled by the camera.
    // Callers must be done with it before calling again.
    if (bufferLockedIndex != _BUFFERINDEX_INVALID_) {
      previewBufferState[bufferLockedIndex] = BUFFERSTATE_FREE;
    }

    previewBufferState[bufferReadyIndex] = BUFFERSTATE_LOCKED;
    bufferLockedIndex = bufferReadyIndex;
    bufferReadyIndex = _BUFFERINDEX_INVALID_;

    return previewBuffer[bufferLockedIndex];
  }

  // Sets torch mode for the camera flash
  public boolean setFlashTorchMode(boolean on) {
    if (camera == null) {
      return false;
    }

    // Returns false if the flash feature is not on or torch mode is not
    // supported.
    switch (doFlash) {
    case CAMERAFEATURES_NONE:
      return false;

    // Only CAMERAFEATURES_ON reaches the camera. CAMERAFEATURES_OFF falls out of the switch and
    // returns false.
    case CAMERAFEATURES_ON: {
      Camera.Parameters cParms = camera.getParameters();

      if ((cParms.getSupportedFlashModes() == null)
          || !cParms.getSupportedFlashModes().contains(
              Camera.Parameters.FLASH_MODE_TORCH)) {
        return false;
      }
      String currentMode = cParms.getFlashMode();

      if (on && !currentMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
        cParms.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
      } else if (!on && !currentMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
        cParms.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      }

      // The parameters are written back even when the current mode already matches.
      camera.setParameters(cParms);

      return true;
    }
    }

    return false;
  } // setFlashTorchMode()

  // Implementation of the interface to start autofocus
  public boolean startAutoFocus() {
    if (camera == null) {
      return false;
    }

    // isFocusing blocks overlapping requests until the autofocus callback clears it.
    if (isFocusing || doAutofocus == CAMERAFEATURES_NONE
        || doAutofocus == CAMERAFEATURES_OFF) {
      return false;
    }

    Camera.Parameters parms = camera.getParameters();
    // A single sweep is triggered only in FOCUS_MODE_AUTO. Any other current mode returns false.
    if (parms.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) == false) {
      return false;
    }

    isFocusing = true;

    // Trigger a single autofocus when using Focus Mode AUTO.
    camera.autoFocus(new Camera.AutoFocusCallback() {
      @Override
      public void onAutoFocus(boolean success, Camera camera) {
        Log.d(LOGTAG, "Auto Focus complete!!! We were "
            + (success ? "" : "not ") + "successfull.");
        isFocusing = false;
      }
    });

    return true;
  }

  // Implementation of the interface to stop autofocus
  public boolean stopAutoFocus() {
    if (doAutofocus == CAMERAFEATURES_NONE || camera == null) {
      return false;
    }

    // isFocusing is cleared only by the autofocus callback, not here.
    camera.cancelAutoFocus();

    return true;
  }

  // Implementation of the interface to set different camera focus mode
  public boolean setFocusMode(int focusMode) {
    // Returns true before camera or doAutofocus is checked, even when camera is null.
    if (focusMode == currentFocusMode) {
      // Same focus mode was requested
      return true;
    }

    if (doAutofocus == CAMERAFEATURES_NONE || camera == null) {
      return false;
    }

    Camera.Parameters parms = camera.getParameters();

    // Check if the required mode is available
    List<String> supportedFocusModes = parms.getSupportedFocusModes();

    switch (focusMode) {
    case FOCUS_MODE_AUTO:
      // AUTO is refused only when autofocus is OFF and unsupported. With CAMERAFEATURES_ON it is
      // set without checking the supported list.
      if ((doAutofocus == CAMERAFEATURES_OFF)
          && !supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
        return false;
      parms.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      break;
    case FOCUS_MODE_FIXED:
      if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED))
        return false;
      parms.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
      break;
    case FOCUS_MODE_INFINITY:
      if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
        return false;
      parms.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
      break;
    case FOCUS_MODE_MACRO:
      if (!supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
        return false;
      parms.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
      break;
    default:
      return false;
    }

    // currentFocusMode changes only after setParameters returns normally.
    camera.setParameters(parms);
    currentFocusMode = focusMode;
    return true;
  }

  private native void newFrameAvailable();
}
