// Stand-in for the wireless messaging API (JSR 120), which no registry serves: only the members
// that TetrisCanvas.sendSms calls. A phone provides the real API.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks the real receive and listener methods.
 */
public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
