/*
 * Stand-in for JSR-120 (Wireless Messaging API), which MicroEmulator does not ship: only the
 * members the browser uses, so the MIDlet compiles and its SMS sending can be run and checked.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/** The connection Connector.open("sms://number") gives. */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
