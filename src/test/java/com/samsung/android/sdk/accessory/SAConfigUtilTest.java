package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SAConfigUtilTest {

    @Test
    public void shippedServicesXmlDescribesTheConsumer() {
        SAConfigUtil config = SAConfigUtil.getDefultInstance(RuntimeEnvironment.getApplication());
        String consumer = "com.samsung.accessory.safiletransfer.FTConsumerImpl";
        assertTrue(config.getListOfServiceEndPoints().contains(consumer));

        SAServiceDescription description = config.fetchServicesDescription(consumer);
        SAServiceDescriptionAccessor descriptions = SAServiceDescriptionAccessor.getDefault();
        assertEquals(SAServiceDescription.SAROLE_CONSUMER, descriptions.getRole(description));
        assertEquals(SAManagerAgent.TRANSPORT_BT, descriptions.getTransportId(description));
        List<Integer> channels = new ArrayList<Integer>();
        for (SAServiceChannelDescription channel : descriptions.getChannelsSupported(description)) {
            channels.add(SAServiceChannelDescriptionAccessor.getDefault().getChannelId(channel));
        }
        assertEquals(List.of(100, 101), channels);
    }
}
