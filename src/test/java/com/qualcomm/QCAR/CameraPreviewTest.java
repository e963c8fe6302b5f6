/*
 * Runs CameraPreview against Robolectric's shadow camera. init opens a camera, setParameters
 * configures capture and hands over preview buffers, start and stop toggle previewing, and frames
 * return through getImageBuffer. Torch, focus and deinit follow what the camera allows. The
 * helpers read the private camera field by reflection and play the camera's part: they fill
 * buffers in the order they were added and invoke the preview callback.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {
  private static final int FOCUS_MODE_INFINITY = 2;
  private static final int FOCUS_MODE_MACRO = 3;
  /**
   * On and off values for the setParameters switches; FEATURE_OFF as the seventh argument disables
   * torch.
   */
  private static final int FEATURE_ON = 0;
  private static final int FEATURE_OFF = 1;

  private Activity activity;
  private CameraPreview preview;
  /**
   * Index of the next added callback buffer to fill, because the camera fills buffers in the order
   * they were handed over; each test gets a new instance, so it starts at 0.
   */
  private int framesDelivered;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    preview = new CameraPreview(activity);
  }

  private Camera camera() {
    return ReflectionHelpers.getField(preview, "camera");
  }

  private ShadowCamera shadowCamera() {
    return Shadow.extract(camera());
  }

  /**
   * Tests set supported modes through this shadow and expect the preview to see them on its next
   * getParameters call.
   */
  private ShadowCamera.ShadowParameters shadowParameters() {
    return Shadow.extract(camera().getParameters());
  }

  /**
   * Asks for 640 by 480 at 30 frames per second without refusing rotation; doFlash is the flash
   * switch.
   */
  private void initAndSetParameters(int doFlash) {
    assertTrue(preview.init());
    preview.setParameters(640, 480, 30, -17, false, FEATURE_ON, doFlash, 0, 0);
  }

  // As the camera does: fill the next handed-over buffer, then call back with it
  private void deliverFrame(byte value) {
    byte[] buffer = shadowCamera().getAddedCallbackBuffers().get(framesDelivered++);
    Arrays.fill(buffer, value);
    shadowCamera().invokePreviewCallback(buffer);
  }

  @Test
  public void initOpensCameraWithPermissionAndListsSizes() {
    assertTrue(preview.init());
    assertEquals("com.qualcomm.QCAR", activity.getPackageName());
    assertTrue(ShadowLog.getLogsForTag("QCAR").isEmpty());
    // Sizes come as width, height pairs, here 320x240 then 640x480; the same array comes back on
    // every call, so changing it changes later results.
    assertArrayEquals(new int[] { 320, 240, 640, 480 }, preview.getSupportedPreviewSizes());
    assertSame(preview.getSupportedPreviewSizes(), preview.getSupportedPreviewSizes());
  }

  @Test
  public void setParametersConfiguresCaptureAndBuffers() {
    initAndSetParameters(FEATURE_ON);
    Camera.Parameters parameters = camera().getParameters();
    assertEquals(640, parameters.getPreviewSize().width);
    assertEquals(480, parameters.getPreviewSize().height);
    assertEquals(30, parameters.getPreviewFrameRate());
    assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getFocusMode());
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
    List<byte[]> buffers = shadowCamera().getAddedCallbackBuffers();
    assertEquals(2, buffers.size());
    for (byte[] buffer : buffers)
      assertEquals(640 * 480 * 12 / 8, buffer.length);
    assertEquals(0, shadowCamera().getDisplayOrientation());
  }

  @Test
  public void portraitActivityRotatesUnlessTheCallerOptsOut() {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    initAndSetParameters(FEATURE_ON);
    assertTrue(preview.getDoRotate());
    assertEquals(90, shadowCamera().getDisplayOrientation());

    // The new preview opens its own camera, which camera() now reads; true as the fifth argument
    // turns rotation off even in portrait.
    preview = new CameraPreview(activity);
    assertTrue(preview.init());
    preview.setParameters(640, 480, 30, -17, true, FEATURE_ON, FEATURE_ON, 0, 0);
    assertFalse(preview.getDoRotate());
    assertEquals(0, shadowCamera().getDisplayOrientation());
  }

  @Test
  public void previewShowsOnSurfaceStartsAndStops() {
    initAndSetParameters(FEATURE_ON);
    SurfaceHolder holder = new SurfaceView(activity).getHolder();
    preview.setSurfaceHolder(holder);
    preview.setPreviewDisplay();
    assertSame(holder, shadowCamera().getPreviewDisplay());

    assertTrue(preview.start());
    assertTrue(shadowCamera().isPreviewing());
    assertTrue(preview.stop());
    assertFalse(shadowCamera().isPreviewing());
  }

  @Test
  public void framesAreHandedOverNewestFirstAndOnlyOnce() {
    initAndSetParameters(FEATURE_ON);
    assertTrue(preview.start());
    // No frame has arrived yet, so there is nothing to hand over.
    assertNull(preview.getImageBuffer());

    deliverFrame((byte) 1);
    byte[] frame = preview.getImageBuffer();
    assertEquals(640 * 480 * 12 / 8, frame.length);
    assertEquals(1, frame[0]);
    assertNull(preview.getImageBuffer());

    // Every frame hands a buffer back to the camera, so it never runs dry
    deliverFrame((byte) 2);
    deliverFrame((byte) 3);
    // 2 buffers from setParameters, plus one given back for each of the 3 frames, make 5.
    assertEquals(5, shadowCamera().getAddedCallbackBuffers().size());
    // Frames 2 and 3 came with no read between them; only the newest is returned, filled with 3
    // from its first byte to its last.
    frame = preview.getImageBuffer();
    assertEquals(3, frame[0]);
    assertEquals(3, frame[frame.length - 1]);

    deliverFrame((byte) 4);
    deliverFrame((byte) 5);
    assertEquals(5, preview.getImageBuffer()[0]);
  }

  @Test
  public void applyingParametersAgainForgetsFramesOfTheOldBuffers() {
    initAndSetParameters(FEATURE_ON);
    deliverFrame((byte) 1);
    deliverFrame((byte) 2);
    deliverFrame((byte) 3);
    assertEquals(3, preview.getImageBuffer()[0]);
    deliverFrame((byte) 4);

    // Frame 4 was never read; applying parameters again drops it, so nothing is handed over until
    // a new buffer is filled.
    preview.setParameters(640, 480, 30, -17, false, FEATURE_ON, FEATURE_ON, 0, 0);
    assertNull(preview.getImageBuffer());

    // The camera now fills the two new buffers, and no buffer it still holds is handed over again
    framesDelivered = shadowCamera().getAddedCallbackBuffers().size() - 2;
    deliverFrame((byte) 5);
    assertEquals(5, preview.getImageBuffer()[0]);
    deliverFrame((byte) 6);
    List<byte[]> added = shadowCamera().getAddedCallbackBuffers();
    // The buffers given back after frames 5 and 6 must be different objects, so no buffer is
    // queued twice.
    assertNotSame(added.get(added.size() - 2), added.get(added.size() - 1));
  }

  @Test
  public void torchTurnsOnAndOffOnlyWhereSupportedAndEnabled() {
    initAndSetParameters(FEATURE_ON);
    // Robolectric's default parameters list no torch mode, so torch is refused.
    assertFalse(preview.setFlashTorchMode(true));

    shadowParameters().setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
        Camera.Parameters.FLASH_MODE_TORCH);
    assertTrue(preview.setFlashTorchMode(true));
    assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
    assertTrue(preview.setFlashTorchMode(false));
    assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

    // With flash switched off by FEATURE_OFF, torch is refused even though the camera supports it.
    preview.setParameters(640, 480, 30, -17, false, FEATURE_ON, FEATURE_OFF, 0, 0);
    assertFalse(preview.setFlashTorchMode(true));
  }

  @Test
  public void autoFocusRunsOnceUntilItsCallback() {
    initAndSetParameters(FEATURE_ON);
    assertTrue(preview.startAutoFocus());
    assertTrue(shadowCamera().hasRequestedAutoFocus());
    // A focus run is pending, so a second start is refused until the callback fires.
    assertFalse(preview.startAutoFocus());
    shadowCamera().invokeAutoFocusCallback(true, camera());
    assertTrue(preview.startAutoFocus());

    assertTrue(preview.stopAutoFocus());
    assertFalse(shadowCamera().hasRequestedAutoFocus());
  }

  @Test
  public void focusModeIsSetOnlyWhenSupported() {
    initAndSetParameters(FEATURE_ON);
    shadowParameters().setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
        Camera.Parameters.FOCUS_MODE_MACRO);
    assertTrue(preview.setFocusMode(FOCUS_MODE_MACRO));
    assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera().getParameters().getFocusMode());
    // Infinity is not in the supported list, so the call fails and macro stays set.
    assertFalse(preview.setFocusMode(FOCUS_MODE_INFINITY));
    assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera().getParameters().getFocusMode());
  }

  @Test
  public void deinitReleasesTheCameraAndNothingRunsWithoutOne() {
    // Without init there is no camera, so each call fails or gives null.
    assertFalse(preview.start());
    assertNull(preview.getSupportedPreviewSizes());
    assertFalse(preview.deinit());

    assertTrue(preview.init());
    // Taken before deinit so that the release can be checked on that same camera object.
    ShadowCamera shadow = shadowCamera();
    assertTrue(preview.deinit());
    assertTrue(shadow.isReleased());
    // Nothing is left to release, so a second deinit returns false.
    assertFalse(preview.deinit());
  }
}
