/*
 * Calls ApiHttpClient directly against the test server on two paths. A gzipped offers stream is
 * parsed item by item into OfferData, and a JSON call that fails surfaces the server's HTTP
 * status, error code and message on BraberaServerErrorException.
 */
package com.brabera.beepngo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brabera.beepngo.StandInBackend;
import com.brabera.beepngo.protocol.BraberaErrorCode;
import com.brabera.beepngo.protocol.BraberaServerErrorException;
import com.brabera.beepngo.protocol.OfferData;
import com.brabera.beepngo.protocol.UserData;
import com.brabera.beepngo.protocol.responsehandler.BaseGsonStreamingResponseHandler;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The raw HTTP path (offers stream and JSON calls) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiHttpClientTest {

    @Test
    public void streamsGzippedOffersIntoOfferData() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server's base URL comes from StandInBackend, so no real host is contacted.
        HttpGet get = new HttpGet(StandInBackend.server().baseUrl() + "/v2/offers/all");
        // Requesting gzip makes the streaming path decompress the body before Gson reads it.
        get.addHeader("Accept-Encoding", "gzip");
        final List<OfferData> offers = new ArrayList<>();

        // The handler is called once per parsed item, so the list keeps the stream's order.
        ApiHttpClient.getInstance(context).executeStreaming(get, new BaseGsonStreamingResponseHandler<OfferData>(context) {
            @Override
            protected Class<OfferData> getGsonItemClass() {
                return OfferData.class;
            }

            @Override
            public void processResponse(Context c, OfferData item) {
                offers.add(item);
            }
        });

        // The server's offers catalogue holds three offers; the first carries id o1, reward 1.0
        // and retailer r1.
        assertEquals(3, offers.size());
        assertEquals("o1", offers.get(0).getId());
        assertEquals(1.0, offers.get(0).getReward().getValue(), 0);
        assertEquals("r1", offers.get(0).getRetailers()[0].getId());
    }

    @Test
    public void errorStatusCarriesTheServersCodeAndMessage() throws Exception {
        HttpPost post = new HttpPost(StandInBackend.server().baseUrl() + "/v2/users/authenticate");
        // An address with no account, so authentication must fail.
        post.setEntity(new StringEntity("{\"email\":\"nobody@example.invalid\",\"password\":\"x\"}"));
        try {
            ApiHttpClient.getInstance(RuntimeEnvironment.getApplication()).executeAs(post, UserData.class);
            // Reaching this means no exception was thrown, so the test fails.
            fail();
        } catch (BraberaServerErrorException e) {
            assertEquals(400, e.httpResponseCode);
            // The numeric code on the exception is mapped back with fromCode before comparing.
            assertEquals(BraberaErrorCode.USER_AUTH_FAILURE_NOACCOUNT, BraberaErrorCode.fromCode(e.errorCode));
            assertTrue(e.errorMessage.startsWith("No user found"));
        }
    }
}
