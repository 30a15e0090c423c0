/*
 * Checks under Robolectric that TrackerHelper.reportTracks sends nothing for a null or empty URL
 * list, and one GET per URL in list order otherwise. A local MockWebServer, whose dispatcher
 * answers every request with a default empty 200 response, records what arrives.
 */
package com.tornerel.ads.core.internal.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackerHelperTest {

  @Test
  public void reportTracksSendsOneGetPerUrlInOrderAndNothingForAnEmptyList() throws Exception {
    MockWebServer server = new MockWebServer();
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse();
      }
    });
    Context context = RuntimeEnvironment.getApplication();
    // The null and empty calls come first, so any request they sent would reach the server before
    // the real ones and break the path checks below.
    TrackerHelper.reportTracks(context, null);
    TrackerHelper.reportTracks(context, Collections.<String>emptyList());
    TrackerHelper.reportTracks(context,
        Arrays.asList(server.url("/imp?n=1").toString(), server.url("/imp?n=2").toString()));
    for (String path : Arrays.asList("/imp?n=1", "/imp?n=2")) {
      // takeRequest gives null after five seconds with no request, so a missing call fails here
      // instead of hanging.
      RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
      assertEquals("GET " + path, request.getMethod() + " " + request.getPath());
    }
    // A short wait with nothing arriving proves no third request, such as a duplicate, was sent.
    assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    server.shutdown();
  }
}
