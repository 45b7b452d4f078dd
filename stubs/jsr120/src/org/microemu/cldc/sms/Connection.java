/*
 * Stand-in for JSR-120 (Wireless Messaging API): the class MicroEmulator's Connector loads for the
 * "sms" scheme (org.microemu.cldc.<scheme>.Connection). It sends nothing; each message sent is kept
 * in SENT and, when the system property "jsr120.outbox" names a file, appended to that file as one
 * line "address<TAB>text" (line breaks in the text written as \n).
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /** Every message sent, as "address\ttext" strings, oldest first. */
    public static final Vector SENT = new Vector();

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        Text message = new Text();
        message.setAddress(this.address);
        return message;
    }

    public void send(Message message) throws IOException {
        if (this.closed) {
            throw new IOException("connection closed");
        }
        String text = ((TextMessage) message).getPayloadText();
        String line = message.getAddress() + "\t" + (text == null ? "" : text.replace("\n", "\\n"));
        SENT.addElement(line);
        String outbox = System.getProperty("jsr120.outbox");
        if (outbox != null) {
            Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
            try {
                out.write(line + "\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        this.closed = true;
    }

    /** The text message newMessage gives. */
    static final class Text implements TextMessage {
        private String address;

        private String text;

        public String getAddress() {
            return this.address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return this.text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
