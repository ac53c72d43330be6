// Stand-in for Broadcom's Cooee Wi-Fi provisioning library: instead of coding the SSID and password
// into Wi-Fi frames for the watches in range, it hands them to the watch stand-in (standin.watch),
// which joins the network and answers as a real watch does.
package com.broadcom.cooee;

import standin.watch.Watch;

public class Cooee {
    /** One round of provisioning; ipAddr is the phone's IPv4 address (little endian) the watch answers. */
    public static void send(String ssid, String password, int ipAddr) {
        for (Watch watch : Watch.all()) {
            watch.receiveCooee(ssid, password, ipAddr);
        }
    }
}
