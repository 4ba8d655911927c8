package fi.evveno.jvg;

import java.io.Serializable;
import java.util.Date;

/**<p>General base class for headers used in JVG data files.</p>
 * 
 */
public abstract class JVGHeader
	implements Serializable
{
	/**The version of JVG used to write out this file.*/
	public String idJVGVersion;
	/**The name of the application creating the file.*/
	public String creator;
	/**The time of file creation.*/
	public Date creationTime;
	
	/**Version of the running Java.*/
	public String javaVersion;
	/**The vendor of the Java in use.*/
	public String javaVendor;
	/**The vendor URL of the Java in use.*/
	public String javaVendorURL;
	/**The name of running operation system.*/
	public String osName;
	/**Description of running OS architecture.*/
	public String osArch;
	/**The version of running OS.*/
	public String osVersion;
}
