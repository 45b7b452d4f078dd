package app.ui;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message on a background thread and reports the result in a
 * dialog.
 */
public final class SmsSender implements Runnable {

    private String phoneNumber;

    private String text;

    public SmsSender(final String phoneNumber, final String text) {
        this.phoneNumber = phoneNumber;
        this.text = text;
    }

    /** Start the send thread. */
    public final void send() {
        // The send blocks on the network, so it runs on its own thread rather than the caller's.
        new Thread(this).start();
    }

    /** Opens the message connection, sends the text and shows the outcome. */
    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector
                    .open(new StringBuffer().append("sms://").append(this.phoneNumber).toString());
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(this.text);
            connection.send(message);
            Dialog2.show(Strings.get(58), Strings.get(212), 1, 0, 0, THJava.currentTab);
        } catch (Exception ex) {
            Dialog2.show(Strings.get(52), Strings.get(213), 1, 0, 0, THJava.currentTab);
        } catch (OutOfMemoryError e) {
            THJava.showError(THJava.outOfMemory, null);
        } finally {
            // Sent or not, the message connection is released.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
