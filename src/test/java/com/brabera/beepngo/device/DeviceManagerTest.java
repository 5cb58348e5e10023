package com.brabera.beepngo.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brabera.beepngo.StandInBackend;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    @Test
    public void deviceInfoIsSingleLineAsciiJson() {
        StandInBackend.resetSingletons("com.brabera.beepngo.device.DeviceManager");
        ShadowBuild.setModel("Caf\u00e9 Phone\n2");

        String json = DeviceManager.getInstance(RuntimeEnvironment.getApplication()).getDeviceInfoJson();

        assertTrue(json.matches("[\\x20-\\x7e]+"));
        JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("Caf\u00e9 Phone\n2", parsed.get("model").getAsString());
    }
}
