package fi.evveno.jis;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.FileOutputStream;
import java.util.Hashtable;

/*****************************************************************************
 * class TIFFImageSaver
 *
 * Saves the image as an TIFF graphics file (Tag Image File Format).
 * Creates a new uncompressed TIFF file format graphics file including a TIFF
 * header and a TIFF directory. The file is written in high endian byte order
 * (most significant byte first).
 *
 *****************************************************************************/

public class TIFFImageSaver extends ImageSaverInterface
   implements java.io.Serializable, ImageConsumer
{
   public TIFFImageSaver()
   {
      super();
   }

   // Header
   private final int HEADER_SIZE = 8; // bytes
   
   // TIFF directory
   private final int IFD_FIELD_SIZE = 12; // bytes for each field in the TIFF
                                          // directory
   private final int OFFSET_BYTE_SIZE = 4; // bytes used for offset in the IFD
                                           // structures
   private final int NEXT_IFD_OFFSET_SIZE = 4; // bytes used for the offset
                                               // to the next IFD

   // Datastream structure
   private final int BITS_PER_SAMPLE_SIZE = 6; // bytes
   private final int RESOLUTION_DATA_SIZE = 8; // bytes
   private final int BYTES_PER_PIXEL = 3;
   private final int NBR_BITS_IN_BYTE = 8;

   private FileOutputStream writeFileHandle;

   private volatile int saveStatus;

   private int imageWidth; // pixels in a row, to place the delivered rows
   private int firstStripOffset; // offset of the pixel data, strips following each other

	 public static final String FORMAT_CODE = "TIFF";
	 public static final String FORMAT_COMPLETE_NAME = "TIFF";
	 public static final String FORMAT_EXTENSION = "tif";

	 public String getFormatCode()
	 {
			return(FORMAT_CODE);
	 }

	 public String getFormatString()
	 {
			return(FORMAT_COMPLETE_NAME);
	 }

	 public String getFormatExtension()
	 {
			return(FORMAT_EXTENSION);
	 }

   public boolean saveIt()
   {
      if (saveImage == null)
         return(false); // No image given

      // Resets the status bits from any earlier save.
      saveStatus = 0; // Save started

      try {
         // Opening the stream creates the file or truncates an existing one.
         writeFileHandle = new FileOutputStream(savePath);
      } catch(java.io.IOException e) {
         System.out.println("IOException occurred opening " +
                                       "FileOutputStream : " + e);
         writeFileHandle = null; // Not the stream of an earlier save
      }
      if (writeFileHandle == null)
         return(false); // Can not open the file for writing

      ImageProducer imageProducer = saveImage.getSource();
      if (imageProducer == null)
         return(false); // No image producer found

      // Here we go...
      imageProducer.startProduction(this);
    
      // Production runs through the ImageConsumer callbacks below, so true only means it started;
      // checkSave reports how the writing went.
      return(true); // I think nothing went wrong, now it's up to the image
                    // producer to do the saving
   } // saveIt for TIFF
    

   /**
    * The ImageObserver bits: WIDTH|HEIGHT header written, PROPERTIES received, SOMEBITS pixel data
    * written, ALLBITS file closed, ERROR write error or failed production.
    */
   public int checkSave()
   {
      return(saveStatus);
   }


   /** Methods for ImageConsumers interface */

   public void setProperties(Hashtable props)
   {
      saveStatus |= ImageObserver.PROPERTIES; // Properties received
   }

   public void setHints(int hints)
   {
      // Left blank - no image modifications needed
   } 

   /**
    * Each setPixels call gets its own ColorModel and converts through it, so nothing is stored
    * here.
    */
   public void setColorModel(ColorModel colModel)
   {
      // Left blank - all pixels treated with full 24-bit color space
   } 

   public void setDimensions(int width, int height)
   {
      // TIFF directory. There are several different TIFF directory structures
      // but they all begin with an UINT16 (short) containing the number of
      // directory entries.
      int numberOfDirEntries = 13;

      // Header information. Prepare for a high endian system (most significant byte
      // first). Four pieces of information included:
      // 1 UINT16 containing the ASCII characters MM for the high endian system
      // 1 UINT16 containing the value 42
      // 1 UINT32 containing an offset to the TIFF IFD structure. The IFD
      //          structure starts directly after the 8 header bytes in our case.
      // The header is followed by the UINT16 holding the number of directory
      // entries.
      byte[] header = {77, 77, // Uses high endian system
                       0,  42, // Always 42 for a TIFF file
                       0,   0, 0, 8, // Offset
                       0, (byte)numberOfDirEntries}; // Number of entries

      // 13 entries of 12 bytes each take 156 bytes.
      int directoryEntriesSize = numberOfDirEntries * IFD_FIELD_SIZE;
        
      // Will determine the size of a strip with max 8kB and create strips
      // as needed consisting of pixel rows with always 3 bytes per pixel
      int stripCounter = 2;
      // Example: width 100 gives 300 bytes per row; the loop stops at 28 (8400 > 8192), so 27 rows
      // fit. A row over 4096 bytes (width above 1365) fails the first test and ends with one row
      // per strip.
      while(stripCounter * width * BYTES_PER_PIXEL <= 8192)
         stripCounter++; // Max 8kB size for the strip
      // The loop exits one past the last count that fits in 8192 bytes, so step back by one.
      stripCounter--;
      int rowsPerStrip = stripCounter;
      // Ceiling division: height 100 with 27 rows per strip gives 4 strips, the last one partly
      // filled.
      int numberOfStrips = (height + rowsPerStrip - 1) / rowsPerStrip;
      int stripSize = rowsPerStrip * width * BYTES_PER_PIXEL;

      // Calculating the offsets of the data following the directory and the
      // offset to the start of the first pixels. The 2 bytes are the UINT16
      // holding the number of directory entries.
      int bitsPerSampleOffset = HEADER_SIZE + 2 + directoryEntriesSize +
                                NEXT_IFD_OFFSET_SIZE;
      // The data after the IFD is laid out in this fixed order: bits per sample (6 bytes), x
      // resolution (8), y resolution (8), strip offsets, strip byte counts, then pixels. With 13
      // entries bitsPerSampleOffset is 8 + 2 + 156 + 4 = 170, so x is at 176, y at 184 and strip
      // offsets at 192.
      int xResolutionOffset = bitsPerSampleOffset + BITS_PER_SAMPLE_SIZE;
      int yResolutionOffset = xResolutionOffset + RESOLUTION_DATA_SIZE;
      int stripOffsetsOffset = yResolutionOffset + RESOLUTION_DATA_SIZE;
      int stripByteCountsOffset = stripOffsetsOffset + numberOfStrips * OFFSET_BYTE_SIZE;
      // With 4 strips the byte counts start at 208 and pixels at 224. The write calls below must
      // keep exactly this order and these sizes, or every stored offset points at the wrong bytes.
      firstStripOffset = stripByteCountsOffset + numberOfStrips * OFFSET_BYTE_SIZE;
      imageWidth = width;


      // Write header to image body
      try {
         writeFileHandle.write(header);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR; // Save error
      }

      // Write TIFF directory entries
      // First directory entry. Subfile type information.
      byte[] firstDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 254=0xFE for this entry
      firstDirectoryEntry[1] = (byte)0xFE;
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      firstDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to 1 for this entry
      firstDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset,
      // left out here because all values are 0.

      try {    
         // TIFF readers expect entries sorted by ascending tag, so this order (254, 256, 257 ...
         // 296) must be kept. Each entry is tag (bytes 0-1), type (2-3), count (4-7) and value or
         // offset (8-11), all most significant byte first.
         writeFileHandle.write(firstDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Image Width
      byte[] secondDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 256=0x100 for this entry
      secondDirectoryEntry[0] = 1; // The byte set to [1] is not used in this case
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      secondDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to 1 for this entry
      secondDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      secondDirectoryEntry[10] = (byte)(width >> 8 & 0xFF);
      secondDirectoryEntry[11] = (byte)(width & 0xFF);

      try {
         // Width is a big-endian LONG, so its two low bytes go in bytes 10 and 11 of the value
         // field and bytes 8 and 9 stay zero.
         writeFileHandle.write(secondDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Image Height
      byte[] thirdDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 257=0x101 for this entry
      thirdDirectoryEntry[0] = 1;
      thirdDirectoryEntry[1] = 1;
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      thirdDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to 1 for this entry
      thirdDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      thirdDirectoryEntry[10] = (byte)(height >> 8 & 0xFF);
      thirdDirectoryEntry[11] = (byte)(height & 0xFF);

      try {
         writeFileHandle.write(thirdDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Bits per sample
      byte[] fourthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 258=0x102 for this entry
      fourthDirectoryEntry[0] = 1;
      fourthDirectoryEntry[1] = 2;
      // 1 UINT16 for "Field Type" which is 3=SHORT (UINT16) for this entry
      fourthDirectoryEntry[3] = 3;
      // 1 UINT32 for "Count", set to 3 for this entry (3 values in total, one for each color)
      fourthDirectoryEntry[7] = 3;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      fourthDirectoryEntry[10] = (byte)(bitsPerSampleOffset >> 8 & 0xFF);
      // Three SHORTs take 6 bytes and do not fit the 4-byte value field, so the field holds the
      // offset of the data written after the IFD.
      fourthDirectoryEntry[11] = (byte)(bitsPerSampleOffset & 0xFF);

      try {
         writeFileHandle.write(fourthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Uncompressed file only
      byte[] fifthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 259=0x103 for this entry
      fifthDirectoryEntry[0] = 1;
      fifthDirectoryEntry[1] = 3;
      // 1 UINT16 for "Field Type" which is 3=SHORT (UINT16) for this entry
      fifthDirectoryEntry[3] = 3;
      // 1 UINT32 for "Count", set to 1 for this entry
      fifthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      // Setting the value to 1 for uncompressed file
      fifthDirectoryEntry[9] = 1;

      try {
         writeFileHandle.write(fifthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Used color space (RGB according to documentation)
      byte[] sixthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 262=0x106 for this entry
      sixthDirectoryEntry[0] = 1;
      sixthDirectoryEntry[1] = (byte)0x6;
      // 1 UINT16 for "Field Type" which is 3=SHORT (UINT16) for this entry
      sixthDirectoryEntry[3] = 3;
      // 1 UINT32 for "Count", set to 1 for this entry
      sixthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      sixthDirectoryEntry[9] = 2;

      try {
         writeFileHandle.write(sixthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Offsets to the data strip
      byte[] seventhDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 273=0x111 for this entry
      seventhDirectoryEntry[0] = 1;
      seventhDirectoryEntry[1] = 0x11;
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      seventhDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to the number of strips for this entry
      seventhDirectoryEntry[4] = (byte)(numberOfStrips >> 24 & 0xFF);
      seventhDirectoryEntry[5] = (byte)(numberOfStrips >> 16 & 0xFF);
      seventhDirectoryEntry[6] = (byte)(numberOfStrips >> 8 & 0xFF);
      // The strip count is written with all four bytes, unlike the offsets and sizes stored in
      // bytes 10-11.
      seventhDirectoryEntry[7] = (byte)(numberOfStrips & 0xFF);  
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset.
      // A single strip's offset fits the value field and is kept there.
      int stripOffsetsValue = numberOfStrips == 1 ? firstStripOffset : stripOffsetsOffset;
      seventhDirectoryEntry[10] = (byte)(stripOffsetsValue >> 8 & 0xFF);
      seventhDirectoryEntry[11] = (byte)(stripOffsetsValue & 0xFF);

      try {
         writeFileHandle.write(seventhDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Number of samples per pixel
      byte[] eighthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 277=0x115 for this entry
      eighthDirectoryEntry[0] = 1;
      eighthDirectoryEntry[1] = 0x15;
      // 1 UINT16 for "Field Type" which is 3=SHORT (UINT16) for this entry
      eighthDirectoryEntry[3] = 3;
      // 1 UINT32 for "Count", set to 1 for this entry
      eighthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      // Should be the same as the number of bits/sample values
      eighthDirectoryEntry[9] = BYTES_PER_PIXEL; // 3 bytes in each pixel

      try {
         writeFileHandle.write(eighthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Number of rows per strip
      byte[] ninthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 278=0x116 for this entry
      ninthDirectoryEntry[0] = 1;
      ninthDirectoryEntry[1] = 0x16;
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      ninthDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to 1 for this entry
      ninthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      ninthDirectoryEntry[8] = (byte)(rowsPerStrip >> 24 & 0xFF);
      ninthDirectoryEntry[9] = (byte)(rowsPerStrip >> 16 & 0xFF);
      ninthDirectoryEntry[10] = (byte)(rowsPerStrip >> 8 & 0xFF);
      ninthDirectoryEntry[11] = (byte)(rowsPerStrip & 0xFF);  

      try {
         writeFileHandle.write(ninthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Image data strip sizes
      byte[] tenthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 279=0x117 for this entry
      tenthDirectoryEntry[0] = 1;
      tenthDirectoryEntry[1] = 0x17;
      // 1 UINT16 for "Field Type" which is 4=LONG (UINT32) for this entry
      tenthDirectoryEntry[3] = 4;
      // 1 UINT32 for "Count", set to the number of strips for this entry
      tenthDirectoryEntry[4] = (byte)(numberOfStrips >> 24 & 0xFF);
      tenthDirectoryEntry[5] = (byte)(numberOfStrips >> 16 & 0xFF);
      tenthDirectoryEntry[6] = (byte)(numberOfStrips >> 8 & 0xFF);
      tenthDirectoryEntry[7] = (byte)(numberOfStrips & 0xFF);  
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset.
      // A single strip's byte count fits the value field and is kept there.
      int stripByteCountsValue = numberOfStrips == 1 ? height * width * BYTES_PER_PIXEL :
                                 stripByteCountsOffset;
      tenthDirectoryEntry[10] = (byte)(stripByteCountsValue >> 8 & 0xFF);
      tenthDirectoryEntry[11] = (byte)(stripByteCountsValue & 0xFF);

      try {
         writeFileHandle.write(tenthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // PelsPerInch horizontal
      byte[] eleventhDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 282=0x11A for this entry
      eleventhDirectoryEntry[0] = 1;
      eleventhDirectoryEntry[1] = 0x1A;
      // 1 UINT16 for "Field Type" which is 5=RATIONAL for this entry
      eleventhDirectoryEntry[3] = 5;
      // 1 UINT32 for "Count", set to 1 for this entry
      eleventhDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      // for the 8 byte long (64-bit) Resolution Data
      eleventhDirectoryEntry[10] = (byte)(xResolutionOffset >> 8 & 0xFF);
      // A RATIONAL is two LONGs (8 bytes) and must be stored by offset.
      eleventhDirectoryEntry[11] = (byte)(xResolutionOffset & 0xFF);

      try {
         writeFileHandle.write(eleventhDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // PelsPerInch vertical
      byte[] twelfthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 283=0x11B for this entry
      twelfthDirectoryEntry[0] = 1;
      twelfthDirectoryEntry[1] = 0x1B;
      // 1 UINT16 for "Field Type" which is 5=RATIONAL for this entry
      twelfthDirectoryEntry[3] = 5;
      // 1 UINT32 for "Count", set to 1 for this entry
      twelfthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      // for the 8 byte long (64-bit) Resolution Data
      twelfthDirectoryEntry[10] = (byte)(yResolutionOffset >> 8 & 0xFF);
      twelfthDirectoryEntry[11] = (byte)(yResolutionOffset & 0xFF);

      try {
         writeFileHandle.write(twelfthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // PelsPerInch unit
      byte[] thirteenthDirectoryEntry = new byte[IFD_FIELD_SIZE];
      // 1 UINT16 for "Field Tag" which is 296=0x128 for this entry
      thirteenthDirectoryEntry[0] = 1;
      thirteenthDirectoryEntry[1] = 0x28;
      // 1 UINT16 for "Field Type" which is 3=SHORT for this entry
      thirteenthDirectoryEntry[3] = 3;
      // 1 UINT32 for "Count", set to 1 for this entry
      thirteenthDirectoryEntry[7] = 1;
      // One UINT32 making up 4-bytes(32-bits) for "Field Value" or offset
      // Setting the resolution unit value to 2 (inch)
      thirteenthDirectoryEntry[9] = 2;

      try {
         writeFileHandle.write(thirteenthDirectoryEntry);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Offset field for the next directory. 0 if there is no other directory.
      byte[] emptyData = new byte[NEXT_IFD_OFFSET_SIZE];
      try {
         // A zero next-IFD offset ends the directory chain. These 4 bytes are counted in
         // bitsPerSampleOffset.
         writeFileHandle.write(emptyData);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Bits per sample data, 8 bits for each of the three colors
      byte[] bitsPerSampleData = new byte[BITS_PER_SAMPLE_SIZE];
      bitsPerSampleData[1] = 8;
      bitsPerSampleData[3] = 8;
      bitsPerSampleData[5] = 8;
      try {
         writeFileHandle.write(bitsPerSampleData);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Resolution Data (PelsPerInch)
      byte[] resolutionData = new byte[RESOLUTION_DATA_SIZE];
      // Resolution must be stored as two UINT32, set the numerator of the
      // fraction to 300 (the value 0x12C)
      resolutionData[2] = 1;
      resolutionData[3] = 0x2C;
      // Set the denominator of the fraction to 1
      resolutionData[7] = 1;
      try {
         writeFileHandle.write(resolutionData);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }
      // Same resolution value for xResolution as for yResolution
      try {
         // Written twice: the first copy lands at xResolutionOffset, the second at
         // yResolutionOffset.
         writeFileHandle.write(resolutionData);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // Encode the beginning of all data strips
      int currentOffsetValue = firstStripOffset;
      byte[] fourByteBuffer = new byte[OFFSET_BYTE_SIZE];
      for(int currentStrip = 0; currentStrip < numberOfStrips; currentStrip++) {
         fourByteBuffer[0] = (byte)(currentOffsetValue >> 24 & 0xFF);
         fourByteBuffer[1] = (byte)(currentOffsetValue >> 16 & 0xFF);
         fourByteBuffer[2] = (byte)(currentOffsetValue >> 8 & 0xFF);
         fourByteBuffer[3] = (byte)(currentOffsetValue & 0xFF);

         try {
            writeFileHandle.write(fourByteBuffer);
         } catch(java.io.IOException e) {
            saveStatus = ImageObserver.ERROR;
         }

         // Strips are contiguous, so each one starts a full stripSize after the previous one, even
         // though the last one is shorter.
         currentOffsetValue += stripSize;
      }
      
      // Encode the sizes of all strips except last
      fourByteBuffer[0] = (byte)(stripSize >> 24 & 0xFF);
      fourByteBuffer[1] = (byte)(stripSize >> 16 & 0xFF);
      fourByteBuffer[2] = (byte)(stripSize >> 8 & 0xFF);
      fourByteBuffer[3] = (byte)(stripSize & 0xFF);
      for(int currentStrip = 0; currentStrip < numberOfStrips - 1; currentStrip++) {
         try {
            writeFileHandle.write(fourByteBuffer);
         } catch(java.io.IOException e) {
            saveStatus = ImageObserver.ERROR;
         }
      }
      // Encode the size of the last strip, can differ from the other strip sizes
      int lastStripSize = (height - (numberOfStrips - 1) * rowsPerStrip) * width *
                           BYTES_PER_PIXEL;
      // Only the rows left over go in the last strip: height 100, 4 strips of 27 rows, width 100
      // gives (100 - 81) * 300 = 5700 bytes.
      fourByteBuffer[0] = (byte)(lastStripSize >> 24 & 0xFF);
      fourByteBuffer[1] = (byte)(lastStripSize >> 16 & 0xFF);
      fourByteBuffer[2] = (byte)(lastStripSize >> 8 & 0xFF);
      fourByteBuffer[3] = (byte)(lastStripSize & 0xFF);
      try {
         writeFileHandle.write(fourByteBuffer);
      } catch(java.io.IOException e) {
         saveStatus = ImageObserver.ERROR;
      }

      // WIDTH and HEIGHT mark the header as written. A write error above assigns ERROR, which
      // clears earlier status bits rather than adding to them.
      saveStatus |= ImageObserver.WIDTH | ImageObserver.HEIGHT; // Header saved

   } // setDimensions for TIFF


   public void setPixels(int x, int y, int w, int h, ColorModel colModel,
                         byte pixels[], int offset, int scanSize)
   {
      byte[] pixelData = new byte[w * h * BYTES_PER_PIXEL];

      // Storing the colors into the data stream from the ColorModel
      int rgbColor;
      int dataOffset;
      for (int row = 0; row < h; row++) {
         for (int col = 0; col < w; col++) {
            // Masking with 0xFF turns the signed byte into a color index from 0 to 255.
            rgbColor = colModel.getRGB(pixels[offset + row * scanSize
                                                    + col] & 0xFF);
            // Points at the last of the pixel's three bytes; the low color byte goes there, so the
            // bytes come out red, green, blue. Example: w 4, row 1, col 2 gives (6 * 3) + 2 = 20,
            // filling bytes 18, 19 and 20. The top byte of getRGB is never copied.
            dataOffset = (row * w + col) * BYTES_PER_PIXEL +
                         BYTES_PER_PIXEL - 1;
            for (int byteCounter = 0; byteCounter < BYTES_PER_PIXEL; byteCounter++)
               pixelData[dataOffset - byteCounter] = (byte)(rgbColor >>
                                                            byteCounter *
                                                            NBR_BITS_IN_BYTE &
                                                            0xFF);
         } // For col
      } // For row

      // Write pixeldata to file
      if (writeFileHandle != null) {
         try {
            // Each row goes to the place of its pixels, so neither the order nor the number of
            // the deliveries changes the file.
            for (int row = 0; row < h; row++) {
               writeFileHandle.getChannel().position(firstStripOffset +
                  ((long)(y + row) * imageWidth + x) * BYTES_PER_PIXEL);
               writeFileHandle.write(pixelData, row * w * BYTES_PER_PIXEL, w * BYTES_PER_PIXEL);
            }
         } catch(java.io.IOException e) {
            saveStatus = ImageObserver.ERROR;
         }
      }

      // Set even when the write failed or the file is not open; ERROR stays visible together with it.
      saveStatus |= ImageObserver.SOMEBITS; // Image data saved

   } // setPixels with byte[] pixels


   public void setPixels(int x, int y, int w, int h, ColorModel colModel,
                         int pixels[], int offset, int scanSize)
   {
      byte[] pixelData = new byte[w * h * BYTES_PER_PIXEL];

      // Storing the colors into the data stream from the ColorModel
      int rgbColor;
      int dataOffset;
      for (int row = 0; row < h; row++) {
         for (int col = 0; col < w; col++) {
            rgbColor = colModel.getRGB(pixels[offset + row * scanSize + col]);
            dataOffset = (row * w + col) * BYTES_PER_PIXEL +
                         BYTES_PER_PIXEL - 1;
            for (int byteCounter = 0; byteCounter < BYTES_PER_PIXEL; byteCounter++)
               pixelData[dataOffset - byteCounter] = (byte)(rgbColor >>
                                                            byteCounter *
                                                            NBR_BITS_IN_BYTE &
                                                            0xFF);
         } // For col
      } // For row

      // Write pixeldata to file
      if (writeFileHandle != null) {
         try {
            // Each row goes to the place of its pixels, so neither the order nor the number of
            // the deliveries changes the file.
            for (int row = 0; row < h; row++) {
               writeFileHandle.getChannel().position(firstStripOffset +
                  ((long)(y + row) * imageWidth + x) * BYTES_PER_PIXEL);
               writeFileHandle.write(pixelData, row * w * BYTES_PER_PIXEL, w * BYTES_PER_PIXEL);
            }
         } catch(java.io.IOException e) {
            saveStatus = ImageObserver.ERROR;
         }
      }

      saveStatus |= ImageObserver.SOMEBITS; // Image data saved

   } // setPixels with int[] pixels


   public void imageComplete(int status)
   {
      // The first completion ends the save, so no later frame is delivered to the closed stream.
      saveImage.getSource().removeConsumer(this);
      // Closes the file whatever status the producer reports, so a failed or aborted production
      // still ends the file here.
      if (writeFileHandle != null) {
         try {
            writeFileHandle.close();
         } catch(java.io.IOException e) {
            saveStatus = ImageObserver.ERROR;
         }
      }

      if (status == IMAGEERROR || status == IMAGEABORTED)
         saveStatus |= ImageObserver.ERROR; // Production failed
      saveStatus |= ImageObserver.ALLBITS; // Save completed

   } // imageComplete

} //TIFFImageSaver
