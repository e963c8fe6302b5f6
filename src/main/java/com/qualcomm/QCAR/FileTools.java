package com.qualcomm.QCAR;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** This class implements some file tools needed by QCAR SDK */
public class FileTools {

  private static final String LOGTAG = "QCAR";

  private Activity mAndroidActivity = null;

  // Constructor
  public FileTools(Activity androidActivity) {
    mAndroidActivity = androidActivity;
  }

  /**
   * Checks whether the time stamp stored in the given file has not yet
   * passed
   */
  public boolean checkTimeStamp(String fileWithTimeStamp) {
    // stored long value has to fits into an array of byte
    byte[] tBuffer = new byte[8];

    boolean ok = false;
    try {
      FileInputStream tfIn = mAndroidActivity
          .openFileInput(fileWithTimeStamp);

      int tNumSum = 0;
      int tNewRead = 0;
      // Reads until 8 bytes have arrived or the stream ends. Bytes past the end of a short file
      // stay zero.
      while ((tNumSum < tBuffer.length) && (tNewRead >= 0)) {
        tNewRead = tfIn.read(tBuffer, tNumSum, tBuffer.length - tNumSum);
        tNumSum += tNewRead;
      }

      tfIn.close();

      long tNewLongData = 0;
      // Big-endian: the first byte ends up most significant, matching writeTimeStamp. For example,
      // bytes 00 00 00 00 00 00 03 E8 give 1000.
      for (int i = 0; i < tBuffer.length; i++) {
        tNewLongData = tNewLongData << 8;
        tNewLongData = tNewLongData ^ (tBuffer[i] & 0x000000FF);
      }

      // check time stamp
      long tSystemValue = System.currentTimeMillis();
      // Valid while the current time has not passed the stored value. A missing or unreadable file
      // gives false.
      if (tSystemValue <= tNewLongData) {
        ok = true;
      }

    } catch (Exception e) {
      ok = false;
    }

    return ok;
  }

  // Function to write timeStamp info to android file
  public boolean writeTimeStamp(String fileWithTimeStamp,
      int days) {

    long tSystemValue = System.currentTimeMillis(); // get current system time

    // calculate the time stamp, the given number of days from now
    long tMSecPerDay = 24 * 60 * 60 * 1000;
    // tMSecPerDay is the long 86400000, so the product is computed in long. For example, 30 days
    // give 2592000000 ms, which would overflow an int. Negative days give a stamp already in the
    // past.
    long tTimeStampMSec = days * tMSecPerDay;
    long tNewLongData = tSystemValue + tTimeStampMSec;

    // convert long value into byte array

    byte[] tBuffer = new byte[8];

    // The least significant byte goes last. For example, 1000 is written as 00 00 00 00 00 00 03
    // E8.
    for (int i = 0; i < tBuffer.length; i++) {
      tBuffer[tBuffer.length - 1 - i] = (byte) (tNewLongData >>> (i * 8));
    }

    boolean ok = false;
    try {
      // write byte array to file
      FileOutputStream tfOut = mAndroidActivity.openFileOutput(
          fileWithTimeStamp, Context.MODE_PRIVATE);

      tfOut.write(tBuffer);
      tfOut.close();

      ok = true;
    } catch (Exception e) {
      ok = false;
    }

    return ok;
  }

  public boolean writeFile(byte[] dataToStore, String fileName)
      throws Exception {
    // Null or empty data returns false without creating or touching the file.
    if (null == dataToStore)
      return false;

    if (0 == dataToStore.length)
      return false;

    // write byte array to file
    FileOutputStream persistentFileOut = mAndroidActivity.openFileOutput(
        fileName, Context.MODE_PRIVATE);
    try {
      persistentFileOut.write(dataToStore);
    } finally {
      persistentFileOut.close();
    }

    return true;
  }

  public int getFileSize(String fileName) throws Exception {

    File dirToOpen = mAndroidActivity.getFilesDir();

    File fileToOpen = new File(dirToOpen, fileName);

    int fileSize = 0;

    // Zero means missing, unreadable, empty or larger than Integer.MAX_VALUE, so callers cannot
    // tell these cases apart.
    if (!fileToOpen.exists())
      return 0;
    else if (!fileToOpen.canRead())
      return 0;
    else if (fileToOpen.length() > Integer.MAX_VALUE)
      return 0;
    else if (fileToOpen.length() <= 0)
      return 0;
    else {
      fileSize = (int) fileToOpen.length();
      return fileSize;
    }
  }

  public boolean readFile(byte[] data, String fileName) throws Exception {
    // read from to data
    FileInputStream persistentFileIn = mAndroidActivity
        .openFileInput(fileName);

    // A single read call. The caller sizes data, e.g. from getFileSize, and true comes back
    // whenever no exception is thrown.
    persistentFileIn.read(data);

    persistentFileIn.close();

    return true;
  }

  public boolean deleteFile(String fileName) throws Exception {
    return mAndroidActivity.deleteFile(fileName);
  }

  public int checkConnectivity() {
    // Bit 0 is set when mobile data is connected and bit 1 when Wi-Fi is, so both give 3.
    int connectivityFlag = 0;

    boolean isConnected_3G = false;
    boolean isConnected_WIFI = false;

    // On an exception, the bits set so far are returned.
    try {
      ConnectivityManager connectMan = (ConnectivityManager) mAndroidActivity
          .getSystemService(Context.CONNECTIVITY_SERVICE);

      if (connectMan != null) {
        // 3G:
        NetworkInfo networkInfo_3G = connectMan
            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (networkInfo_3G != null) {
          isConnected_3G = networkInfo_3G.isConnected();

          if (isConnected_3G == true)
            connectivityFlag |= 0x00000001;
        }

        // WIFI:
        NetworkInfo networkInfo_WIFI = connectMan
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (networkInfo_WIFI != null) {
          isConnected_WIFI = networkInfo_WIFI.isConnected();

          if (isConnected_WIFI == true)
            connectivityFlag |= 0x00000002;
        }
      }
    } catch (Exception e) {
    }

    return connectivityFlag;
  }

}
