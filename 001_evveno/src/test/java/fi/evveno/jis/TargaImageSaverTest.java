package fi.evveno.jis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.nio.file.Files;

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
	assertEquals(18 + 3 * 2 * 3, bytes.length);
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
	assertEquals((byte) 200, bytes[pixel + 2]);
    }
}
