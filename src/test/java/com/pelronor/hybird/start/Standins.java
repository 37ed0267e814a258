package com.pelronor.hybird.start;

import stubs.GeocoderServer;
import stubs.XmppServer;

/** The stand-ins the start runs on loopback: the reverse geocoder (reached as the HTTP proxy) and the XMPP server. */
class Standins {
    private GeocoderServer geocoder;
    private XmppServer xmpp;

    static Standins start() throws Exception {
        Standins s = new Standins();
        s.geocoder = new GeocoderServer().start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.geocoder.port()));
        s.xmpp = new XmppServer().start(5222); // the port the shipped config.json names
        return s;
    }

    void stop() throws Exception {
        geocoder.stop();
        xmpp.stop();
    }
}
