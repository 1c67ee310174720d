package com.vellenia.blelibrary;

import com.vellenia.aromalife.APPContext;
import com.vellenia.aromalife.host.Diffuser;
import com.vellenia.aromalife.model.XiangXunDevice;
import com.vellenia.aromalife.model.XiangXunDevice50;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vellenia.aromalife.Drive.idle;
import static com.vellenia.aromalife.Drive.link;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class XiangXunDeviceTest {

    private final Diffuser diffuser = new Diffuser("Aromalife", "C4:7C:8D:60:11:01");
    private final XiangXunDevice device = new XiangXunDevice50(APPContext.getInstance(), link(diffuser));

    /**
     * Each frame is 73, the command, three data bytes and the low byte of their sum. For the
     * colour, 73+03+FF+80+01 is 0x1F6, sent as F6. Exactly ten frames arrive, one per call, and
     * device7Light also sets ligth7Model to the value it sends.
     */
    @Test
    public void eachCommandIsItsFrameWithTheLowByteOfTheSum() {
        device.deviceOnOff(true, null);
        device.deviceOnOff(false, null);
        device.deviceSetTime(12, null);
        device.deviceSetColor("ff", "80", "01", null);
        device.deviceWorkModel(true, null);
        device.deviceFogModel(false, null);
        device.deviceLigth(8, null);
        device.device7Light("02", null);
        device.queryStatusBlock(null);
        device.querySetTime(null);
        String[] frames = {"730101000075", "730100000074", "73020C000081", "7303FF8001F6", "730401000078",
                "730500000078", "730608000081", "73080200007D", "73070000007A", "73090000007C"};
        for (String frame : frames) {
            assertTrue(frame, diffuser.received.contains(frame));
        }
        assertEquals(frames.length, diffuser.received.size());
        assertEquals(2, device.ligth7Model);
    }

    /**
     * After these three writes both mode flags read true. The status reply then sets both flags to
     * false from workMode 0 and mistMode 0, and fills switch, timer, colour, brightness and lamp
     * mode from the diffuser's state. A later power-off frame clears the switch and sets
     * ligth7Model to 0.
     */
    @Test
    public void switchingOffSetsBothModesAndRepliesOfEachKindUpdateTheState() {
        device.deviceFogModel(false, null);
        device.deviceWorkModel(false, null);
        device.deviceOnOff(false, null);
        assertTrue(device.fogModelStatus);
        assertTrue(device.workModelStatus);

        diffuser.power = 1;
        diffuser.timerHours = 6;
        diffuser.red = 0x12;
        diffuser.green = 0x34;
        diffuser.blue = 0x56;
        diffuser.workMode = 0;
        diffuser.mistMode = 0;
        diffuser.brightness = 7;
        diffuser.lampMode = 1;
        device.queryStatusBlock(null);
        idle();
        assertTrue(device.swithcStatus);
        assertEquals(6, device.setTime);
        assertEquals("123456", device.color);
        assertFalse(device.workModelStatus);
        assertFalse(device.fogModelStatus);
        assertEquals(7, device.brightness);
        assertEquals(1, device.ligth7Model);

        diffuser.sendNotification(new byte[]{0x73, 0x01, 0x00, 0, 0, 0x74});
        idle();
        assertFalse(device.swithcStatus);
        assertEquals(0, device.ligth7Model);
    }

    @Test
    public void aMalformedReplyIsIgnored() {
        diffuser.power = 1;
        diffuser.mistMode = 0;
        device.queryStatusBlock(null);
        idle();
        // Two-byte frames naming commands 01 and 05 leave the switch and fog flags as the status
        // reply set them.
        diffuser.sendNotification(new byte[]{0x73, 0x01});
        diffuser.sendNotification(new byte[]{0x73, 0x05});
        idle();
        assertTrue(device.swithcStatus);
        assertFalse(device.fogModelStatus);
    }
}
