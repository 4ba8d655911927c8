/*
 * Checks that PNGReader decodes PNG files of many pixel layouts to the colours of the source
 * images, once it runs from an activated package. The test writes a small jar and activates it
 * with EvalActivate. It then loads PNGReader through a new URLClassLoader that lists the jar
 * first. All calls go through reflection, because that class is not the one the test compiled
 * against. One reader instance reads every file in turn, so each setImageFile must replace what
 * the previous file left.
 */
package fi.evveno.jvg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fi.evveno.protection.EvalActivate;
import fi.evveno.protection.SerialNumberManager;

import java.awt.Image;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

public class PNGReaderTest {

    @Test
    public void readsPngFilesOnlyInAnActivatedPackage() throws Exception {
	// PNGReader is not constructed here: its refusal would end the test JVM.
	assertFalse(new SerialNumberManager().verifyCurrentPackage());

	// The package lies on the working directory's file system, where regpack.tmp is written.
	File pkg = new File("target/png-test.jar");
	// The jar starts with one entry; EvalActivate then rewrites the file to add its registration.
	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pkg));
	zos.putNextEntry(new ZipEntry("Version.txt"));
	zos.write("1.0".getBytes());
	zos.close();
	EvalActivate.main(new String[] {pkg.getPath()});

	// The parent is the platform loader, not the application one. This loader therefore defines
	// PNGReader and SerialNumberManager afresh from their code locations instead of reusing the
	// test's copies.
	URLClassLoader loader = new URLClassLoader(new URL[] {pkg.toURI().toURL(),
		PNGReader.class.getProtectionDomain().getCodeSource().getLocation(),
		SerialNumberManager.class.getProtectionDomain().getCodeSource().getLocation()},
		ClassLoader.getPlatformClassLoader());
	Class<?> reader = loader.loadClass(PNGReader.class.getName());

	// Sixteen entries are enough for the 4-bit model. The 1-, 2- and 8-bit indexed models take
	// only their first 2, 4 or 4 entries.
	byte[] reds = {0, (byte) 255, 10, 40, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13};
	byte[] greens = {0, 20, (byte) 200, 50, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 90, 91};
	byte[] blues = {0, 30, 100, (byte) 250, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71};
	byte[] greys = {0, 85, (byte) 170, (byte) 255};
	// Three 16-bit samples per pixel with no alpha, so the written PNG holds 16-bit RGB.
	ColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false,
						   false, Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
	// A grey image before a color one, and an indexed one before a truecolor one, are read by
	// the same reader.
	BufferedImage[] sources = {new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB),
		new BufferedImage(13, 7, BufferedImage.TYPE_INT_ARGB),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_GRAY),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_INDEXED,
				  new IndexColorModel(8, 4, reds, greens, blues, 0)),
		new BufferedImage(rgb16, rgb16.createCompatibleWritableRaster(13, 7), false, null),
		new BufferedImage(13, 7, BufferedImage.TYPE_USHORT_GRAY),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_BINARY,
				  new IndexColorModel(1, 2, reds, greens, blues)),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_BINARY,
				  new IndexColorModel(2, 4, reds, greens, blues)),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_BINARY,
				  new IndexColorModel(4, 16, reds, greens, blues)),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_BINARY),
		new BufferedImage(13, 7, BufferedImage.TYPE_BYTE_BINARY,
				  new IndexColorModel(2, 4, greys, greys, greys))};
	// The same instance serves every source and both extra files of the TYPE_INT_RGB case.
	Object instance = reader.getConstructor().newInstance();
	for (BufferedImage source : sources) {
	    // Bits per pixel: 8 or 16 for the grey sources and 1, 2, 4 or 8 for the indexed ones.
	    int bits = source.getColorModel().getPixelSize();
	    for (int y = 0; y < 7; y++)
		for (int x = 0; x < 13; x++) {
		    // Indexed sources cycle through every palette index along diagonals. Single-band
		    // sources keep only the low 8 or 16 bits of 4999x + 7919y. The rest get ARGB values
		    // within a byte each: at (12, 6) alpha is 246, red 228, green 216 and blue 216.
		    if (source.getColorModel() instanceof IndexColorModel)
			source.getRaster().setSample(x, y, 0,
			    (x + y) % ((IndexColorModel) source.getColorModel()).getMapSize());
		    else if (source.getRaster().getNumBands() == 1)
			source.getRaster().setSample(x, y, 0, (x * 4999 + y * 7919) & ((1 << bits) - 1));
		    else
			source.setRGB(x, y, (x * 20 + y) << 24 | (x * 19) << 16 | (y * 36) << 8 | (x * y * 3));
		}
	    File png = File.createTempFile("reader", ".png");
	    png.deleteOnExit();
	    assertTrue(ImageIO.write(source, "png", png));
	    assertReads(reader, instance, png, source);

	    // Only the plain RGB source gets the spliced-palette and interlaced cases.
	    if (source.getType() == BufferedImage.TYPE_INT_RGB) {
		// A palette only suggested for a truecolor image is read past.
		byte[] bytes = Files.readAllBytes(png.toPath());
		// A PLTE chunk of data length 3: the length, the type, one colour of 1, 2, 3 and four CRC
		// bytes.
		byte[] plte = {0, 0, 0, 3, 'P', 'L', 'T', 'E', 1, 2, 3, 0, 0, 0, 0};
		byte[] spliced = new byte[bytes.length + plte.length];
		// The first 33 bytes are the 8-byte signature and the IHDR chunk (4 length, 4 type, 13
		// data, 4 CRC), so PLTE goes right after the header.
		System.arraycopy(bytes, 0, spliced, 0, 33);
		System.arraycopy(plte, 0, spliced, 33, plte.length);
		System.arraycopy(bytes, 33, spliced, 33 + plte.length, bytes.length - 33);
		Files.write(png.toPath(), spliced);
		assertReads(reader, instance, png, source);

		// An interlaced image is refused rather than read scrambled.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// MODE_DEFAULT makes ImageIO's PNG writer interlace the image.
		param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
		// Deleting first means the new image goes to an empty file rather than over the longer
		// spliced one.
		png.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(png);
		writer.setOutput(out);
		writer.write(null, new IIOImage(source, null, null), param);
		out.close();
		reader.getMethod("setImageFile", String.class).invoke(instance, png.getPath());
		assertFalse((Boolean) reader.getMethod("readPNGFile").invoke(instance));
	    }
	}
	loader.close();
    }

    /**
     * Points the shared reader at the file and checks the reported size. It then grabs the image
     * as default-model ARGB ints and compares each one with the source.
     */
    private void assertReads(Class<?> reader, Object instance, File png, BufferedImage source)
	    throws Exception {
	reader.getMethod("setImageFile", String.class).invoke(instance, png.getPath());
	assertEquals(13, reader.getMethod("getWidth").invoke(instance));
	assertEquals(7, reader.getMethod("getHeight").invoke(instance));
	Image image = (Image) reader.getMethod("getImage").invoke(instance);
	int[] pixels = new int[13 * 7];
	// grabPixels waits for every pixel and returns false if the image ends in error or is aborted.
	assertTrue(new PixelGrabber(image, 0, 0, 13, 7, pixels, 0, 13).grabPixels());
	// For grey sources the expected value shifts the sample down to 8 bits, repeats it in red,
	// green and blue, and adds full alpha; a 16-bit sample 0xABCD gives 0xFFABABAB.
	int bits = source.getColorModel().getPixelSize();
	for (int y = 0; y < 7; y++)
	    for (int x = 0; x < 13; x++) {
		// getRGB would convert a grey sample from linear grey, as PNG does not.
		int expected = source.getColorModel() instanceof IndexColorModel
		    || source.getRaster().getNumBands() > 1 ? source.getRGB(x, y)
		    : 0xff000000 | (source.getRaster().getSample(x, y, 0) >> (bits - 8)) * 0x010101;
		assertEquals("type " + source.getType() + " bits " + bits + " pixel " + x + "," + y,
			     expected, pixels[y * 13 + x]);
	    }
    }
}
