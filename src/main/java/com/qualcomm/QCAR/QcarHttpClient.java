package com.qualcomm.QCAR;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class QcarHttpClient {
  // Constants for debugging
  private static final String LOGTAG = "QCAR";

  // Constructor
  public QcarHttpClient() {
  }

  /**
   * Holds only the most recent request, so cancel() affects only that one.
   */
  private Future<HttpResponse> postTask = null;

  public QcarHttpResponse
      execute(QcarHttpPost qcarPost, QcarHttpParams qcarParams) {
    QcarHttpResponse qcarResponse = null;

    // Execute HTTP Post with timeout qcarParams.requestTimeout_ms

    if (qcarPost == null)
      return null;

    try {
      // Setup connection
      ExecutorService executor = Executors.newSingleThreadExecutor();
      // Each call runs the POST on a new single-thread executor, so it can be abandoned when the
      // wait below times out. It is shut down at once, so its thread ends with the task.
      postTask = executor.submit(new HttpResponseCallable(qcarPost,
          qcarParams));
      executor.shutdown();
      // The wait covers the delayed start too, because call() sleeps first. For example, a 1000 ms
      // delay and a 5000 ms timeout allow 6000 ms.
      HttpResponse httpResponse = postTask.get(qcarParams.delayedStart_ms
          + qcarParams.requestTimeout_ms, TimeUnit.MILLISECONDS);

      qcarResponse = QcarHttpResponse.createQcarResponse(httpResponse);
    } catch (Exception ex) {
      // On timeout, interruption or any failure, the task is cancelled with interruption and null
      // is returned.
      if (postTask != null) {
        postTask.cancel(true);
      }
      qcarResponse = null; // cancelled or timed out
    }

    return qcarResponse;
  }

  public boolean cancel() {
    // returns true, if postTask was cancelled
    if (postTask != null) {
      return postTask.cancel(true);
    } else {
      return false;
    }
  }

  private class HttpResponseCallable implements Callable<HttpResponse> {

    private QcarHttpPost qcarPost;

    private QcarHttpParams qcarParams;

    // Constructor (pass all needed parameters to post http
    public HttpResponseCallable(QcarHttpPost qcarPost, QcarHttpParams qcarParams) {
      this.qcarPost = qcarPost;
      this.qcarParams = qcarParams;
    }

    /** Create HTTPResponse by POST in thread */
    @Override
    public HttpResponse call() throws Exception {
      // Wait before HTTP POST
      if (qcarParams.delayedStart_ms != 0)
        Thread.sleep(qcarParams.delayedStart_ms);

      // Setup HTTP client with timeouts
      HttpParams httpParams = QcarHttpParams.createHttpParams(qcarParams);
      // A new client per request, built with the timeouts taken from qcarParams.
      HttpClient httpClient = new DefaultHttpClient(httpParams);

      // Setup HTTP POST
      HttpPost httpPost = QcarHttpPost.createHttpPost(qcarPost);

      // Send the HTTP Post and get the response from the server. The body is read here, so the
      // client's connections can be shut down before the response is handed back.
      try {
        HttpResponse httpResponse = httpClient.execute(httpPost);
        if (httpResponse.getEntity() != null)
          httpResponse.setEntity(new BufferedHttpEntity(httpResponse.getEntity()));
        return httpResponse;
      } finally {
        httpClient.getConnectionManager().shutdown();
      }

    }
  } // end class HttpResponseCallable

}
