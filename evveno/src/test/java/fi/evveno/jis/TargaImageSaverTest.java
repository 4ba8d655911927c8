/*
 * Checks TargaImageSaver's output bytes directly: an 18-byte header followed by three bytes per
 * pixel in blue, green, red order. One test uses a BufferedImage, the other a toolkit image of an
 * interlaced GIF whose rows arrive in passes. interlacedGif is shared with TIFFImageSaverTest.
 * Unlike the TIFF test, here an unreadable source must end with ERROR and without ALLBITS, so save
 * waits for any of ALLBITS, ERROR or ABORT.
 */
package fi.evveno.jis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TargaImageSaverTest {

    @Test
    public void savesHeaderAndPixelsAsBlueGreenRed() throws Exception {
	BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
	for (int i = 0; i < 6; i++)
	    image.setRGB(i % 3, i / 3, (i * 40) << 16 | (i * 20 + 1) << 8 | (i * 10 + 2));
	File file = File.createTempFile("targa", ".tga");
	file.deleteOnExit();

	TargaImageSaver saver = new TargaImageSaver();
	saver.setSaveImage(image);
	saver.setSavePath(file.getPath());
	assertTrue(saver.saveIt());
	assertTrue((saver.checkSave() & ImageObserver.ALLBITS) != 0);

	byte[] bytes = Files.readAllBytes(file.toPath());
	// 18 header bytes plus 3 x 2 pixels of three bytes each gives 36.
	assertEquals(18 + 3 * 2 * 3, bytes.length);
	// Width 3 and height 2 are little-endian 16-bit values at bytes 12 and 14. Byte 16 gives 24
	// bits per pixel, and 32 in byte 17 sets the top-left origin bit, so rows run top to bottom.
	assertEquals(3, bytes[12]);
	assertEquals(0, bytes[13]);
	assertEquals(2, bytes[14]);
	assertEquals(0, bytes[15]);
	assertEquals(24, bytes[16]);
	assertEquals(32, bytes[17]);
	// Pixel (2, 1) has red 200, green 101 and blue 52.
	int pixel = 18 + (1 * 3 + 2) * 3;
	assertEquals(52, bytes[pixel]);
	assertEquals(101, bytes[pixel + 1]);
	// 200 does not fit a signed byte, so the expected value is cast to match.
	assertEquals((byte) 200, bytes[pixel + 2]);
    }

    @Test
    public void placesRowsOfAnInterlacedSourceAndReportsAMissingOne() throws Exception {
	File gif = interlacedGif();
	File file = File.createTempFile("targa", ".tga");
	file.deleteOnExit();
	assertEquals(ImageObserver.ALLBITS, save(Toolkit.getDefaultToolkit().createImage(gif.getPath()), file));

	BufferedImage expected = ImageIO.read(gif);
	byte[] bytes = Files.readAllBytes(file.toPath());
	// 18 + 13 * 20 * 3 = 798 bytes, with no padding between rows.
	assertEquals(18 + 13 * 20 * 3, bytes.length);
	// Rebuilds 0xRRGGBB from the blue, green and red bytes and compares it with the decoded GIF
	// colour with alpha masked off.
	for (int i = 0; i < 13 * 20; i++)
	    assertEquals("pixel " + i, expected.getRGB(i % 13, i / 13) & 0xffffff,
			 (bytes[18 + i * 3] & 0xff) | (bytes[19 + i * 3] & 0xff) << 8 | (bytes[20 + i * 3] & 0xff) << 16);

	// A source that cannot be read ends the save with ERROR, not ALLBITS.
	assertEquals(ImageObserver.ERROR, save(Toolkit.getDefaultToolkit().createImage(gif.getPath() + ".none"), file));
    }

    /**
     * Writes a 13 x 20 image as a GIF, which ImageIO interlaces: the toolkit delivers its rows in
     * several passes.
     */
    static File interlacedGif() throws Exception {
	// Red is 19x and green 12y, both at most 228. Blue is masked to the low byte of x * y. The
	// tests compare with the GIF as read back, since GIF holds at most 256 colours.
	BufferedImage image = new BufferedImage(13, 20, BufferedImage.TYPE_INT_RGB);
	for (int y = 0; y < 20; y++)
	    for (int x = 0; x < 13; x++)
		image.setRGB(x, y, (x * 19) << 16 | (y * 12) << 8 | (x * y & 0xff));
	File gif = File.createTempFile("saver", ".gif");
	gif.deleteOnExit();
	// ImageIO.write returns false when no writer handles the format; the assertion turns that into
	// a failure.
	assertTrue(ImageIO.write(image, "gif", gif));
	return gif;
    }

    private int save(Image image, File file) throws InterruptedException {
	TargaImageSaver saver = new TargaImageSaver();
	saver.setSaveImage(image);
	saver.setSavePath(file.getPath());
	assertTrue(saver.saveIt());
	// The wait ends on whichever of these bits the saver sets first.
	int done = ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT;
	for (int i = 0; i < 100 && (saver.checkSave() & done) == 0; i++)
	    Thread.sleep(50);
	return saver.checkSave() & done;
    }
}
