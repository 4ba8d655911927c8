import fi.evveno.jis.TIFFImageSaver;
import fi.evveno.jvg.PNGReader;

import java.awt.image.ImageObserver;

/**
 * Reads a PNG file with PNGReader and saves it as a TIFF file with TIFFImageSaver.
 */
public class PngToTiff {

    public static void main(String[] args) throws InterruptedException {
	if (args.length < 2) {
	    System.out.println("Usage: PngToTiff <source .png> <dest .tif>");
	    System.exit(1);
	}

	// Exits with status 1 unless the package holds a valid serial number.
	PNGReader reader = new PNGReader();
	reader.setImageFile(args[0]);

	TIFFImageSaver saver = new TIFFImageSaver();
	saver.setSaveImage(reader.getImage());
	saver.setSavePath(args[1]);
	if (!saver.saveIt())
	    System.exit(1);

	while ((saver.checkSave() & (ImageObserver.ALLBITS | ImageObserver.ERROR)) == 0)
	    Thread.sleep(100);
	System.exit((saver.checkSave() & ImageObserver.ERROR) != 0 ? 1 : 0);
    }
}
