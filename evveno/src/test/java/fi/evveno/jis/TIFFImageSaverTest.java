/*
 * Checks TIFFImageSaver by reading its files back with ImageIO and comparing every pixel.
 * assertRoundTrip covers BufferedImage sources at two sizes. The second test feeds a
 * toolkit-loaded interlaced GIF through the asynchronous path. There, save polls checkSave until
 * ALLBITS appears or the wait runs out.
 */
package fi.evveno.jis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TIFFImageSaverTest {

    @Test
    public void savedImageReadsBackPixelExact() throws Exception {
	// 100 rows of 300 bytes take four strips of up to 8 kB.
	assertRoundTrip(100, 100);
	// 10 rows take one strip, whose offset and size stand in the directory entries.
	assertRoundTrip(10, 10);
    }

    /**
     * Red is 2x, green 2y and blue x + y, so a swapped channel or misplaced row changes the pixel;
     * at 100 x 100 the largest value, 198, still fits a byte.
     */
    private void assertRoundTrip(int width, int height) throws Exception {
	BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	for (int y = 0; y < height; y++)
	    for (int x = 0; x < width; x++)
		image.setRGB(x, y, (x * 2) << 16 | (y * 2) << 8 | (x + y));
	File file = File.createTempFile("tiff", ".tif");
	file.deleteOnExit();

	TIFFImageSaver saver = new TIFFImageSaver();
	saver.setSaveImage(image);
	saver.setSavePath(file.getPath());
	// saveIt's result is not asserted here. The mask below demands ALLBITS without ERROR, with no
	// wait for a BufferedImage source.
	saver.saveIt();
	assertEquals(ImageObserver.ALLBITS, saver.checkSave() & (ImageObserver.ALLBITS | ImageObserver.ERROR));

	BufferedImage read = ImageIO.read(file);
	assertEquals(width, read.getWidth());
	assertEquals(height, read.getHeight());
	for (int y = 0; y < height; y++)
	    for (int x = 0; x < width; x++)
		assertEquals("pixel " + x + "," + y, image.getRGB(x, y), read.getRGB(x, y));
    }

    @Test
    public void placesRowsOfAnInterlacedSourceAndReportsAMissingOne() throws Exception {
	File gif = TargaImageSaverTest.interlacedGif();
	File file = File.createTempFile("tiff", ".tif");
	file.deleteOnExit();
	// The toolkit delivers this GIF's pixels asynchronously and in interlace passes, yet each row
	// must land in its place in the file.
	assertEquals(ImageObserver.ALLBITS, save(Toolkit.getDefaultToolkit().createImage(gif.getPath()), file));

	BufferedImage expected = ImageIO.read(gif);
	BufferedImage read = ImageIO.read(file);
	// Compares against the GIF as ImageIO decodes it, over its full 13 x 20 area.
	for (int y = 0; y < 20; y++)
	    for (int x = 0; x < 13; x++)
		assertEquals("pixel " + x + "," + y, expected.getRGB(x, y), read.getRGB(x, y));

	// A source that cannot be read ends the save with the error bit.
	assertEquals(ImageObserver.ALLBITS | ImageObserver.ERROR, save(Toolkit.getDefaultToolkit().createImage(gif.getPath() + ".none"), file));
    }

    /**
     * Returns just the ALLBITS and ERROR bits. If ALLBITS never comes within the 100 polls, the
     * result lacks it and the caller's assertion fails.
     */
    private int save(Image image, File file) throws InterruptedException {
	TIFFImageSaver saver = new TIFFImageSaver();
	saver.setSaveImage(image);
	saver.setSavePath(file.getPath());
	assertTrue(saver.saveIt());
	for (int i = 0; i < 100 && (saver.checkSave() & ImageObserver.ALLBITS) == 0; i++)
	    Thread.sleep(50);
	return saver.checkSave() & (ImageObserver.ALLBITS | ImageObserver.ERROR);
    }
}
