/*
 * Writes an AWT Image to a file as an uncompressed 24-bit true-colour Targa by registering itself
 * as the ImageConsumer of the image's producer. saveIt opens the output stream and starts
 * production. The producer then calls setDimensions, which writes the 18-byte header, then
 * setPixels one or more times, each writing converted pixel bytes at the place of its rectangle,
 * and finally imageComplete, which closes the stream. Progress is kept in saveStatus as
 * ImageObserver flags that callers poll through checkSave, as main does. The stream and the status are instance state shared by these
 * callbacks, so they depend on saveIt having opened the stream first.
 */
package fi.evveno.jis;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Hashtable;

/**<p>Class containing methods and structures
 * used to save an image in the TrueVision Targa
 * image file format.</p>
 * 
 *
 */
public class TargaImageSaver extends ImageSaverInterface
	implements Serializable, ImageConsumer
{
	/**The format code used to identify a TrueVision
	 * Targa image file.*/
	public static String FORMAT_CODE = "Targa";
	/**The complete name of a TrueVision Targa image format.*/
	public static String FORMAT_COMPLETE_NAME = "TrueVision Targa";
	/**The extension associated with a TrueVision Targa
	 * image file.*/
	public static String FORMAT_EXTENSION = "tga";

	/**The standard size of the header of the file.*/
	private static int HEADER_SIZE = 18;
	/**The offset for the image ID from the beginning of file.*/
	private static int IMAGE_ID_OFFSET = 18;
	/**The size of a pixel data.*/
	private static int PIXEL_DATA_SIZE = 24;
	/**The number of bits in a byte.*/
	private static int NBR_BITS_IN_BYTE = 8;

	/**The file handle used to write the image.*/
	private FileOutputStream writeFileHandle;

	/**The status of the save operation. Bit mask of 
	 * <code>ImageObserver</code> flag values.*/
	private volatile int saveStatus;

	/**The width of the image in pixels, used to place the delivered rows.*/
	private int imageWidth;

    public static void main (String[] args)
    {
        TargaImageSaver saver;

        if (args.length < 2)
        {
            System.out.println("Usage: TargaImageSaver <source image file> <dest image file>");
            System.exit(1);
        }

        // The absolute path of "." ends in a "." segment, so its parent is the working directory
        // itself; for a working directory /home/u this gives /home/u/. and then /home/u. A
        // relative source name is resolved there, while an absolute source path and the
        // destination path are used exactly as given.
        String homeDir = new File(new File(".").getAbsolutePath()).getParent();
        String srcFileName = new File(args[0]).isAbsolute() ? args[0] : homeDir + File.separator + args[0];
        // Toolkit.getImage only returns a handle; the pixels are produced later, when saveIt
        // starts production.
        Image srcImage = Toolkit.getDefaultToolkit().getImage(srcFileName);

        saver = new TargaImageSaver();
        saver.setSaveImage(srcImage);
        saver.setSavePath(args[1]);

        // The result of saveIt is not checked; the loop below ends only when ALLBITS, ERROR or
        // ABORT appears in the status.
        saver.saveIt();
	    // Polls every 100 ms. imageComplete sets ALLBITS, ERROR or ABORT, so the loop ends once the
	    // producer finishes.
	    while ((saver.checkSave() & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0)
        {
            System.out.println("Waiting for save to finish!");
            try 
            {
                Thread.sleep(100);
		    }
            catch (InterruptedException e)
            {
                // Exits with status 1, the same code as the usage error.
                System.exit(1);
            }
        }
        // Exits with 1 when the save failed or was aborted.
        System.exit((saver.checkSave() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0 ? 1 : 0);
    }

	/**<p>Get the code for the image save format supported
	 * by this class.</p>
	 *
	 * @return a <code>String</code> value
	 */
	public String getFormatCode()
	{
		return FORMAT_CODE;
	}

	/**<p>Get information on image save format supported
	 * by this class expressed in the form of a readable
	 * string.</p>
	 *
	 * @return a <code>String</code> value
	 */
	public String getFormatString()
	{
		return FORMAT_COMPLETE_NAME;
	}

	/**<p>Get the standard file extension code
	 * used with files of the supported image save 
	 * format.</p>
	 *
	 * @return a <code>String</code> value
	 */
	public String getFormatExtension()
	{
		return FORMAT_EXTENSION;
	}

	/**<p>Save the image in the TrueVision Targa format to the file
	 * with name indicated by <code>setSavePath</code>.</p>
	 *
	 * @see TargaImageSaver#setSavePath
	 * @return a <code>boolean</code> indicating the success if the
	 * method in initializing the image saving operation
	 */
	public boolean saveIt()
	{
		// Returns before anything is opened, and no status flag is set, so checkSave keeps its
		// previous value.
		if (saveImage == null)
			return false;

		//Start up the file
		try
		{
			//Open the file to write the image to
			writeFileHandle = new FileOutputStream(savePath);
		}
		catch (IOException e)
		{
			// Assignment, not OR, replaces any earlier flags with ERROR alone. The stream of an
			// earlier save is dropped, so the check below then returns false.
			saveStatus = ImageObserver.ERROR;
			writeFileHandle = null;
		}
		if (writeFileHandle == null)
			return false;

		//Start up the conversion process at the image producer
		ImageProducer source = saveImage.getSource();
		if (source == null)
			return false;

		// From here on the producer drives the save by calling this object's ImageConsumer
		// methods, possibly on another thread. A true result therefore only means production was
		// started, not that the file has been written.
		source.startProduction(this);
		return true;
	}

	/**<p>Check the current status of save operation.</p>
	 *
	 * @see ImageObserver
	 * @return a <code>int</code> value as a bit mask of 
	 * <code>ImageObserver</code> flag values
	 */
	public int checkSave()
	{
		// main treats ALLBITS, ERROR and ABORT as final; SOMEBITS, WIDTH, HEIGHT and PROPERTIES
		// only report progress.
		return saveStatus;
	}

	/**<p>The image consumer interface method used by the image
	 * producer to deliver the properties of the image.</p>
	 *
	 * <p>The properties are dropped in this implementation;
	 * only the save status is updated.</p>
	 * 
	 * @see ImageConsumer#setProperties
	 * @param props a <code>Hashtable</code> value
	 */
	public void setProperties(Hashtable props)
	{
		// Adds PROPERTIES to the flags already set without clearing any of them.
		saveStatus |= ImageObserver.PROPERTIES;
	}

	/**<p>The image consumer interface method used to deliver
	 * the hints on the order in which the pixels are delivered.</p>
	 *
	 * <p>This is a no operation method in this implementation.</p>
	 * 
	 * @param hintflags an <code>int</code> value
	 * @see ImageConsumer#setHints
	 */
	public void setHints(int hintflags)
	{
	}

	/**<p>The image consumer interface method used to set
	 * the default color model for the pixels which are to 
	 * be used when there is no other information available.</p>
	 *
	 * <p>This is a no operation method in this implementation.</p>
	 * 
	 * @param model a <code>ColorModel</code> value
	 */
	public void setColorModel(ColorModel model)
	{
	}

	/**<p>The image consumer interface method used to inform
	 * the image consumer the width and height of the
	 * image being produced.</p>
	 * 
	 * @param width an <code>int</code> value
	 * @param height an <code>int</code> value
	 * @see ImageConsumer#setDimensions
	 */
	public void setDimensions(int width, int height)
	{
		//Reserve bytes for the header to be created
		byte[] header = new byte[HEADER_SIZE];

		//Create the header from scratch as we will start to save
		//image data only for true color images
		//Set the image ID length to 0.
		header[0] = 0;
		//Set the color map type to no colormap.
		header[1] = 0;
		//Set the image type to uncompressed true color.
		header[2] = 2;
		//Set the first entry of the color map to be 0. Only for colormaps.
		header[3] = 0;
		header[4] = 0;
		//Set the length of colormap to be 0.
		header[5] = 0;
		header[6] = 0;
		//Set the size in bits / colormap entry to be 0.
		header[7] = 0;
		//Set the origin of the image to be 0.
		header[8] = 0;
		header[9] = 0;
		header[10] = 0;
		header[11] = 0;
		//Set the image width in pixels (low order byte in the first byte).
		header[12] = (byte) (width & 0xff);
		// The field is a little-endian 16-bit value: a width of 640 (0x0280) is stored as 0x80 and
		// then 0x02. Only the low 16 bits are kept, so larger widths wrap.
		header[13] = (byte) ((width >> 8) & 0xff);
		//Set the image height in pixels (low order byte in the first byte).
		header[14] = (byte) (height & 0xff);
		header[15] = (byte) ((height >> 8) & 0xff);
		//Set the number of bits in pixel.
		header[16] = (byte) PIXEL_DATA_SIZE;
		//Set the pixel info field to have zero alpha bits and the
		//image origin at the top left corner.
		header[17] = 32;

		imageWidth = width;

		//Write the header to the file
		if (writeFileHandle != null)
		{
			try
			{
				// The header has to come before all pixel bytes, so this depends on setDimensions
				// arriving before any setPixels call.
				writeFileHandle.write(header);
			}
			catch (IOException e)
			{
				// This resets the status to ERROR alone; WIDTH and HEIGHT are still ORed in just
				// below.
				saveStatus = ImageObserver.ERROR;
			}
		}

		//We are now prepared to listen to new pixels
		saveStatus |= ImageObserver.WIDTH | ImageObserver.HEIGHT;
	}

	/**<p>The image consumer interface method used to send
	 * a byte value pixel data to the consumer for a
	 * rectangular part of the image start from x, y to x+w, y+h.</p>
	 * 
	 * <p>The data starts from <code>offset</code> from the
	 * beginning of the pixel data array and has <code>scansize</code>
	 * as the width of the rectangle being delivered.</p>
	 * 
	 * @see ImageConsumer#setPixels
	 * @param x an <code>int</code> value
	 * @param y an <code>int</code> value
	 * @param w an <code>int</code> value
	 * @param h an <code>int</code> value
	 * @param model a <code>ColorModel</code> value
	 * @param pixels a <code>byte</code> value
	 * @param offset an <code>int</code> value
	 * @param scansize an <code>int</code> value
	 */
	public void setPixels(int x, int y,
			      int w, int h,
			      ColorModel model,
			      byte[] pixels, int offset,
			      int scansize)
	{
		//Create an array to contain the converted pixel data
		//Save only pixel data and drop the alpha channel
		int bytesPerPixel = PIXEL_DATA_SIZE / NBR_BITS_IN_BYTE;
		// Uses three bytes per pixel (24 bits / 8) and never writes alpha; a 4 x 2 rectangle needs
		// 24 bytes.
		byte[] saveBuffer = new byte[w * h * bytesPerPixel];

                //The pixels are converted by calling the getRGB method of ColorModel
		//which will do the job correctly no matter which color model is
		//in use.
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				//Get the pixel data converted to RGB model
				//No pixel alpha channels needed
				int colorValue = model.getRGB(pixels[offset + j * scansize + i] & 0xff);
				for (int k = 0; k < bytesPerPixel; k++)
				{
					// k = 0, 1 and 2 take the low, middle and high bytes, so the stored order is
					// blue, green, red, and the alpha byte (bits 24 to 31) is dropped. For
					// 0xFF336699 this writes 0x99, 0x66, 0x33.
					int layerValue = (colorValue >> (k * NBR_BITS_IN_BYTE)) & 0xff;
					// Rows are packed without padding: pixel (i, j) starts at (j * w + i) * 3, so
					// with w = 4, pixel (1, 2) occupies bytes 27 to 29.
					saveBuffer[(j * w + i) * bytesPerPixel + k] = (byte) layerValue;
				}
			}
		}

		//Write the pixel data to the file
		if (writeFileHandle != null)
		{
			try
			{
				// Each row of the rectangle is written at the place of its pixels, so neither the
				// order nor the number of the deliveries changes the file.
				for (int j = 0; j < h; j++)
				{
					writeFileHandle.getChannel().position(HEADER_SIZE
						+ ((long) (y + j) * imageWidth + x) * bytesPerPixel);
					writeFileHandle.write(saveBuffer, j * w * bytesPerPixel, w * bytesPerPixel);
				}
			}
			catch (IOException e)
			{
				saveStatus = ImageObserver.ERROR;
			}
		}

		// SOMEBITS is added even after a failed write.
		saveStatus |= ImageObserver.SOMEBITS;
	}

	/**<p>The image consumer interface method used to send
	 * a integer value pixel data to the consumer for a
	 * rectangular part of the image start from x, y to x+w, y+h.</p>
	 * 
	 * <p>The data starts from <code>offset</code> from the
	 * beginning of the pixel data array and has <code>scansize</code>
	 * as the width of the rectangle being delivered.</p>
	 * 
	 * @see ImageConsumer#setPixels
	 * @param x an <code>int</code> value
	 * @param y an <code>int</code> value
	 * @param w an <code>int</code> value
	 * @param h an <code>int</code> value
	 * @param model a <code>ColorModel</code> value
	 * @param pixels a <code>int</code> value
	 * @param offset an <code>int</code> value
	 * @param scansize an <code>int</code> value
	 */
	public void setPixels(int x, int y,
			      int w, int h,
			      ColorModel model,
			      int[] pixels, int offset,
			      int scansize)
	{
		//Create an array to contain the converted pixel data
		//Save only pixel data and drop the alpha channel
		int bytesPerPixel = PIXEL_DATA_SIZE / NBR_BITS_IN_BYTE;
		byte[] saveBuffer = new byte[w * h * bytesPerPixel];

                //The pixels are converted by calling the getRGB method of ColorModel
		//which will do the job correctly no matter which color model is
		//in use.
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				//Get the pixel data converted to RGB model
				//No pixel alpha channels needed
				int colorValue = model.getRGB(pixels[offset + j * scansize + i]);
				for (int k = 0; k < bytesPerPixel; k++)
				{
					// Same blue, green, red byte split as in the byte variant, with alpha dropped.
					int layerValue = (colorValue >> (k * NBR_BITS_IN_BYTE)) & 0xff;
					saveBuffer[(j * w + i) * bytesPerPixel + k] = (byte) layerValue;
				}
			}
		}

		//Write the pixel data to the file
		if (writeFileHandle != null)
		{
			try
			{
				for (int j = 0; j < h; j++)
				{
					writeFileHandle.getChannel().position(HEADER_SIZE
						+ ((long) (y + j) * imageWidth + x) * bytesPerPixel);
					writeFileHandle.write(saveBuffer, j * w * bytesPerPixel, w * bytesPerPixel);
				}
			}
			catch (IOException e)
			{
				saveStatus = ImageObserver.ERROR;
			}
		}

		saveStatus |= ImageObserver.SOMEBITS;
	}

	/**<p>The image consumer interface method used to inform
	 * the image consumer the image being produced is complete.</p>
	 * 
	 * <p>Method includes a status flag to inform the reason of completion
	 * such as <code>ImageConsumer.STATICIMAGEDONE</code> or 
	 * <code>ImageConsumer.IMAGEABORTED</code>.</p>
	 * 
	 * @param status an <code>int</code> value
	 * @see ImageConsumer#imageComplete
	 */
	public void imageComplete(int status)
	{
		// The first completion ends the save, so no later frame is delivered to the closed stream.
		saveImage.getSource().removeConsumer(this);
		if (writeFileHandle != null)
			try
			{
				// Closes the stream for every completion status, including IMAGEABORTED, so an
				// aborted save keeps whatever bytes were written so far.
				writeFileHandle.close();
			}
			catch (IOException e)
			{
				saveStatus = ImageObserver.ERROR;
			}
		// A failed or aborted production is reported as such, not as a complete image.
		if (status == IMAGEERROR)
			saveStatus |= ImageObserver.ERROR;
		else if (status == IMAGEABORTED)
			saveStatus |= ImageObserver.ABORT;
		else
			saveStatus |= ImageObserver.ALLBITS;
	}
}
