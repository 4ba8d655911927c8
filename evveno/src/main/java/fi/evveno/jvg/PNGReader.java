package fi.evveno.jvg;

import fi.evveno.protection.SerialNumberManager;
import fi.evveno.util.ByteArrayConversion;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 *  JVG PNG reader : Creates an Image from a .png - file (Portable Network Graphics)
 *  Grey scales, color images and color-palette images are supported, interlaced images are not
 *
 */
public class PNGReader extends VectorImageProducer {

	/** Flag for registration */
	private final boolean OBLIGATORY_REGISTRATION = true;

	/** Byte signature for identifying a PNG file */
	private final byte[] PNG_IDENTIFICATION_BYTES =	{ -119, 80, 78, 71, 13, 10, 26, 10};

	/** How many bytes chunk's length takes in the PNG file - not actual chunk length */
	private final int CHUNK_LENGTH_SIZE = 4;

	/** How many bytes chunk's data type takes in the PNG file */
	private final int CHUNK_TYPE_SIZE = 4;

	/** How many bytes chunk's CRC takes in the PNG- file  */
	private final int CHUNK_CRC_SIZE = 4;

	/** How many bytes IHDR- chunk data takes; this size is constant */
	private final int IHDR_DATA_SIZE = 13;

	/** Buffer size for inflater buffer */
	private final int INFLATE_BUF_SIZE = 512;

	private final byte COLOR_TYPE_PALETTE_USED	 = 1;
	private final byte COLOR_TYPE_COLOR_USED	 = 2;
	private final byte COLOR_TYPE_USE_ALPHA_CHANNEL  = 4;

	/** Possible filters used */
	private final byte NO_FILTERING	= 0;
	private final byte SUB_FILTER		= 1;
	private final byte UP_FILTER		= 2;
	private final byte AVERAGE_FILTER	= 3;
	private final byte PAETH_FILTER	= 4;

	/** Bytes indicating that given chunk type is of this type; Other than these are unknown to
	 *  this Class
	 */
	private final byte[] IHDR_CHUNK_TYPE 	= { 73, 72, 68, 82}, 		// IHDR
				     PLTE_CHUNK_TYPE	= { 80, 76, 84, 69},		// PLTE
				     IDAT_CHUNK_TYPE	= { 73, 68, 65, 84}, 		// IDAT
				     IEND_CHUNK_TYPE	= { 73, 69, 78, 68},		// IEND
				     tRNS_CHUNK_TYPE	= {116, 82, 78, 83};		// tRNS

	/** Image file of type .png*/
	private File pictureFile;

	/** Image input streams */
	private FileInputStream pictureFIS;
	private BufferedInputStream pictureBIS;

	/** PNG- image */
	private Image pngImage;

	/** Used if want to print out kind of excess info */
	private boolean verbose;

	/** Variables for image attributes */
	private int width, height, bitDepth, colorType, compressionMethod, filterMethod, interlaceMethod,
		    version;

	/** Graphics context and component for rendering the image */
	private Graphics drawGraphics;
	private Component drawComponent;

	/** flag to show if image file has already been identified, and experienced ok */
	private boolean hdrIsRead;

	private int pixmapSize;
	private int rowBytes;			// How many bytes one scanline takes in the source stream, without the filter byte
	private byte[] rawPixmap;
	private int pixmapX, pixmapY,
		    bytesPerPixel;		// How many bytes one pixel needs in the source stream. Usefull for color images

	private int destImageBPP;		// Bytes taken by one pixel in resulting image. Usefull if need alpha_channel

	private boolean useAlpha,
			isGrayScale,
			needsPalette,
			useIndexColorModel;	// True if used color palette and color model is therefore an IndexColorModel

	private IndexColorModel indexCModel;	// Possible Index color model used for the image

	private int maxColorValue;		// Max sample value for a pixel in grey/color image


	public PNGReader() {

		// if not yet registered, jump out
		if(!(new SerialNumberManager().verifyCurrentPackage())) {
			System.err.println("Unregistered version or evaluation period expired!");
			System.err.println("Exiting...");
			System.exit(1);
		}

		hdrIsRead = false;
		verbose = false;
		useAlpha = false;
		isGrayScale = false;
		useIndexColorModel = false;

	} // PNGReader



	/** @return Width of the PNG-image. */
	public int getWidth() {
		if(!hdrIsRead) getFrame(); // just read header of the file(just as fast)
		return width;
	} // getWidth



	/** @return Height of the PNG-image. */
	public int getHeight() {
		if(!hdrIsRead) getFrame(); // just read header of the file(just as fast)
		return height;
	} // getHeight



	/** @return AWT- Image of the PNG-image. */
	public Image getImage() {
		if(pngImage == null) readPNGFile();
		return pngImage;
	} // getImage



	/** Loads the image and renders it to graphics. */
	public void playIt(Graphics drawGraphics, Component drawComponent) {

		this.drawGraphics = drawGraphics;
		this.drawComponent = drawComponent;

		if( readPNGFile() && pngImage != null)
			this.drawGraphics.drawImage( pngImage, 0, 0, this.drawComponent);

	} // playIt



	/** Tells what kind of images this producer returns.
	 *  Currently only returns 32 bit - ARGB - images
	 */
	public int checkImage() {
		return 32;
	} // checkImage



	/** Just sets the file of the image that is going to be read.
	 *  Resets also the header information and the image, so they are read again from the new file
	 */
	public void setImageFile ( String path ) {

		pictureFile = new File(path);
		hdrIsRead = false;
		pngImage = null;

	} // setImageFile



	/** Set, where we want verbose output of program activity, or not */
	public void setVerbose( boolean verbose ) {
		this.verbose = verbose;
	} // setVerbose



	/** Get the information about, is verbose mode on and program printing out extra info. */
	public boolean isVerbose(boolean v) {
		return verbose;
	} // isVerbose



	/** Reads the PNG - Image file.
	 *  @return Is reading successful or not
	 */
	public boolean readPNGFile() {

		if(!getInputStreams())	return false;

		// check File identification and and read IHDR - chunk
		if(!readHeader(pictureBIS)) {
			if(verbose)
				System.out.println("Error parsing file!");
			closeInputStreams();
			return false;
		} // end if

		// read the rest of the chunks
		if (!readChunks(pictureBIS)) {
			closeInputStreams();
			if(verbose)
				System.out.println("Error parsing file!");
			return false;
		} // end if

		closeInputStreams();

		if(verbose)
			System.out.println("Finished reading file!");

		return true;

	} // readPNGFile



	/** Use this method when only a header is wanted. readPNGFile does too much work(finding dimensions) */
	private boolean getFrame() {

		if(!getInputStreams()) return false;

		// check File identification and and read IHDR - chunk
		if(!readHeader(pictureBIS)) {
			if( verbose) System.out.println("Error parsing file!");
			closeInputStreams();
			return false;
		} // end if

		closeInputStreams();

		return true;

	} // getFrame



	/** Opens all streams.
	 * @return True if everything went ok
	 */
	private boolean getInputStreams() {

		try {
			if(pictureFile != null && pictureFile.exists()) {

				pictureFIS = new FileInputStream(pictureFile);
				pictureBIS = new BufferedInputStream(pictureFIS);
				return true;

			} // end if
		} // end try

		catch (IOException ioe) { return false; }

		return false;

	} // getInputStreams



	private void closeInputStreams() {
		try {
			if(pictureBIS != null) pictureBIS.close();
			if(pictureFIS == null) return;
			pictureFIS.close();
		} // end try

		catch(IOException ioe) { /*ignore*/ }

	} // closeInputStreams



	/** Find out, are the first 8 bytes of parameter array pngIdentificationBytes acording the PNG
	 *  signature. Read the IHDR - chunk.
	 */
	private boolean readHeader(BufferedInputStream pictureBIS) {

		byte[] pngIdentificationBytes = new byte[PNG_IDENTIFICATION_BYTES.length],
					 hdrBytes = new byte[IHDR_DATA_SIZE + CHUNK_LENGTH_SIZE + CHUNK_TYPE_SIZE +
							     CHUNK_CRC_SIZE];

		if(pictureBIS == null)	return false;

		try {
			// Identify the PNG file - is it .png or something else
			fillByteBuf(pictureBIS, pngIdentificationBytes,
				    0, pngIdentificationBytes.length);

			for(int i=0; i<pngIdentificationBytes.length && i<PNG_IDENTIFICATION_BYTES.length; i++) {
				if(pngIdentificationBytes[i] != PNG_IDENTIFICATION_BYTES[i]) {
					if(verbose)
						System.out.println("Not valid PNG file identifier!");
					return false;
				} // end if
			} // end for

			// Find out and verify IHDR - Chunk
			fillByteBuf(pictureBIS, hdrBytes, 0, hdrBytes.length);

			// If the IHDR data size is wrong
			if(ByteArrayConversion.bytesBEasUINT(hdrBytes, 0, CHUNK_LENGTH_SIZE)
			   != IHDR_DATA_SIZE) {
				if(verbose)
					System.out.println("Wrong IHDR data size!");
				return false;
			} // end if

			// If no IHDR - chunk in the beginning of the file
			for (int i=0; i<CHUNK_TYPE_SIZE; i++) {
				if(hdrBytes[i+CHUNK_LENGTH_SIZE] != IHDR_CHUNK_TYPE[i]) {
					if(verbose)
						System.out.println("File does not begin with an IHDR chunk!");
					return false;
				} // end if
			} // end for


			width = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes, CHUNK_LENGTH_SIZE +
								       CHUNK_TYPE_SIZE,
								       CHUNK_LENGTH_SIZE +
								       CHUNK_TYPE_SIZE + 4);
			height = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes, CHUNK_LENGTH_SIZE +
								       CHUNK_TYPE_SIZE + 4,
								       CHUNK_LENGTH_SIZE +
								       CHUNK_TYPE_SIZE + 8);
			bitDepth = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes, CHUNK_LENGTH_SIZE +
									 CHUNK_TYPE_SIZE + 8,
									 CHUNK_LENGTH_SIZE +
									 CHUNK_TYPE_SIZE + 9);
			colorType = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes, CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 9,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 10);
			compressionMethod = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 10,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 11);
			filterMethod = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 11,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 12);
			interlaceMethod = (int)ByteArrayConversion.bytesBEasUINT(hdrBytes,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 12,
									   CHUNK_LENGTH_SIZE +
									   CHUNK_TYPE_SIZE + 13);

			if(verbose)
			System.out.println(new StringBuffer("IHDR, width: ")
					   .append(width).append(", height: ")
					   .append(height).append(", bitDepth: ")
					   .append(bitDepth).append(", colorType: ")
					   .append(colorType).append(", compressionMethod: ")
					   .append(compressionMethod)
					   .append(", filterMethod: ").append(filterMethod)
					   .append(", interlaceMethod: ")
					   .append(interlaceMethod).toString());


			destImageBPP = 3;		// BPP (Bytes Per Pixel)
			useAlpha = isGrayScale = needsPalette = useIndexColorModel = false;

			// Truecolor image
			if( (colorType & COLOR_TYPE_COLOR_USED) > 0)
				/* Divide by 8 'cos bitDepth means bits per color, not bits per pixel */
				bytesPerPixel = 3 * (bitDepth / 8);

			// Grey scale image
			else {
				isGrayScale = true;
				bytesPerPixel = Math.max(1, bitDepth / 8);
			}

			if( (colorType & COLOR_TYPE_PALETTE_USED) > 0) {
				bytesPerPixel = 1;
				destImageBPP = 1;
				needsPalette = true;
				isGrayScale = false;
			}

			if( (colorType & COLOR_TYPE_USE_ALPHA_CHANNEL) > 0) {
				bytesPerPixel += (bitDepth / 8);
				useAlpha = true;
			}

			maxColorValue = (int)Math.pow(2, bitDepth) - 1;

			if(useAlpha) destImageBPP++; 					// Max 4 bytes per pixel if ARGB

			if(width <= 0 || height <= 0 || bitDepth < 1 || bitDepth > 16 || bytesPerPixel <= 0 ||
			   (long)width * height * destImageBPP > Integer.MAX_VALUE ||
			   (long)width * bytesPerPixel > Integer.MAX_VALUE) {
				if(verbose)
					System.out.println("Invalid image dimensions!");
				return false;
			} // end if

			if(interlaceMethod != 0) {
				if(verbose)
					System.out.println("Interlaced images are not supported!");
				return false;
			} // end if

			// Grey samples under 8 bits are unpacked like palette indices, into a grey ramp
			if(isGrayScale && bitDepth < 8) {
				byte[] greys = new byte[maxColorValue + 1];
				for(int i=0; i<greys.length; i++)
					greys[i] = (byte)(i * 255 / maxColorValue);
				indexCModel = new IndexColorModel(bitDepth, greys.length, greys, greys, greys);
				useIndexColorModel = true;
				destImageBPP = 1;
			} // end if

			pixmapSize = width*height*destImageBPP;
			rowBytes = bitDepth < 8 ? (int)(((long)width * bitDepth + 7) / 8) : width * bytesPerPixel;

		} // end try
		catch (IOException ioe) { closeInputStreams(); return false; }

		hdrIsRead = true;

		return true;

	} // readHeader



	/** Fill in image data to PNG.
	 *  @param pictureBIS Input stream from which we fetch chunks
	 *  @return Is reading successful or not
	 */
	private boolean readChunks(BufferedInputStream pictureBIS) {

		byte[] chunkTypeBuf = new byte[CHUNK_LENGTH_SIZE + CHUNK_TYPE_SIZE],
					 CRCbuf = new byte[CHUNK_CRC_SIZE],
					 inputbuf  = new byte[INFLATE_BUF_SIZE],
					 outputbuf = new byte[INFLATE_BUF_SIZE];

		int p = 0, chunkDataLength = 0, rawIndex = 0,
		    sampleBytes = Math.max(1, bitDepth / 8);	// Bytes of one sample in the source stream
		boolean readyFlag = false, firstByte = true;
		Inflater decompressor = new Inflater();

		if(pictureBIS == null)	return false;

		rawPixmap = new byte[pixmapSize]; 		// currently ready RGB -pixmap
		byte[] rawLines = new byte[2 * rowBytes];	// unfiltered source bytes of this and the previous line
		pixmapY = pixmapX = p = 0;
		byte filterByte = 0;

		try {
			while(!readyFlag) {

				fillByteBuf(pictureBIS, chunkTypeBuf, 0, chunkTypeBuf.length);
				chunkDataLength = (int)ByteArrayConversion.bytesBEasUINT(chunkTypeBuf, 0,
											 CHUNK_LENGTH_SIZE);
				if(chunkDataLength < 0)
					throw new IOException("Invalid chunk length");
				if(verbose)
					System.out.println(new StringBuffer("Chunk data length: ")
							   .append(chunkDataLength).toString());

				switch(chunkTypeBuf[4]) {

					case 'I':
						// If IDAT chunk
						if( (chunkTypeBuf[5] == IDAT_CHUNK_TYPE[1]) &&
						   (chunkTypeBuf[6] == IDAT_CHUNK_TYPE[2]) &&
						   (chunkTypeBuf[7] == IDAT_CHUNK_TYPE[3]) ) {

							if(verbose)
								System.out.println("IDAT chunk.");

							// For every IDAT chunk
							for(int d=0; d<chunkDataLength; d+= INFLATE_BUF_SIZE) {

								fillByteBuf(pictureBIS, inputbuf, 0,
									    Math.min(inputbuf.length,
										     chunkDataLength - d));

								decompressor.setInput(inputbuf, 0,
									      Math.min(inputbuf.length,
										       chunkDataLength-d));

								// ...and for parts of every IDAT chunk
								while( !decompressor.needsInput() ) {

									try {
										int bytesInflated =
										decompressor.inflate(outputbuf);

										// For every byte uncompressed
										for(int k=0; k<bytesInflated; k++) {

											if(firstByte) {
												filterByte = outputbuf[k];
												firstByte = false;
											}

											else {
												if(p == rowBytes) {
													pixmapX = 0; pixmapY++;
													p=0;
													filterByte = outputbuf[k];
												} // end if (one line ready)


												else {
												int lineIndex = (pixmapY % 2) * rowBytes + p;
												int color = getFltrValue(filterByte, outputbuf[k] &0xff,
															 rawLines, lineIndex);
												rawLines[lineIndex] = (byte)color;

												// Of a 16 bit sample only its more significant byte is kept
												if(p % sampleBytes == 0)
												switch( (p % bytesPerPixel) / sampleBytes) {

													case 0
													/* NOTE:  red */
													     : {

														if(!useIndexColorModel)
														{

														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);
														if(isGrayScale) {
														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);
														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);
														} // end if
														} // end if ~useIModel
														else {

														for
														(int pixel_cnt=0;
														 pixel_cnt < 8/bitDepth &&
														 pixmapX * (8/bitDepth) + pixel_cnt < width;
														 pixel_cnt++) {

														   switch(bitDepth) {

														   case 1:
														   rawPixmap[rawIndex++]
														   = (byte)
														   (color >> 7 & 1);
														   color <<= 1;
														   break;

														   case 2:
														   rawPixmap[rawIndex++]
														   = (byte)
														   (color >> 6 & 3);
														   color <<= 2;
														   break;

														   case 4:
														   rawPixmap[rawIndex++]
														   = (byte)
														   (color >> 4 & 0xF);
														   color <<= 4;
														   break;

														   default:
														   rawPixmap[rawIndex++]
														   = (byte)
														   (color & 0xff);
														   break;
														   }// end switch
														} // end for
														} // end else

													} // end case 0
													break;

													// NOTE: green
													case 1
													     : {

														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);

													} // end case 1
													break;

													// NOTE: blue
													case 2
													     : {

														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);

													} // end case 2
													break;

													// NOTE: alpha transparency
													case 3
													     : {

														rawPixmap[rawIndex++]
														= (byte)(color & 0xff);

													} // end case 3
													break;


												} // end switch (pixel number % bpp)

												   if(p%bytesPerPixel == bytesPerPixel-1)
													   pixmapX++;


												   p++;

												} // end else (not end of line)

											}// end else (not first byte)


										} // end FOR bytesRead

									} // end try
									catch (DataFormatException dfe) {
										if(verbose)
											System.out.println(new StringBuffer("DataFormatException: ")
													   .append(dfe).toString());
										decompressor.end();
										return false;
									}

								} // end WHILE inflate(inputbuf)

							} // end FOR chunkDataLength

						}

						// If IEND chunk
						else if( (chunkTypeBuf[5] == IEND_CHUNK_TYPE[1]) &&
							 (chunkTypeBuf[6] == IEND_CHUNK_TYPE[2]) &&
							 (chunkTypeBuf[7] == IEND_CHUNK_TYPE[3]) ) {

							if(verbose)
								System.out.println("IEND chunk.");

							readyFlag = true;

						} // end else if IEND chunk

					break; // end case I

					case 'P':
						// If PLTE chunk
						if( (chunkTypeBuf[5] == PLTE_CHUNK_TYPE[1]) &&
						    (chunkTypeBuf[6] == PLTE_CHUNK_TYPE[2]) &&
						    (chunkTypeBuf[7] == PLTE_CHUNK_TYPE[3])) {
							if(verbose)
								System.out.println("PLTE chunk.");

							// Read in Color palette data
							int entries = chunkDataLength / 3;
							byte[] rgbPalette = new byte[chunkDataLength];

							fillByteBuf(pictureBIS, rgbPalette, 0, rgbPalette.length);

							// A palette only suggested for a truecolor image is not used
							if(needsPalette) {
								useIndexColorModel = true;
								indexCModel = new IndexColorModel(bitDepth, entries, rgbPalette, 0,
												  false);
							} // end if
						} // end case PLTE
					break;

					case 't':
					// If tRNS chunk
					if( (chunkTypeBuf[5] == tRNS_CHUNK_TYPE[1]) &&
					    (chunkTypeBuf[6] == tRNS_CHUNK_TYPE[2]) &&
					    (chunkTypeBuf[7] == tRNS_CHUNK_TYPE[3])) {

						if(verbose)
							System.out.println("tRNS chunk.");

						if(needsPalette && (indexCModel != null)) {
							int size = indexCModel.getMapSize();
							byte[] alphas = new byte[size];
							for (int a=0; a<alphas.length; a++)
								alphas[a] = (byte)255;

							fillByteBuf(pictureBIS, alphas, 0, Math.min(chunkDataLength,
												    alphas.length));
							byte[] reds = new byte[size];
							byte[] greens = new byte[size];
							byte[] blues = new byte[size];

							indexCModel.getReds(reds);
							indexCModel.getGreens(greens);
							indexCModel.getBlues(blues);

							indexCModel = new IndexColorModel(8, size,reds, greens,
											  blues, alphas);

						} // end if
						else {
							// Transparency data not used; skip it
							fillByteBuf(pictureBIS, new byte[chunkDataLength], 0, chunkDataLength);
						}

					} // end if(tRNS chunk)
					else {
						// Other chunk starting with 't'; skip its data
						fillByteBuf(pictureBIS, new byte[chunkDataLength], 0, chunkDataLength);
					}
					break;

					default:
					fillByteBuf(pictureBIS, new byte[chunkDataLength], 0, chunkDataLength);
					if(verbose)
						System.out.println(new StringBuffer("Unknown chunk: ")
						.append(new String(chunkTypeBuf,
								   CHUNK_LENGTH_SIZE,
								   CHUNK_TYPE_SIZE))
								   .toString());
					break;

				}

				fillByteBuf(pictureBIS, CRCbuf, 0, CRCbuf.length);

			} // end while (read every chunk)


		} // end try
		catch (IOException ioe) {
			if(verbose)
				System.out.println(new StringBuffer("IOException: ").append(ioe).toString());
			closeInputStreams();
			decompressor.end();
			return false;
		}
		decompressor.end();


		if(!useIndexColorModel) {

			// Converting raw data bytes to int-pixels
			int pixel = 0;
			int[] argbPixels = new int[width*height];
			for(int i=0; pixel<width*height; pixel++, i+=destImageBPP) {

				if(useAlpha)
					argbPixels[pixel] = ( (rawPixmap[i]   & 0xff) << 16) |
						     ( (rawPixmap[i+1] & 0xff) << 8)  |
							     (rawPixmap[i+2] & 0xff) |
						     ( (rawPixmap[i+3] & 0xff) << 24);
				else
				/* NOTE: no alpha channel, so alpha is always 0xff (fully opaque) */
					argbPixels[pixel] = 0xff000000 | ( (rawPixmap[i]   & 0xff) << 16) |
						     ( (rawPixmap[i+1] & 0xff) << 8)  |
							     (rawPixmap[i+2] & 0xff);

			} // end for

			// Create ready Image from resulting pixmap
			pngImage = Toolkit.getDefaultToolkit().createImage( new MemoryImageSource(width, height,
								argbPixels, 0, width));

		} // end if
		else // else build an image using color model and sample array
			pngImage = Toolkit.getDefaultToolkit().createImage( new MemoryImageSource(width, height,
								indexCModel, rawPixmap, 0, width));





		return true;

	} // readChunks



	/** Needed for implementing filter methods on image data. Calculate the unfiltered byte
	 *  of pixel [x,y] in the source scanline. Filter byte is from the same y-coordinate
	 *  as the pixel of which color we are processing at the moment
	 *  @param filterByte Kind of filtering used with value inner_value
	 *  @param inner_value Inner scanline value in image data
	 *  @param pixels Unfiltered bytes of this and the previous scanline, one in each half
	 *  @param offset Offset of the byte where we are now in pixels
	 */
	private int getFltrValue(int filterByte, int inner_value, byte[] pixels, int offset) {

		int a,b,c;

		int above = (offset + rowBytes) % pixels.length;	// same byte in the other half
		a = ((pixmapX < 1)?0:(pixels[(offset-bytesPerPixel)] &0xff)); 		// previous pixel on line or 0
		b = ((pixmapY < 1)?0:(pixels[above] &0xff));	// byte in previous line or 0
		if ((pixmapX > 0) && (pixmapY > 0))
			c = (pixels[above - bytesPerPixel] &0xff);// byte in previous line, prev pixel
		else
			c = 0;

		switch(filterByte) {

			case NO_FILTERING:
				return inner_value;

			case SUB_FILTER:
				return ((inner_value &0xff) + a) &0xff;

			case UP_FILTER:
				return ((inner_value &0xff) + b) &0xff;

			case AVERAGE_FILTER:
				return ((inner_value &0xff) + (a+b)/2) &0xff;

			case PAETH_FILTER:
				return ((inner_value &0xff) + paethPredictor(a, b, c)) &0xff;

		} // end switch


		return inner_value;

	} // getFltrValue



	/** Ad-hoc predictor function for PAETH - filter */
	private int paethPredictor(int a, int b, int c) {

		int	p = a + b - c,
			pa = Math.abs(p - a),
			pb = Math.abs(p - b),
			pc = Math.abs(p - c);

		if( (pa <= pb) && (pa <= pc))
			return a;

		else if(pb <= pc)
			return b;

		return c;

	} // paethPredictor



	/** Read exactly 'target_bytes' amount of bytes from the stream.
	 *  @param picture_bis Stream from where we read
	 *  @param byte_array Target to which we put the bytes
	 *  @param offset Offset in the  byte_array from where we start to fill it with new bytes
	 *  @param bytes_wanted Amount of bytes we expect to read from the InputStream
	 */
	private void fillByteBuf(InputStream picture_bis, byte[] byte_array, int offset,
				 int bytes_wanted) throws IOException {

		int bytesRead;
		while(bytes_wanted > 0) {
			if((bytesRead = picture_bis.read(byte_array, offset, bytes_wanted)) == -1)
				throw new IOException("Unexpected EOF");
			offset += bytesRead;
			bytes_wanted -= bytesRead;

		} // end while
	} // fillByteBuf



} // PNGReader
