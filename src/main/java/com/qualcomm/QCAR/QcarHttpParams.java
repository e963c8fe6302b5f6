/*
 * Holds the timing the native caller sets for one POST and turns it into Apache HTTP parameters;
 * createHttpParams reads only requestTimeout_ms and uses it as both the connect timeout and the
 * read timeout.
 */
package com.qualcomm.QCAR;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** Timing of one HTTP POST, filled by the native caller */
public class QcarHttpParams {
  // Wait before the request is sent
  public int delayedStart_ms = 0;

  // Connection and socket timeout of the request
  public int requestTimeout_ms = 0;

  // Apache HTTP params with both timeouts set to requestTimeout_ms
  static HttpParams createHttpParams(QcarHttpParams qcarParams) {
    HttpParams httpParams = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(httpParams,
        qcarParams.requestTimeout_ms);
    // Left at 0, both timeouts mean no limit in Apache HttpClient.
    HttpConnectionParams.setSoTimeout(httpParams, qcarParams.requestTimeout_ms);
    return httpParams;
  }
}
