package com.rensarix.nativereflect;

import com.rensarix.nativereflect.utils.HttpManager;
import com.rensarix.stubs.update.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTmpDebugTest {
    @Test
    public void https() throws Exception {
        System.setProperty("javax.net.debug", "ssl:handshake");
        UpdateServer s = new UpdateServer();
        s.start();
        try {
            System.out.println("PROVIDERS " + java.util.Arrays.toString(java.security.Security.getProviders()));
            String r = new HttpManager().httpGet("https://downloads.example/home/file/software");
            System.out.println("RESULT " + r);
            String r2 = new HttpManager().httpGet("http://updates.example/home/file/software");
            System.out.println("RESULT2 " + r2);
        } finally {
            s.stop();
        }
    }
}
