/*
 * Turns an Apache response into the plain fields the native caller reads: the status code and,
 * when an entity exists, its whole body as bytes.
 */
package com.qualcomm.QCAR;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/** The response to one HTTP POST, read by the native caller */
public class QcarHttpResponse {
  public int statusCode = 0;

  // The response body, null when the response has none
  public byte[] content = null;

  // Fills status code and body from the Apache response
  static QcarHttpResponse createQcarResponse(HttpResponse httpResponse)
      throws IOException {
    QcarHttpResponse qcarResponse = new QcarHttpResponse();
    qcarResponse.statusCode = httpResponse.getStatusLine().getStatusCode();

    HttpEntity entity = httpResponse.getEntity();
    // A reply with no entity, such as a 204, leaves content null; reading the body can throw
    // IOException, which reaches the caller.
    if (entity != null)
      qcarResponse.content = EntityUtils.toByteArray(entity);

    return qcarResponse;
  }
}
