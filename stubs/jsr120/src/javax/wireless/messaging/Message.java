/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not ship: only the
 * members the browser uses, so the MIDlet compiles and its SMS sending can be run and checked.
 */
package javax.wireless.messaging;

/** A message with the address it goes to. */
public interface Message {
    String getAddress();

    void setAddress(String address);
}
