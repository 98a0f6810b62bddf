package ch.elletia.ajoy.xmpp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.elletia.ajoy.TestHost;
import ch.elletia.ajoy.xmpp.service.XmppService;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConnectSmokeTest
{
    @After
    public void tearDown() throws Exception
    {
        TestHost.reset();
    }

    @Test
    public void connects()
    {
        TestHost.register();
        XmppService service = TestHost.bindService();
        assertTrue(service.connect(true));
        assertTrue(service.isSecure());
        service.disconnect(false);
    }
}
