/*
 * Stand-in for the phone's SMS service: billing that answers unpaid. MicroEmulator opens
 * "sms://..." through org.microemu.cldc.<scheme>.Connection, looked up on the host's class path.
 * Every send fails with an IOException, so no pay message is ever sent and nothing is granted.
 * It has no switch to make it pay. A test that needs a paid answer registers its own connector for
 * the scheme in test code: org.microemu.microedition.ImplFactory.registerGCF("sms", delegate), on
 * the host's ImplFactory (from inside a running MIDlet, load it through the system class loader).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String addr) {
            }

            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        throw new IOException("no SMS service: billing stand-in answers unpaid");
    }

    public void close() throws IOException {
    }
}
