/*
 * Checks that an IndexColorModel wrapped in IndexColorModelSerializer comes back unchanged through
 * Java object serialization. The test builds three kinds of model: one with a transparent index,
 * one with partial alphas and one mixing partial and zero alphas. roundTrip writes each wrapper to
 * an in-memory ObjectOutputStream and reads it back, and assertSameModel compares the result with
 * the original. A null model checks the empty case.
 */
package fi.evveno.jis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class IndexColorModelSerializerTest {

    /**
     * Each colour component has one byte per palette entry, and the four arrays share indexes; the
     * last entry of each is above 127, so getRGB must read it back as 200, 201 or 202 rather than
     * as a negative byte.
     */
    private static final byte[] REDS = {0, 10, 20, (byte) 200};
    private static final byte[] GREENS = {1, 11, 21, (byte) 201};
    private static final byte[] BLUES = {2, 12, 22, (byte) 202};

    @Test
    public void roundTripKeepsColorsAndAlphas() throws Exception {
	// A transparent pixel is written as its index.
	IndexColorModel transparent = new IndexColorModel(8, 4, REDS, GREENS, BLUES, 2);
	assertSameModel(transparent, roundTrip(transparent));
	// Partial alphas with no fully transparent entry are written as an alpha array.
	IndexColorModel alphas = new IndexColorModel(8, 4, REDS, GREENS, BLUES,
						     new byte[] {(byte) 255, 100, 50, 1});
	assertSameModel(alphas, roundTrip(alphas));
	// Fully transparent entries beside a partial alpha are written as an alpha array too.
	IndexColorModel mixed = new IndexColorModel(8, 4, REDS, GREENS, BLUES,
						    new byte[] {0, 100, 0, (byte) 255});
	assertSameModel(mixed, roundTrip(mixed));
	// A serializer without a model reads back without one.
	assertNull(roundTrip(null));
    }

    private IndexColorModel roundTrip(IndexColorModel model) throws Exception {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	ObjectOutputStream out = new ObjectOutputStream(bytes);
	out.writeObject(new IndexColorModelSerializer(model));
	// Closing the object stream flushes its buffered data into the byte array; read before this,
	// toByteArray could lack the object.
	out.close();
	ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	return ((IndexColorModelSerializer) in.readObject()).getModel();
    }

    /**
     * Compares the map size, the transparent pixel, each entry's packed ARGB value and the alpha
     * table, so a model that keeps its colours but moves its transparency still fails.
     */
    private void assertSameModel(IndexColorModel expected, IndexColorModel actual) {
	assertEquals(expected.getMapSize(), actual.getMapSize());
	assertEquals(expected.getTransparentPixel(), actual.getTransparentPixel());
	for (int i = 0; i < expected.getMapSize(); i++)
	    assertEquals(expected.getRGB(i), actual.getRGB(i));
	// getAlphas fills an array the caller supplies, so each array is sized to its own model's map
	// size first.
	byte[] expectedAlphas = new byte[expected.getMapSize()];
	byte[] actualAlphas = new byte[actual.getMapSize()];
	expected.getAlphas(expectedAlphas);
	actual.getAlphas(actualAlphas);
	assertArrayEquals(expectedAlphas, actualAlphas);
    }
}
