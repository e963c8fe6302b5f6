/*
 * Walks through what the native caller does, in its order, against Robolectric's shadows and a
 * local server, and prints each return value. It covers camera setup, two frames, torch and focus,
 * and shutdown, then the file, connectivity and POST calls. setParameters runs before start, and
 * each getImageBuffer follows exactly one delivered frame, so each read finds a frame.
 */
package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.view.SurfaceView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Does the native caller's part once and prints each result: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
  @Test
  public void run() throws Exception {
    // Sends log output, including the code's own Log calls, to the console next to the printed
    // results.
    ShadowLog.stream = System.out;
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // In portrait, setParameters rotates the display by 90, since it is not told to refuse
    // rotation.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // Camera
    CameraPreview preview = new CameraPreview(activity);
    System.out.println("init: " + preview.init());
    System.out.println("supported sizes: " + Arrays.toString(preview.getSupportedPreviewSizes()));
    preview.setSurfaceHolder(new SurfaceView(activity).getHolder());
    preview.setPreviewDisplay();
    // The zeros in the sixth and seventh places equal FEATURE_ON in the tests, so flash stays
    // allowed.
    preview.setParameters(320, 240, 30, -17, false, 0, 0, 0, 0);
    System.out.println("start: " + preview.start());
    Camera camera = ReflectionHelpers.getField(preview, "camera");
    ShadowCamera shadowCamera = Shadow.extract(camera);
    // Buffers 0 and 1 are the two that setParameters added; at 320 by 240 each frame prints 320 *
    // 240 * 12 / 8 = 115200 bytes, starting with its fill value.
    for (int frame = 0; frame < 2; frame++) {
      // The camera fills the next buffer it was handed and calls back with it
      byte[] buffer = shadowCamera.getAddedCallbackBuffers().get(frame);
      Arrays.fill(buffer, (byte) (frame + 1));
      shadowCamera.invokePreviewCallback(buffer);
      byte[] image = preview.getImageBuffer();
      System.out.println("frame " + frame + ": " + image.length + " bytes, starting "
          + Arrays.toString(Arrays.copyOf(image, 4)));
    }
    // Robolectric lists no torch mode by default, so it is added here before torch is requested.
    ShadowCamera.ShadowParameters shadowParameters = Shadow.extract(camera.getParameters());
    shadowParameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
        Camera.Parameters.FLASH_MODE_TORCH);
    System.out.println("torch on: " + preview.setFlashTorchMode(true));
    System.out.println("startAutoFocus: " + preview.startAutoFocus());
    System.out.println("setFocusMode(auto): " + preview.setFocusMode(0));
    System.out.println("stop: " + preview.stop());
    System.out.println("deinit: " + preview.deinit());

    // Files
    FileTools fileTools = new FileTools(activity);
    System.out.println("writeTimeStamp(30 days): " + fileTools.writeTimeStamp("stamp", 30));
    System.out.println("checkTimeStamp: " + fileTools.checkTimeStamp("stamp"));
    System.out.println("writeFile: "
        + fileTools.writeFile("hello file".getBytes(StandardCharsets.UTF_8), "data"));
    // The buffer is sized from getFileSize, since readFile fills the array it is given.
    byte[] data = new byte[fileTools.getFileSize("data")];
    System.out.println("getFileSize: " + data.length);
    fileTools.readFile(data, "data");
    System.out.println("readFile: " + new String(data, StandardCharsets.UTF_8));
    System.out.println("deleteFile: " + fileTools.deleteFile("data"));
    // With Robolectric's default network state this prints 1.
    System.out.println("checkConnectivity: " + fileTools.checkConnectivity());

    // HTTP: a local server stands in for the remote service and echoes each POST
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      // Giving the length before writing makes the reply carry exactly the echoed body; closing
      // the stream ends the exchange.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    QcarHttpPost post = new QcarHttpPost();
    post.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    post.content = "hello server".getBytes(StandardCharsets.UTF_8);
    QcarHttpParams params = new QcarHttpParams();
    params.requestTimeout_ms = 5000;
    // The echoed body is not empty, so content is set and the String conversion below has data.
    QcarHttpResponse response = new QcarHttpClient().execute(post, params);
    System.out.println("POST: status " + response.statusCode + ", body "
        + new String(response.content, StandardCharsets.UTF_8));
    server.stop(0);
  }
}
