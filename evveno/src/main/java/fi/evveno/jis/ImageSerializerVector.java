package fi.evveno.jis;

import java.io.Serializable;
import java.util.Vector;

/**
 * A vector subclass for holding serialized state information.
 */
public class ImageSerializerVector extends Vector implements Serializable {
    /**
     * Constructs a new ImageSerializerVector.
     * @param capacity	The initial capacity of the vector.
     */
    public ImageSerializerVector(int capacity) {
	// Capacity is only a starting size; the vector still grows past it.
	super(capacity);
    }
}
