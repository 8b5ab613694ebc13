/*
 * Checks two of the hub's pure helpers against the JDK with no emulator. The CRC helpers are
 * compared with java.util.zip.CRC32, including carrying a running value across calls. The PNG
 * encoder is checked by decoding its output with ImageIO.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

// Hub rules that need no resources: the checksums and the PNG encoder.
public class GameClientTest {

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue returns a 32-bit value in a long. The cast keeps those 32 bits as an int, the
        // type the hub's helpers return.
        return (int) crc.getValue();
    }

    @Test
    public void checksumsAreCrc32AndChain() {
        byte[] a = "request tree".getBytes();
        byte[] b = " and more".getBytes();
        byte[] ab = "request tree and more".getBytes();
        assertEquals(crc(a), GameClient.crc32(a, 0, a.length));
        // Feeding the first result back in as the start value must give the same CRC as one pass
        // over "request tree and more".
        assertEquals(crc(ab), GameClient.crc32Alt(b, GameClient.crc32Alt(a, 0)));
    }

    @Test
    public void encodedPngDecodesToTheSamePixels() throws Exception {
        // Six pixels with width 3 make two rows, so the decoder must report a 3x2 image.
        int[] pixels = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x000000, 0x123456};
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(GameClient.encodePng(pixels, 3, false)));
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] read = image.getRGB(0, 0, 3, 2, null, 0, 3);
        for (int i = 0; i < read.length; i++) {
            // getRGB returns ARGB. Masking with 0xFFFFFF drops the alpha byte so the values can be
            // compared with the RGB input.
            read[i] &= 0xFFFFFF;
        }
        assertArrayEquals(pixels, read);
    }
}
