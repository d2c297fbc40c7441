// Stand-in for the operator's premium-SMS billing behind "sms://" URLs, found by MicroEmulator's
// Connector under this name. As billing it answers unpaid: send always fails, unless a test's own
// code sets paid. It keeps the last message it was asked to send.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    /** Only a test's own call may set this; nothing else does. */
    public static boolean paid = false;
    public static String lastUrl;
    public static String lastAddress;
    public static String lastText;

    private String url;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    /**
     * Ignores the type and always returns a text message, whereas the real API gives a binary
     * message for the binary type.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        Text text = (Text) message;
        lastUrl = url;
        lastAddress = text.address;
        lastText = text.payload;
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            this.payload = text;
        }
    }
}
