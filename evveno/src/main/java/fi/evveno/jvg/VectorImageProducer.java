package fi.evveno.jvg;

/**<p>General base class for the producers of JVG images.</p>
 *
 */
public abstract class VectorImageProducer
{
}
