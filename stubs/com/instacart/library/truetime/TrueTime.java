// Stand-in for the TrueTime library, which no registry here serves: one SNTP exchange with the
// server that the system property "truetime.ntp.server" (host[:port]) names, then device clock
// plus the measured offset.
package com.instacart.library.truetime;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Date;

public class TrueTime {
    private static volatile Long sOffsetMillis;

    public static TrueTime build() {
        return new TrueTime();
    }

    public void initialize() throws IOException {
        String[] server = System.getProperty("truetime.ntp.server", "time.google.com").split(":");
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(3));
        try {
            TimeInfo info = client.getTime(InetAddress.getByName(server[0]),
                    server.length > 1 ? Integer.parseInt(server[1]) : 123);
            info.computeDetails();
            sOffsetMillis = info.getOffset();
        } finally {
            client.close();
        }
    }

    public static boolean isInitialized() {
        return sOffsetMillis != null;
    }

    public static Date now() {
        return new Date(System.currentTimeMillis() + sOffsetMillis);
    }
}
