/*
 * Checks how SAConfigUtil reads services XML: once from the resource shipped with the app, and
 * once from XML text supplied through a wrapped Context. That Context's Resources hand out a
 * parser over the given text. The singleton field is cleared after each test so that every
 * getDefaultInstance call builds from its own context.
 */
package com.samsung.android.sdk.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.samsung.accessory.api.SAServiceChannelDescription;
import com.samsung.accessory.api.SAServiceDescription;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class SAConfigUtilTest {

    @After
    public void tearDown() throws Exception {
        // The static sOnlyInstance is reset by reflection, since getDefaultInstance could
        // otherwise return an instance that another test built from a different context.
        Field instance = SAConfigUtil.class.getDeclaredField("sOnlyInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void shippedServicesXmlDescribesTheConsumer() {
        SAConfigUtil config = SAConfigUtil.getDefaultInstance(RuntimeEnvironment.getApplication());
        String consumer = "com.samsung.accessory.safiletransfer.FTConsumerImpl";
        // The consumer must be listed by its full class name, as the consumer role on Bluetooth,
        // with channels 100 and 101 in that order.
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

    @Test
    public void eachProfileHasItsOwnTransports() throws Exception {
        // The two profiles differ only in name, role and transport. A provider reading WIFI shows
        // that transports are kept per profile rather than shared across the application.
        SAConfigUtil config = SAConfigUtil.getDefaultInstance(withServicesXml("<resources><application name=\"A\">"
                + profile("a.Consumer", "consumer", "TRANSPORT_BT") + profile("a.Provider", "provider", "TRANSPORT_WIFI")
                + "</application></resources>"));
        assertEquals(SAManagerAgent.TRANSPORT_WIFI, SAServiceDescriptionAccessor.getDefault()
                .getTransportId(config.fetchServicesDescription("a.Provider")));
    }

    private static String profile(String serviceImpl, String role, String transport) {
        // Builds one serviceProfile element carrying a single transport and one channel with id 1.
        return "<serviceProfile serviceImpl=\"" + serviceImpl + "\" name=\"n\" id=\"/p\" role=\"" + role
                + "\" version=\"1.0\"><supportedTransports><transport type=\"" + transport + "\"/></supportedTransports>"
                + "<serviceChannel id=\"1\" dataRate=\"low\" priority=\"low\" reliability=\"enable\"/></serviceProfile>";
    }

    /** The app's context, its services XML resource read from the given text. */
    private static Context withServicesXml(String xml) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Every XmlResourceParser call is forwarded to the XmlPullParser method of the same name
        // and parameter types. So the code under test can only use methods that XmlPullParser
        // declares.
        XmlResourceParser resourceParser = (XmlResourceParser) Proxy.newProxyInstance(
                XmlResourceParser.class.getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes())
                        .invoke(parser, args));
        @SuppressWarnings("deprecation")
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                return resourceParser;
            }
        };
        // Only getResources is overridden; every other call reaches the real application context.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
