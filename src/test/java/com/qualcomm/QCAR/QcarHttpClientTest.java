/*
 * Runs QcarHttpClient against a local HttpServer on a free port, without Robolectric. /slow counts
 * down requestArrived when the request reaches it and holds the request on the release latch, so
 * the timeout, cancel and thread checks act on a request still in flight.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QcarHttpClientTest {
  private HttpServer server;
  /**
   * Both latches count 1 and are new for each test; release is counted down either by the test or
   * in stopServer.
   */
  private final CountDownLatch requestArrived = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /echo answers each POST with its body; /slow answers once the test releases it
    server.createContext("/echo", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.createContext("/slow", exchange -> {
      requestArrived.countDown();
      try {
        // The wait is capped at 10 seconds, so a test that never releases still lets the handler
        // finish.
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
      }
      // -1 sends no response body, so the reply has no entity.
      exchange.sendResponseHeaders(204, -1);
      exchange.close();
    });
    // A thread pool lets exchanges run side by side while a /slow handler is blocked.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  @After
  public void stopServer() {
    // Releases any held /slow handler first, so stop does not leave it waiting.
    release.countDown();
    server.stop(0);
  }

  private QcarHttpPost post(String path, String content) {
    QcarHttpPost post = new QcarHttpPost();
    post.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    post.content = content.getBytes(StandardCharsets.UTF_8);
    return post;
  }

  private static QcarHttpParams params(int delayedStart, int timeout) {
    QcarHttpParams params = new QcarHttpParams();
    params.delayedStart_ms = delayedStart;
    params.requestTimeout_ms = timeout;
    return params;
  }

  @Test
  public void postReturnsStatusAndBody() {
    QcarHttpResponse response = new QcarHttpClient().execute(
        post("/echo", "hello"), params(50, 5000));
    assertEquals(200, response.statusCode);
    assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), response.content);
  }

  @Test
  public void timeoutOrNoPostGivesNull() {
    QcarHttpClient client = new QcarHttpClient();
    // release is only counted down in stopServer, so /slow outlasts the 300 ms timeout and execute
    // returns null.
    assertNull(client.execute(post("/slow", "late"), params(0, 300)));
    assertNull(client.execute(null, params(0, 300)));
  }

  @Test
  public void cancelEndsThePendingRequest() throws Exception {
    QcarHttpClient client = new QcarHttpClient();
    assertFalse(client.cancel());

    // Starts non-null, so a null after join shows that execute returned null rather than never
    // finishing.
    QcarHttpResponse[] result = { new QcarHttpResponse() };
    Thread caller = new Thread(() -> result[0] = client.execute(
        post("/slow", "wait"), params(0, 10000)));
    caller.start();
    // Cancelling only after the server has the request makes cancel act on a pending request.
    assertTrue(requestArrived.await(10, TimeUnit.SECONDS));
    assertTrue(client.cancel());
    caller.join(10000);
    assertNull(result[0]);
  }

  @Test
  public void requestThreadEndsWithTheRequest() throws Exception {
    QcarHttpResponse[] result = { null };
    Thread caller = new Thread(() -> result[0] = new QcarHttpClient().execute(
        post("/slow", "wait"), params(0, 10000)));
    caller.start();
    assertTrue(requestArrived.await(10, TimeUnit.SECONDS));
    // Picks the thread whose stack runs an HttpResponseCallable, the one carrying the request;
    // get() fails the test if no such thread exists.
    Thread worker = Thread.getAllStackTraces().entrySet().stream()
        .filter(entry -> Arrays.stream(entry.getValue())
            .anyMatch(frame -> frame.getClassName().endsWith("HttpResponseCallable")))
        .findFirst().get().getKey();
    release.countDown();
    caller.join(10000);
    // The caller gets the 204 once released; the worker must then end rather than stay alive.
    assertEquals(204, result[0].statusCode);
    worker.join(10000);
    assertFalse(worker.isAlive());
  }
}
