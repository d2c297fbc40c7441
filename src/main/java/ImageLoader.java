import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads images from a packed resource made of chunks [length:2][id:2][data],
 * rebuilding each one into a PNG by adding the fixed header and trailer.
 */
public class ImageLoader {

    private String resourcePath;
    private static final byte[] pngHeader = {(byte)0x89, (byte)0x50, (byte)0x4E, (byte)0x47, (byte)0x0D, (byte)0x0A, (byte)0x1A, (byte)0x0A, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0D, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52};
    private static final byte[] pngTrailer = {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x49, (byte)0x45, (byte)0x4E, (byte)0x44, (byte)0xAE, (byte)0x42, (byte)0x60, (byte)0x82};
    private byte[] data = null;

    public ImageLoader(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Returns the image whose chunk id matches, or null if none does. When byte 0 of the resource
     * is 1, each chunk has two extra bytes after the id, which are skipped.
     */
    public Image loadImage(int id) throws Exception {
        if ( data != null ) {
            int index = 1;
            // Lengths are little-endian and count the two id bytes plus the data, so the next
            // chunk starts 2 + length bytes later.
            short length = (short) ((data[index + 1] << 8) | (data[index] & 0xFF));
            short currentId = (short) ((data[index + 3] << 8) | (data[index + 2] & 0xFF));
            while ( currentId != id ) {
                index += 2 + length;
                if ( index >= data.length ) {
                    System.gc();
                    return null;
                }
                length = (short) ((data[index + 1] << 8) | (data[index] & 0xFF));
                currentId = (short) ((data[index + 3] << 8) | (data[index + 2] & 0xFF));
            }
            if ( ( data[0] & 0xFF ) == 1 ) {
                short dataLength = (short) ( length - 4);
                // The payload lands at offset 16, right after the header. Example: length 100 with
                // byte 0 equal to 1 gives 96 payload bytes in a 124-byte array.
                byte[] image = new byte[dataLength + pngHeader.length + pngTrailer.length];
                System.arraycopy(data, index + 6, image, pngHeader.length, dataLength);
                System.arraycopy(pngHeader, 0, image, 0, pngHeader.length);
                System.arraycopy(pngTrailer, 0, image, pngHeader.length + dataLength, pngTrailer.length);
                Image img = Image.createImage(image, 0, image.length);
                image = null;
                System.gc();
                return img;
            } else {
                short dataLength = (short) ( length - 2);
                byte[] image = new byte[dataLength + pngHeader.length + pngTrailer.length];
                System.arraycopy(data, index + 4, image, pngHeader.length, dataLength);
                System.arraycopy(pngHeader, 0, image, 0, pngHeader.length);
                System.arraycopy(pngTrailer, 0, image, pngHeader.length + dataLength, pngTrailer.length);
                Image img = Image.createImage(image, 0, image.length);
                image = null;
                System.gc();
                return img;
            }
        } else {
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            byte channels = din.readByte();
            byte[] buffer = new byte[2];
            din.read(buffer, 0, buffer.length);
            // Same little-endian layout as above, so bytes 05 01 give length 261.
            short length = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
            din.read(buffer, 0, buffer.length);
            short currentId = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
            while ( currentId != id ) {
                // The id is already read, so only length - 2 bytes of this chunk remain.
                din.skipBytes(length - 2);
                int bytesRead = din.read(buffer, 0, buffer.length);
                // Fewer than two bytes means the stream ended without a matching id.
                if ( bytesRead < 2 ) {
                    din.close();
                    din = null;
                    buffer = null;
                    System.gc();
                    return null;
                }
                length = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
                din.read(buffer, 0, buffer.length);
                currentId = (short) ((buffer[1] << 8) | (buffer[0] & 0xFF));
            }
            // Removes the id bytes, plus the two extra bytes when channels is 1, leaving only the
            // payload length.
            length -= 2;
            if ( channels == 1 ) {
                din.skipBytes(2);
                length -= 2;
            }
            byte[] image = new byte[length + pngHeader.length + pngTrailer.length];
            din.readFully(image, pngHeader.length, length);
            din.close();
            din = null;
            System.arraycopy(pngHeader, 0, image, 0, pngHeader.length);
            System.arraycopy(pngTrailer, 0, image, pngHeader.length + length, pngTrailer.length);
            Image img = Image.createImage(image, 0, image.length);
            image = null;
            System.gc();
            return img;
        }
    }

    public void unload() {
        data = null;
        System.gc();
    }
}
