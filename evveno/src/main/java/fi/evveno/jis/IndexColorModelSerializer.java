package fi.evveno.jis;

import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A class for persistence of IndexColorModels.
 */
public class IndexColorModelSerializer implements Serializable {

/**
 * The IndexColorModel which is being serialized or has been unserialized.
 */
    IndexColorModel model;

    /**
     * A dummy static main method, just in case this is run as an application...
     * @param argv	Array of command-line arguments, un-used.
     */
    public static void main(String argv[]) {
	System.exit(0);
    }

    /**
     * Constructs an IndexColorModelSerializer.
     */
    public IndexColorModelSerializer() {}

    /**
     * Constructs an IndexColorModelSerializer for a given IndexColorModel object.
     * @param model	The IndexColorModel which is to be serialized later. 
     */
    public IndexColorModelSerializer(IndexColorModel model) {
	this.model = model;
    }

    /**
     * Gets the IndexColorModel which is being serialized or has been unserialized.
     * @return	The current model.
     */
    public IndexColorModel getModel() {
	return model;
    }

    /**
     * Sets the IndexColorModel to be serialized.
     * @param model	The model to be set.
     */
    public void setModel(IndexColorModel model) {
	this.model = model;
    }

    /**
     * Serialization helper method.
     * @param out	The ObjectOutputStream to write to.
     * @exception IOException
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	// With no model, a null alone is written for this object.
	if (model == null) {
	    out.writeObject(null);
	    return;
	}
	int len = model.getMapSize();
	byte[] r = new byte[len];
	byte[] g = new byte[len];
	byte[] b = new byte[len];
	model.getReds(r);
	// The order red, green, blue, then one last object must match the reads in readObject.
	out.writeObject(r);
	model.getGreens(g);
	out.writeObject(g);
	model.getBlues(b);
	out.writeObject(b);
	// A transparent index is written as an Integer instead of an alpha array when all other
	// entries are opaque, and readObject tells the two apart by type alone.
	byte[] a = new byte[len];
	model.getAlphas(a);
	int opaque = 0;
	for (int i = 0; i < len; i++)
	    if (a[i] == (byte) 255) opaque++;
	if (model.getTransparentPixel() >= 0 && opaque == len - 1) {
	    out.writeObject(new Integer(model.getTransparentPixel()));
	} else {
	    out.writeObject(a);
	}
    }

    /**
     * Serialization helper method.
     * @param in	The ObjectInputStream to read from.
     * @exception IOException
     * @exception ClassNotFoundException
     */
    private void readObject(ObjectInputStream in) 
				throws IOException, ClassNotFoundException {
	byte[] r = (byte[]) in.readObject();
	if (r == null) return;	// No model was serialized
	byte[] g = (byte[]) in.readObject();
	byte[] b = (byte[]) in.readObject();
	Object o = in.readObject();
	if (o instanceof Integer) {
	    // Pixel size is fixed at 8 bits, and the map size comes from the red array's length, so
	    // all arrays are expected to be that long.
	    model = new IndexColorModel(8, r.length, r, g, b,
								((Integer) o).intValue());
	} else {
	    byte[] a = (byte[]) o;
	    model = new IndexColorModel(8, r.length, r, g, b, a);
	}
    }
}
