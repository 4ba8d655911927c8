package fi.evveno.jvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.evveno.protection.EvalActivate;
import fi.evveno.protection.SerialNumberManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class PNGReaderTest {

    @Test
    public void readsPngFilesOnlyInAnActivatedPackage() throws Exception {
	// PNGReader is not constructed here: its refusal would end the test JVM.
	assertFalse(new SerialNumberManager().verifyCurrentPackage());

	// The package lies on the working directory's file system, where regpack.tmp is written.
	File pkg = new File("target/png-test.jar");
	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pkg));
	zos.putNextEntry(new ZipEntry("Version.txt"));
	zos.write("1.0".getBytes());
	zos.close();
	EvalActivate.main(new String[] {pkg.getPath()});

	URLClassLoader loader = new URLClassLoader(new URL[] {pkg.toURI().toURL(),
		PNGReader.class.getProtectionDomain().getCodeSource().getLocation(),
		SerialNumberManager.class.getProtectionDomain().getCodeSource().getLocation()},
		ClassLoader.getPlatformClassLoader());
	Class<?> reader = loader.loadClass(PNGReader.class.getName());

	byte[] reds = {0, (byte) 255, 10, 40};
	byte[] greens = {0, 20, (byte) 200, 50};
	byte[] blues = {0, 30, 100, (byte) 250};
	BufferedImage[] sources = {new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB),
		new BufferedImage(13, 7, BufferedImage.TYPE_INT_ARGB),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_GRAY),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_INDEXED,
				  new IndexColorModel(8, 4, reds, greens, blues, 0))};
	for (BufferedImage source : sources) {
	    for (int y = 0; y < 7; y++)
		for (int x = 0; x < 13; x++) {
		    if (source.getType() == BufferedImage.TYPE_BYTE_GRAY)
			source.getRaster().setSample(x, y, 0, (x * 19 + y * 7) & 0xff);
		    else if (source.getType() == BufferedImage.TYPE_BYTE_INDEXED)
			source.getRaster().setSample(x, y, 0, (x + y) % 4);
		    else
			source.setRGB(x, y, (x * 20 + y) << 24 | (x * 19) << 16 | (y * 36) << 8 | (x * y * 3));
		}
	    File png = File.createTempFile("reader", ".png");
	    png.deleteOnExit();
	    assertTrue(ImageIO.write(source, "png", png));

	    Object instance = reader.getConstructor().newInstance();
	    reader.getMethod("setImageFile", String.class).invoke(instance, png.getPath());
	    assertEquals(13, reader.getMethod("getWidth").invoke(instance));
	    assertEquals(7, reader.getMethod("getHeight").invoke(instance));
	    Image image = (Image) reader.getMethod("getImage").invoke(instance);
	    int[] pixels = new int[13 * 7];
	    assertTrue(new PixelGrabber(image, 0, 0, 13, 7, pixels, 0, 13).grabPixels());
	    for (int y = 0; y < 7; y++)
		for (int x = 0; x < 13; x++) {
		    // getRGB would convert a grey sample from linear grey, as PNG does not.
		    int expected = source.getType() == BufferedImage.TYPE_BYTE_GRAY
			? 0xff000000 | source.getRaster().getSample(x, y, 0) * 0x010101
			: source.getRGB(x, y);
		    assertEquals("type " + source.getType() + " pixel " + x + "," + y,
				 expected, pixels[y * 13 + x]);
		}
	}
	loader.close();
    }
}
