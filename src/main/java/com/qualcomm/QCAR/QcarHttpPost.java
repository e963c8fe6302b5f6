/*
 * Holds the URL and body of one POST and builds the matching Apache HttpPost, whose entity wraps
 * the content array as given.
 */
package com.qualcomm.QCAR;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/** One HTTP POST request, filled by the native caller */
public class QcarHttpPost {
  public String url = null;

  // The request body
  public byte[] content = null;

  // Apache POST to url carrying content as its entity
  static HttpPost createHttpPost(QcarHttpPost qcarPost) {
    HttpPost httpPost = new HttpPost(qcarPost.url);
    httpPost.setEntity(new ByteArrayEntity(qcarPost.content));
    return httpPost;
  }
}
