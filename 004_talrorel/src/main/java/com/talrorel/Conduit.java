package com.talrorel;

import com.talrorel.util.Loggable;
import com.talrorel.util.Packet;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

/**
 * One telnet connection to the host.
 */
public class Conduit {

    public void open(TalrorelProperties settings, Loggable log) throws TalrorelException {
    }

    public void close() {
    }

    /** True when TN3270E was agreed. */
    public boolean isExtended() {
        return false;
    }

    public Packet receive(int timeout) throws TalrorelException {
        return new Packet(0);
    }

    public void send(Packet packet) throws TalrorelException {
    }

    public void sendBreak() throws TalrorelException {
    }
}
