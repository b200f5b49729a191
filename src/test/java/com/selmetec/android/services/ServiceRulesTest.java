/*
 * Pins the service rules: which HTTP statuses count as success, how HttpClient and SelmetecService
 * report a refused port or an unauthenticated call, how a server user record becomes stored
 * settings and when they count as complete, and the weight and height conversions. Responses are
 * built by hand with response(), while the test server's serverUrl and service() come from
 * AppTestBase.
 */
package com.selmetec.android.services;

import com.selmetec.android.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules under sign-up, log-in and routing. */
public class ServiceRulesTest extends AppTestBase {

    private static AsyncResponse response(int status, String data) {
        AsyncResponse r = new AsyncResponse();
        r.setStatus(status);
        r.setStringData(data);
        return r;
    }

    @Test
    public void isOkOnlyFor200And201() {
        assertFalse(AsyncResponse.isOk(null));
        assertTrue(AsyncResponse.isOk(response(200, null)));
        assertTrue(AsyncResponse.isOk(response(201, null)));
        // Only 200 and 201 pass; 204, though an HTTP success code, fails too.
        for (int s : new int[]{0, -1, 204, 401, 409, 500}) assertFalse(AsyncResponse.isOk(response(s, null)));
    }

    @Test
    public void httpClientRefusals() throws Exception {
        // Port 0 gets a free loopback port, and once the socket is closed that port refuses
        // connections, so get() returns null instead of a response.
        ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        int closed = s.getLocalPort();
        s.close();
        assertNull(new HttpClient().get("http://127.0.0.1:" + closed + "/update"));
        HttpClient.HttpResponse r = new HttpClient().get(serverUrl + "/user");
        assertEquals(401, r.getStatus());
        assertTrue(r.getBodyAsString().contains("not authenticated"));
        AsyncResponse a = service().getUserData();
        assertEquals(401, a.getStatus());
        assertTrue(a.getStatusMessage().contains("not authenticated"));
        // basePath is static; pointed at the closed port, checkUpdate gives null and getUserData
        // gives status 0.
        SelmetecService.basePath = "http://127.0.0.1:" + closed;
        assertNull(SelmetecService.checkUpdate());
        assertEquals(0, service().getUserData().getStatus());
    }

    @Test
    public void settingsFromServerAnswerAndTheirCompleteness() throws Exception {
        SelmetecService service = service();
        assertFalse(service.checkSettingsUtente());
        JSONObject user = new JSONObject("{user: 7, email: 'a@b.it', weight: null, sex: 'F', height: 160, peripherals: [{name: 'X'}]}");
        service.updateSettingsUtente(response(200, user.toString()));
        JSONObject s = service.getSettingsUtente();
        assertEquals(7, s.getLong("user"));
        assertEquals("160", s.getString("height"));
        assertTrue(s.isNull("weight") && s.isNull("birthYear"));
        // The peripherals array is kept as its JSON text under USER_PERIPHERALS.
        assertEquals("[{\"name\":\"X\"}]", service.getPrefs().getString("USER_PERIPHERALS", null));
        // Complete also needs weight and sex: weight 55.5 makes the record complete, and a null
        // sex undoes it.
        assertFalse(service.checkSettingsUtente());
        service.updateSettingsUtente(response(200, user.put("weight", 55.5).toString()));
        assertTrue(service.checkSettingsUtente());
        service.updateSettingsUtente(response(200, user.put("sex", JSONObject.NULL).toString()));
        assertFalse(service.checkSettingsUtente());
    }

    @Test
    public void unitConversions() {
        assertEquals("154", SelmetecService.kg2lb(70));
        assertEquals("69.8532250", SelmetecService.lb2kg(154));
        assertEquals("80.0", SelmetecService.lb2kg(176.3698096));
        assertEquals("177.8", service().in2cm(70));
        // 175 cm is 68.9 in, rounded to 69, that is 5' 9"; 182.88 cm is exactly 72 in, shown as 6'
        // 0".
        assertEquals("5' 9\"", SelmetecService.cm2in(175));
        assertEquals("5' 2\"", SelmetecService.cm2in(157.48));
        assertEquals("6' 0\"", SelmetecService.cm2in(182.88));
    }
}
