// Stand-in for the wireless messaging API (JSR 120), which no registry serves: only the members
// that TetrisCanvas.sendSms calls. A phone provides the real API.
package javax.wireless.messaging;

/**
 * Lacks the real getPayloadText.
 */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
