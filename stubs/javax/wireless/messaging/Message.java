/*
 * Stand-in for the phone's SMS API (WMA, JSR-120), which no registry serves: only the member
 * Dialog calls. MicroEmulator's MIDlet class loader takes every javax.* class from the host's
 * class path, so the compiled stubs must be on it (see README).
 */
package javax.wireless.messaging;

public interface Message {

    void setAddress(String addr);
}
