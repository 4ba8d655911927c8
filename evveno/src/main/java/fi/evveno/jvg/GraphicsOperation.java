/*
 * Represents one recorded java.awt.Graphics call as a Serializable object holding an integer
 * operation code. The constants define the codes: NOP and VERSION at 0x0 and 0x1, one code for
 * each Graphics method from 0x20 upward, and SET_BG_COLOR after them. An instance holds only the
 * code, and nothing here checks that the stored value is one of the constants.
 */
package fi.evveno.jvg;

import java.io.Serializable;

/**<p>The class containing all the operation codes used to store
 * a <code>Graphics</code> method call as an object.</p>
 * 
 */
public class GraphicsOperation
	implements Serializable
{
	/**The no operation code.*/
	static public final int NOP = 0x0;
	/**The graphics operation version.*/
	static public final int VERSION = 0x1;

	/**The codes for each of the java.awt.Graphics methods,
	 * starting from 0x20.
	 * The method codes run without gaps from 0x20 to 0x3d, 30 values in all, so a code c names a
	 * Graphics method exactly when 0x20 <= c <= 0x3d.
	 */
	static public final int CLEAR_RECT = 0x20;
	static public final int CLIP_RECT = 0x21;
	static public final int COPY_AREA = 0x22;
	static public final int DRAW_3D_RECT = 0x23;
	static public final int DRAW_ARC = 0x24;
	static public final int DRAW_IMAGE_AT_POINT = 0x25;
	static public final int DRAW_IMAGE_IN_RECT = 0x26;
	static public final int DRAW_IMAGE_AT_POINT_WITH_BGCOLOR = 0x27;
	static public final int DRAW_IMAGE_IN_RECT_WITH_BGCOLOR = 0x28;
	static public final int DRAW_SUBIMAGE_IN_RECT = 0x29;
	static public final int DRAW_SUBIMAGE_IN_RECT_WITH_BGCOLOR = 0x2a;
	static public final int DRAW_LINE = 0x2b;
	static public final int DRAW_OVAL = 0x2c;
	static public final int DRAW_POLYGON = 0x2d;
	static public final int DRAW_POLYLINE = 0x2e;
	static public final int DRAW_RECT = 0x2f;
	static public final int DRAW_ROUND_RECT = 0x30;
	static public final int DRAW_STRING = 0x31;
	static public final int FILL_3D_RECT = 0x32;
	static public final int FILL_ARC = 0x33;
	static public final int FILL_OVAL = 0x34;
	static public final int FILL_POLYGON = 0x35;
	static public final int FILL_RECT = 0x36;
	static public final int FILL_ROUND_RECT = 0x37;
	static public final int SET_CLIP = 0x38;
	static public final int SET_COLOR = 0x39;
	static public final int SET_FONT = 0x3a;
	static public final int SET_PAINT_MODE = 0x3b;
	static public final int SET_XOR_MODE = 0x3c;
	static public final int TRANSLATE = 0x3d;

	/**The code for setting the background color of the Graphics.
	 * SET_BG_COLOR takes 0x3e, the next free value after TRANSLATE, which puts it outside the
	 * Graphics method range.
	 */
	static public final int SET_BG_COLOR = 0x3e;
	
	private final boolean OBLIGATORY_REGISTRATION = true;
	
	/**The operation code.*/
	private int operation;
	
	/**Constructs a new <code>GraphicsOperation</code> with
	 * the given input operation code.
	 * 
	 * @param initialOperation an <code>int</code> value declaring
	 * the operation being.
	 */
	public GraphicsOperation(int initialOperation)
	{
		// Any int is accepted, including values that match no constant.
		operation = initialOperation;
	}
	
	/**<p>Gets the operation code of this <code>GraphicsOperation</code>.</p>
	 * 
	 * @return an <code>int</code> giving the operation code (one of public
	 * constants of the <code>GraphicsOperation</code>).
	 */
	public int getOperation()
	{
		// Returns the code exactly as it was last stored, checked or not.
		return operation;
	}
	
	/**<p>Sets the operation code of this <code>GraphicsOperation</code>.</p>
	 * 
	 * @param inputOperation installed operation value.
	 */
	public void setOperation(int inputOperation)
	{
		// Replaces the code in place, so the same object can be reused for another operation.
		operation = inputOperation;
	}
}
