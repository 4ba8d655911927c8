package fi.evveno.util;

/**
 * Conversions between unsigned integer values and byte arrays.
 */
public class ByteArrayConversion {

    /**
     * Writes a value into a byte array, most significant byte first.
     * @param value	The value to write.
     * @param bytes	The array to write into.
     * @param start	The index of the first byte written.
     * @param end	The index after the last byte written.
     */
    public static void uintAsBytesBE(long value, byte[] bytes, int start, int end) {
	for (int i = end - 1; i >= start; i--) {
	    bytes[i] = (byte) (value & 0xff);
	    value >>= 8;
	}
    }

    /**
     * Reads an unsigned integer from a byte array in the order PNG stores it,
     * first byte most significant.
     * @param bytes	The array to read from.
     * @param start	The index of the first byte read.
     * @param end	The index after the last byte read.
     * @return	The unsigned value of the bytes.
     */
    public static long bytesBEasUINT(byte[] bytes, int start, int end) {
	long value = 0;
	for (int i = start; i < end; i++)
	    value = (value << 8) | (bytes[i] & 0xff);
	return value;
    }
}
