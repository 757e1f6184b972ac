/*
 * Stand-in for the phone's SMS API (WMA, JSR-120), which no registry serves: only the members
 * Dialog calls. MicroEmulator's MIDlet class loader takes every javax.* class from the host's
 * class path, so the compiled stubs must be on it (see README).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
