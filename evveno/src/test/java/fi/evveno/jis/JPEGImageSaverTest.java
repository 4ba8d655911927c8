/*
 * Saves a 4 x 3 RGB image with JPEGImageSaver and walks the file by its JPEG markers: start of
 * image, the JFIF APP0 segment, the baseline start-of-frame header with size and components, and
 * the end-of-image marker. A second save from an unreadable toolkit image must end with the error
 * bit.
 */
package fi.evveno.jis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JPEGImageSaverTest {

    @Test
    public void writesJfifHeaderFrameAndEndMarker() throws Exception {
	BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
	File file = File.createTempFile("jpeg", ".jpg");
	file.deleteOnExit();

	JPEGImageSaver saver = new JPEGImageSaver();
	saver.setSaveImage(image);
	saver.setSavePath(file.getPath());
	assertTrue(saver.saveIt());
	// For a BufferedImage, ALLBITS is expected to be set as soon as saveIt returns, so there is no
	// wait here.
	assertTrue((saver.checkSave() & ImageObserver.ALLBITS) != 0);

	byte[] b = Files.readAllBytes(file.toPath());
	assertEquals((byte) 0xFF, b[0]);
	assertEquals((byte) 0xD8, b[1]);
	assertEquals((byte) 0xFF, b[2]);
	assertEquals((byte) 0xE0, b[3]);
	// Bytes 4 and 5 hold the APP0 segment length, so the identifier starts at offset 6.
	assertEquals("JFIF", new String(b, 6, 4, "US-ASCII"));
	// sof stays -1 unless a 0xFF 0xC0 pair is found, and the assertion after the loop rejects that
	// case.
	int sof = -1;
	for (int i = 0; i + 1 < b.length && sof < 0; i++)
	    if (b[i] == (byte) 0xFF && b[i + 1] == (byte) 0xC0)
		sof = i;
	assertTrue(sof > 0);
	// Marker, length (2), precision (1), then height and width.
	assertEquals(3, (b[sof + 5] & 0xff) << 8 | (b[sof + 6] & 0xff));
	assertEquals(4, (b[sof + 7] & 0xff) << 8 | (b[sof + 8] & 0xff));
	// Three components, each with id, sampling factors 1x1 and a table selector.
	assertEquals(3, b[sof + 9]);
	for (int i = 0; i < 3; i++) {
	    // Each component takes three bytes, so ids 1, 2 and 3 fall three bytes apart; 0x11 puts
	    // sampling factor 1 in both nibbles.
	    assertEquals(i + 1, b[sof + 10 + i * 3]);
	    assertEquals(0x11, b[sof + 11 + i * 3]);
	}
	assertEquals((byte) 0xFF, b[b.length - 2]);
	assertEquals((byte) 0xD9, b[b.length - 1]);

	// A source that cannot be read ends the save with the error bit.
	saver.setSaveImage(Toolkit.getDefaultToolkit().createImage(file.getPath() + ".none"));
	assertTrue(saver.saveIt());
	// The toolkit image loads asynchronously, so this polls up to 100 times at 50 ms, about five
	// seconds.
	for (int i = 0; i < 100 && (saver.checkSave() & ImageObserver.ALLBITS) == 0; i++)
	    Thread.sleep(50);
	assertEquals(ImageObserver.ALLBITS | ImageObserver.ERROR, saver.checkSave() & (ImageObserver.ALLBITS | ImageObserver.ERROR));
    }
}
