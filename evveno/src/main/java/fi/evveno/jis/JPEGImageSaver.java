package fi.evveno.jis;

import fi.evveno.util.ByteArrayConversion;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * This object combines an image with methods for making JPEG/JFIF files from them.
 * This class is usually never used directly; images are usually saved
 * with the ImageSaver class.
 * JPEGImageSaver is an implementation of the ImageSaverInterface interface which
 * receives the image by acting as an ImageConsumer.
 * @see fi.evveno.jis.ImageSaver
 */
public class JPEGImageSaver extends ImageSaverInterface implements Serializable, ImageConsumer {
    /**
     * The "JPEG" string.
     */
    public static final String FORMAT_CODE = "JPEG";
    /**
     * The "JPEG/JFIF" string.
     */
    public static final String FORMAT_COMPLETE_NAME = "JPEG/JFIF";
    /**
     * The "jpg" string.
     */
    public static final String FORMAT_EXTENSION = "jpg";


	// JPEG encoder constants
        private final int DCTSIZE                       =       8;
        private final int DCTSIZE2                      =       64;
        private final int NUM_QUANT_TBLS                =       4;
        private final int NUM_HUFF_TBLS                 =       4;
        private final int NUM_ARITH_TBLS                =       16;
        private final int MAX_COMPS_IN_SCAN             =       4;
        private final int MAX_SAMP_FACTOR               =       4;
        private final int C_MAX_BLOCKS_IN_MCU   =       10;
        private int JCS_UNKNOWN         =       0;
        private final int JCS_GRAYSCALE         =       1;
        private final int JCS_RGB                               =       2;
        private final int JCS_YCbCr                     =       3;
        private final int JCS_CMYK                      =       4;
        private final int JCS_YCCK                      =       5;
        private int JDCT_ISLOW              =       0;
        private final int JDCT_IFAST                    =       1;
        private final int JDCT_FLOAT                    =       2;
        private final int JDCT_DEFAULT          =       0;
        private int JDITHER_NONE                =       0;
        private final int JDITHER_ORDERED               =       1;
        private final int JDITHER_FS                    =       2;

        /**
         * Five bytes including the trailing zero; they count toward the APP0 length.
         */
        private final byte[] JFIF_ID_STRING	= {0x4a,0x46,0x49,0x46,0};
	private final byte[] JFIF_VERSION       = {1,1};

        /**
         * 16 = 2 length + 5 identifier + 2 version + 1 units + 2 Xdensity + 2 Ydensity + 2
         * thumbnail size bytes.
         */
        private final int JFIF_APP0_MARKER_LENGTH = 16;

	private final byte MARKER_START	= (byte) 0xFF;

	/* JPEG marker codes */
    	private final byte M_SOF0	= (byte) 0xC0;
    	private final byte M_SOF1	= (byte) 0xC1;
    	private final byte M_SOF2	= (byte) 0xC2;
    	private final byte M_SOF3	= (byte) 0xC3;
	private final byte M_SOF5       = (byte) 0xC5;
	private final byte M_SOF6       = (byte) 0xC6;
	private final byte M_SOF7       = (byte) 0xC7;
	private final byte M_SOF9       = (byte) 0xC9;
	private final byte M_SOF10      = (byte) 0xCA;
	private final byte M_SOF11      = (byte) 0xCB;
	private final byte M_SOF13      = (byte) 0xCD;
	private final byte M_SOF14      = (byte) 0xCE;
	private final byte M_SOF15      = (byte) 0xCF;
	private final byte M_DHT        = (byte) 0xC4;
	private final byte M_DAC        = (byte) 0xCC;
	private final byte M_RST0       = (byte) 0xD0;
	private final byte M_RST1       = (byte) 0xD1;
	private final byte M_RST2       = (byte) 0xD2;
	private final byte M_RST3       = (byte) 0xD3;
	private final byte M_RST4       = (byte) 0xD4;
	private final byte M_RST5       = (byte) 0xD5;
	private final byte M_RST6       = (byte) 0xD6;
	private final byte M_RST7       = (byte) 0xD7;
	private final byte M_SOI        = (byte) 0xD8;
	private final byte M_EOI        = (byte) 0xD9;
	private final byte M_SOS        = (byte) 0xDA;
	private final byte M_DQT        = (byte) 0xDB;
	private final byte M_DNL        = (byte) 0xDC;
	private final byte M_DRI        = (byte) 0xDD;
	private final byte M_DHP        = (byte) 0xDE;
	private final byte M_EXP        = (byte) 0xDF;
	private final byte M_APP0       = (byte) 0xE0;
	private final byte M_APP1       = (byte) 0xE1;
	private final byte M_APP2       = (byte) 0xE2;
	private final byte M_APP3       = (byte) 0xE3;
	private final byte M_APP4       = (byte) 0xE4;
	private final byte M_APP5       = (byte) 0xE5;
	private final byte M_APP6       = (byte) 0xE6;
	private final byte M_APP7       = (byte) 0xE7;
	private final byte M_APP8       = (byte) 0xE8;
	private final byte M_APP9       = (byte) 0xE9;
	private final byte M_APP10      = (byte) 0xEA;
	private final byte M_APP11      = (byte) 0xEB;
	private final byte M_APP12      = (byte) 0xEC;
	private final byte M_APP13      = (byte) 0xED;
	private final byte M_APP14      = (byte) 0xEE;
	private final byte M_APP15      = (byte) 0xEF;
	private final byte M_JPG0       = (byte) 0xF0;
	private final byte M_JPG13      = (byte) 0xFD;
	private final byte M_COM        = (byte) 0xFE;
	private final byte M_TEM        = (byte) 0x01;

	private final int M_ERROR       = 0x100;

	private FileOutputStream writeFileHandle;
	private int width;
	private int height;
	/**
	 * ImageObserver flags: WIDTH|HEIGHT after dimensions, PROPERTIES, SOMEBITS after pixels, ALLBITS
	 * on completion. Any write error assigns ERROR outright, clearing the earlier bits; a failed
	 * production adds ERROR.
	 */
	private volatile int saveStatus;
	private int byteCount;
        private int dataPrecision;
        private int numComponents;
	private int bytesPerPixel;
	/**
	 * Guards the header so it is written once, on the first pixel delivery.
	 */
	private boolean headerIsWritten = false;
	/**
	 * Guards the end marker and close, so repeated imageComplete calls write them only once.
	 */
	private boolean imageCompleteDone = false;

    /**
     * Constructs a new JPEGImageSaver.
     */
    public JPEGImageSaver() {
	// These values feed the SOF segment: 8-bit samples and 3 components.
	bytesPerPixel = 3;	// RGB
        dataPrecision = 8;	// 8 bits per sample
	numComponents = 3;	// Y/Cb/Cr color components
    }

    /**
     * Returns the format code of the file type this class saves into.
     * @return	"JPEG"
     * @see #FORMAT_CODE
     */
    public String getFormatCode() {
	return FORMAT_CODE;
    }

    /**
     * Returns the string of the file type this class saves into.
     * @return	"JPEG/JFIF"
     * @see #FORMAT_COMPLETE_NAME
     */
    public String getFormatString() {
	return FORMAT_COMPLETE_NAME;
    }

    /**
     * Returns the file extension of the file types this class saves into.
     * @return	"jpg"
     * @see #FORMAT_EXTENSION
     */
    public String getFormatExtension() {
	return FORMAT_EXTENSION;
    }

    /**
     * Saves the image.
     * This is what kick-starts the whole process.
     * @return	true if the image is accepted for writing, false otherwise.
     * @see	ImageSaverInterface#saveIt()
     */
    public boolean saveIt() {
	if (saveImage == null) return false;
	saveStatus = 0x00;
	headerIsWritten = imageCompleteDone = false;
	try {
	    // An open failure is only printed; the check below returns false when no handle is set.
	    writeFileHandle = new FileOutputStream(savePath);
	} catch (IOException e) {
	    System.out.println("IOException occurred opening " + 
					"FileOutputStream : " + e);
	    writeFileHandle = null;	// not the stream of an earlier save
	}
	if (writeFileHandle == null) return false;
	ImageProducer ip = saveImage.getSource();
	if (ip == null) return false;
	// Production may continue after this returns, so true only means the image was handed over.
	// checkSave reports progress.
	ip.startProduction(this);
	return true;
    }

    /**
     * Checks the status of the image to be saved.
     * @return	The current saveStatus.
     */
    public int checkSave() {
	return saveStatus;
    }

    /**
     * Called by the ImageProducer, tells us the properties of the image.
     * The properties themselves are ignored.
     * @param props	The Hashtable containing the image property hints.
     */
    public void setProperties(Hashtable props) {
	saveStatus |= ImageObserver.PROPERTIES;
    }

    /**
     * Called by the ImageProducer, tells us the delivery hints.
     * The hints are ignored.
     * @param flags	The delivery hints.
     */
    public void setHints(int flags) {
	/* flags don't matter */
    }

    /**
     * Called by the ImageProducer, tells us the used color model, if it changes.
     * The color model is ignored here.
     * @param model	The used color model.
     */
    public void setColorModel(ColorModel model) {
    }

    /**
     * Called by the ImageProducer, tells us the dimensions.
     * This info is needed for the frame header.
     * @param w	The width of the image, in pixels.
     * @param h	The height of the image, in pixels.
     */
    public void setDimensions(int w, int h) {
	width = w;
	height = h;
	saveStatus |= ImageObserver.WIDTH | ImageObserver.HEIGHT;
    }

    /**
     * Called by the ImageProducer, tells us that some pixels are ready for use.
     * Here I do the color table transformation, and then I forward the good old RGB values
     * to the RGB setPixels method below.
     * @param x	The x coordinate of the top-left corner of the pixels.
     * @param y	The y coordinate of the top-left corner of the pixels.
     * @param w	The width of the pixel block.
     * @param h	The height of the pixel block.
     * @param model	The ColorModel to decode the pixels through.
     * @param pix	The actual (byte[]) pixels.
     * @param off	The offset into pix.
     * @param scansize	The distance from one row of pixels to the next.
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pix, int off, int scansize) {
	// The array matches pix in length, so indices from off keep the same row layout. Entries
	// before off stay zero.
	int[] rgbPix = new int[pix.length];
	for (int i=off; i<pix.length; i++) {
	    // The mask keeps palette indices 128..255 positive; for example byte -1 becomes index 255.
	    rgbPix[i] = model.getRGB(pix[i] & 0xff);
	}
	// Converted pixels go through the int overload in the default ARGB model, so there is only one
	// path to the header.
	setPixels(x, y, w, h, ColorModel.getRGBdefault(), rgbPix, off, scansize);
    }

    /**
     * Called by the ImageProducer, tells us that some pixels are ready for use.
     * Writes the file header on the first call; the pixel data itself is not written.
     * @param x	The x coordinate of the top-left corner of the pixels.
     * @param y	The y coordinate of the top-left corner of the pixels.
     * @param w	The width of the pixel block.
     * @param h	The height of the pixel block.
     * @param model	The ColorModel to decode the pixels through.
     * @param pix	The actual (int[]) pixels.
     * @param off	The offset into pix.
     * @param scansize	The distance from one row of pixels to the next.
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pix, int off, int scansize) {
	// The header is written lazily because SOF needs width and height, which setDimensions
	// supplies before pixels arrive.
	if (!headerIsWritten) {
	    writeHeader();
	}
	saveStatus |= ImageObserver.SOMEBITS;
    }

    /**
     * Called by the ImageProducer, means we got the whole image.
     * Writes the end-of-image marker and closes the file once.
     * @param status	Copied from the status bitmask from ImageObserver.
     */
    public void imageComplete(int status) {
	byte[] buf = new byte[2];
	if (!imageCompleteDone) {
	    buf[0] = MARKER_START;
	    buf[1] = M_EOI;
	    try {
		writeFileHandle.write(buf);
	    } catch (IOException e) {
		// Assigning ERROR replaces every other status bit.
		saveStatus = ImageObserver.ERROR;
	    }
	    byteCount += buf.length;
	    if (writeFileHandle != null) {
		try {
		    writeFileHandle.close();
		} catch (IOException e) {
		    saveStatus = ImageObserver.ERROR;
		}
	    }
	    // A failed or aborted production is reported, not only the completion.
	    if (status == IMAGEERROR || status == IMAGEABORTED)
		saveStatus |= ImageObserver.ERROR;
	    imageCompleteDone = true;
	}
	// Set on every call, even after an error, so ALLBITS together with ERROR is possible.
	saveStatus |= ImageObserver.ALLBITS;
    }

    /**
     * This method writes the header in the image file.
     */
    private synchronized void writeHeader() {
	byte[] tmp = new byte[1];
	byte[] tmp2 = new byte[2];
	// Counting starts at the SOI marker.
	byteCount = 0;
	// start marker
	tmp2[0] = MARKER_START;
	tmp2[1] = M_SOI;
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	// tmp2[0] still holds MARKER_START, so only the code byte changes.
	tmp2[1] = M_APP0;
	// JFIF marker
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;

	// JFIF length
	ByteArrayConversion.uintAsBytesBE(JFIF_APP0_MARKER_LENGTH, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	// JFIF identifier
	try {
	    writeFileHandle.write(JFIF_ID_STRING);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += JFIF_ID_STRING.length;
	// JFIF version
	try {
	    writeFileHandle.write(JFIF_VERSION);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += JFIF_VERSION.length;
	// JFIF units
	ByteArrayConversion.uintAsBytesBE(1, tmp, 0, tmp.length); // dots per inch
	try {
	    writeFileHandle.write(tmp);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp.length;
	// JFIF Xdensity
	int resolution;
	try {
	    resolution = Toolkit.getDefaultToolkit().getScreenResolution();
	} catch (HeadlessException e) {
	    resolution = 72;	// no screen, as in a server process
	}
	// The same screen resolution goes into both X and Y density; for example 96 dpi is written as
	// 0x00 0x60.
	ByteArrayConversion.uintAsBytesBE(resolution, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	// JFIF Ydensity
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	// Both density fields are counted here together.
	byteCount += 2*tmp2.length;
	// JFIF thumbnail size
	ByteArrayConversion.uintAsBytesBE(0, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;

	// write DQT
	writeDQT(0);
	writeDQT(1);

        // write SOF0
	writeSOF(M_SOF0);

        // write DHT
	writeDHT(0, false);

	// The flag is set only after every segment has been attempted, whether or not writes failed.
	headerIsWritten = true;
    }

    /**
     * Writes a DQT (Define Quantization Tables) JPEG marker with an all-zero table.
     * @param index	The index of the quantization table; not used.
     * @return	The precision value written, always zero.
     */
    private synchronized int writeDQT(int index) {
	byte[] tmp = new byte[1];
	byte[] tmp2 = new byte[2];
        tmp2[0] = MARKER_START;
        tmp2[1] = M_DQT;
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	// Precision 0 means 8-bit table entries, giving a length of 3 + 64 = 67; precision 1 would
	// give 131.
	int prec = 0;
	// segment length: 2 length bytes, 1 precision/id byte, 64 or 128 table bytes
	ByteArrayConversion.uintAsBytesBE(3 + (prec == 1 ? 128 : DCTSIZE2), tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	// prec is zero and index is not used, so this byte is 0 on every call.
	ByteArrayConversion.uintAsBytesBE(prec, tmp, 0, tmp.length);
	try {
	    writeFileHandle.write(tmp);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp.length;
        ByteArrayConversion.uintAsBytesBE(0, tmp, 0, tmp.length);
        // One entry per coefficient of the 8x8 block.
        for( int i = 0; i < DCTSIZE2; i++ ) {
	    try {
		writeFileHandle.write(tmp);
	    } catch (IOException e) {
		saveStatus = ImageObserver.ERROR;
	    }
	    byteCount += tmp.length;
        }
	return prec;
    }

    /**
     * Writes a DHT (Define Huffmann Table) marker with all-zero contents.
     * @param index	The table class/index byte to write.
     * @param ac	Not used.
     */
    private synchronized void writeDHT( int index, boolean ac ) {
	byte[] tmp = new byte[1];
	byte[] tmp2 = new byte[2];
        tmp2[0] = MARKER_START;
        tmp2[1] = M_DHT;
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	int len = 16;
	// 35 = 2 length bytes + 1 class/index byte + 16 count bytes + 16 value bytes.
	ByteArrayConversion.uintAsBytesBE(19 + len, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	ByteArrayConversion.uintAsBytesBE(index, tmp, 0, tmp.length);
	try {
	    writeFileHandle.write(tmp);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp.length;
	tmp[0] = 0x00;
	// One count byte for each code length 1..16.
	for (int i=1; i<=len; i++) {
	    try {
		writeFileHandle.write(tmp);
	    } catch (IOException e) {
		saveStatus = ImageObserver.ERROR;
	    }
	    byteCount += tmp.length;
	}
	// A new array is zero-filled, so this writes len zero value bytes.
	byte[] tmp3 = new byte[len];
	try {
	    writeFileHandle.write(tmp3);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += len;
    }

    /**
     * Writes markers SOF0/SOF1/SOF2 (Start of Frame).
     * @param marker	The ID of the marker to write.
     */
    private synchronized void writeSOF( byte marker ) {
	byte[] tmp = new byte[1];
	byte[] tmp2 = new byte[2];
        tmp2[0] = MARKER_START;
        tmp2[1] = marker;
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	// With 3 components: 3*3 + 2 + 5 + 1 = 17. That is 2 length bytes, 1 precision, 2 height, 2
	// width, 1 component count, plus 3 bytes per component.
	ByteArrayConversion.uintAsBytesBE(3 * numComponents + 2 + 5 + 1, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp2.length;
	ByteArrayConversion.uintAsBytesBE(dataPrecision, tmp, 0, tmp.length);
	try {
	    writeFileHandle.write(tmp);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp.length;
	// Height goes before width, as the SOF layout requires.
	ByteArrayConversion.uintAsBytesBE(height, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	ByteArrayConversion.uintAsBytesBE(width, tmp2, 0, tmp2.length);
	try {
	    writeFileHandle.write(tmp2);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	// Both dimension fields are counted here together.
	byteCount += 2 * tmp2.length;
	ByteArrayConversion.uintAsBytesBE(numComponents, tmp, 0, tmp.length);
	try {
	    writeFileHandle.write(tmp);
	} catch (IOException e) {
	    saveStatus = ImageObserver.ERROR;
	}
	byteCount += tmp.length;
        for( int i = 0; i < numComponents; i++ ) {
	    // Component ids start at 1; each id is followed by a sampling-factor byte of 1x1 and a zero
	    // quantization-table selector.
	    ByteArrayConversion.uintAsBytesBE(i + 1, tmp, 0, tmp.length);
	    try {
		writeFileHandle.write(tmp);
	    } catch (IOException e) {
		saveStatus = ImageObserver.ERROR;
	    }
	    ByteArrayConversion.uintAsBytesBE(0x11, tmp, 0, tmp.length);
	    try {
		writeFileHandle.write(tmp);
	    } catch (IOException e) {
		saveStatus = ImageObserver.ERROR;
	    }
	    ByteArrayConversion.uintAsBytesBE(0, tmp, 0, tmp.length);
	    try {
		writeFileHandle.write(tmp);
	    } catch (IOException e) {
		saveStatus = ImageObserver.ERROR;
	    }
	    byteCount += 3 * tmp.length;
        }
    }

}
