/*
 * Checks FileTools on a Robolectric activity: time stamps that expire after a number of days,
 * files written, sized, read and deleted by name, and connectivity reported as bits. getFileSize
 * gives the read buffer its length and reports 0 for a file that is absent.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FileToolsTest {
  private Activity activity;
  private FileTools fileTools;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    fileTools = new FileTools(activity);
  }

  @Test
  public void timeStampHoldsUntilItsDaysHavePassed() {
    assertTrue(fileTools.writeTimeStamp("stamp", 30));
    assertTrue(fileTools.checkTimeStamp("stamp"));
    // A negative day count writes a stamp that has already run out, so the check fails.
    assertTrue(fileTools.writeTimeStamp("stamp", -1));
    assertFalse(fileTools.checkTimeStamp("stamp"));
    assertFalse(fileTools.checkTimeStamp("missing"));
  }

  @Test
  public void filesAreWrittenSizedReadAndDeleted() throws Exception {
    byte[] data = "persistent".getBytes(StandardCharsets.UTF_8);
    assertTrue(fileTools.writeFile(data, "data"));
    assertEquals(data.length, fileTools.getFileSize("data"));
    byte[] read = new byte[fileTools.getFileSize("data")];
    assertTrue(fileTools.readFile(read, "data"));
    assertArrayEquals(data, read);

    // Null and empty data are refused, and nothing is written, as the size of 0 shows.
    assertFalse(fileTools.writeFile(null, "other"));
    assertFalse(fileTools.writeFile(new byte[0], "other"));
    assertEquals(0, fileTools.getFileSize("other"));

    assertTrue(fileTools.deleteFile("data"));
    assertEquals(0, fileTools.getFileSize("data"));
  }

  @Test
  public void connectivitySetsMobileAndWifiBits() {
    // Robolectric's default network state yields 1, the mobile bit.
    assertEquals(1, fileTools.checkConnectivity());

    ConnectivityManager connectivity = (ConnectivityManager) activity
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    Shadows.shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    // A connected Wi-Fi network adds 2, giving 1 | 2 = 3.
    assertEquals(3, fileTools.checkConnectivity());
  }
}
