package fi.evveno.jvg;

import java.io.Serializable;

/**<p>The information of the EvvenoJVG API used to identify
 * a stream as a Java Vector Graphics data stream.</p>
 *
 */
class EvvenoJVGIdentifier
     implements Serializable
{
     /**Constructs a new <code>EvvenoJVGIdentifier</code> instance.
     */
     public EvvenoJVGIdentifier() {}
	
	/**The identifier string.*/
	private String identifierString = "Evveno JVG"; 
	/**The copyright string.*/
	private String copyright = "Copyright 1998 Example Software Ltd";
	/**The validate string.*/
	private String validateString = "";
	/**The validate code. */
	private int validateCode = 0x0;
}
