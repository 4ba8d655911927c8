/*
 * Runs the three command-line tools in turn on one jar. EvalActivate adds a registration entry,
 * GetRegInfo prints it, and RegActivate replaces it with the text given. After each change the jar
 * is read back to check that the other entries keep their contents and that there are three
 * entries.
 */
package fi.evveno.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ActivationToolsTest {

    @Test
    public void activateShowAndReplaceRegistration() throws Exception {
	// The package lies on the working directory's file system, where regpack.tmp is written.
	File pkg = new File("target/tools-test.jar");
	// The version entry that SerialNumberManager names and an unrelated file, which each tool must
	// carry over when it rewrites the jar.
	ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(pkg));
	zos.putNextEntry(new ZipEntry(SerialNumberManager.STR_VERSION_ENTRY_NAME));
	zos.write("1.0".getBytes());
	zos.putNextEntry(new ZipEntry("fi/evveno/Other.txt"));
	zos.write("other".getBytes());
	zos.close();

	EvalActivate.main(new String[] {pkg.getPath()});
	Map<String, String> entries = readEntries(pkg);
	assertEquals(3, entries.size());
	assertEquals("1.0", entries.get(SerialNumberManager.STR_VERSION_ENTRY_NAME));
	assertEquals("other", entries.get("fi/evveno/Other.txt"));
	String regInfo = entries.get(SerialNumberManager.STR_REG_INFO_ENTRY_NAME);
	// The registration's prefix ends with the version 1.0 written above, and the whole value must
	// pass verifySerialNumber.
	assertTrue(regInfo.startsWith("FADNJVG1.0-"));
	assertTrue(new SerialNumberManager().verifySerialNumber(regInfo));

	// System.out is swapped for a buffer to capture GetRegInfo's output. It is restored in
	// finally, so a failure does not leave later tests printing into the buffer.
	PrintStream stdout = System.out;
	ByteArrayOutputStream printed = new ByteArrayOutputStream();
	System.setOut(new PrintStream(printed, true));
	try {
	    GetRegInfo.main(new String[] {pkg.getPath()});
	} finally {
	    System.setOut(stdout);
	}
	// The registration must be printed first, ended by the platform line separator.
	assertTrue(printed.toString().startsWith(regInfo + System.lineSeparator()));

	// The replacement text is stored as given, although it is not a valid serial number.
	RegActivate.main(new String[] {pkg.getPath(), "replacement"});
	entries = readEntries(pkg);
	assertEquals(3, entries.size());
	assertEquals("other", entries.get("fi/evveno/Other.txt"));
	assertEquals("replacement", entries.get(SerialNumberManager.STR_REG_INFO_ENTRY_NAME));
    }

    /**
     * Reads the contents of a package's entries by name.
     */
    private Map<String, String> readEntries(File pkg) throws Exception {
	// LinkedHashMap keeps the entries in the order the jar lists them.
	Map<String, String> entries = new LinkedHashMap<String, String>();
	ZipInputStream zis = new ZipInputStream(new FileInputStream(pkg));
	ZipEntry entry;
	while ((entry = zis.getNextEntry()) != null) {
	    ByteArrayOutputStream content = new ByteArrayOutputStream();
	    byte[] buf = new byte[256];
	    int n;
	    // read returns -1 at the end of the current entry, which ends this loop; getNextEntry then
	    // moves on to the next entry.
	    while ((n = zis.read(buf)) > 0)
		content.write(buf, 0, n);
	    entries.put(entry.getName(), content.toString());
	}
	zis.close();
	return entries;
    }
}
