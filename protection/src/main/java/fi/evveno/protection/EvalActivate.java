package fi.evveno.protection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility to activate the protection scheme with an evaluation serial number.
 */
public class EvalActivate {

    public static void main(String args[]) {
        byte buf[] = new byte[1024];

        // Will hold the version info.
        String version = "", buffer = "";

        // Serial number manager.
        SerialNumberManager snm = new SerialNumberManager();

        if (args.length < 1) {
            // We need to know the package file.
            System.err.println("No package path given as argument!");
            System.exit(1);
        }

        // Open the package file.
        File pkgFile = new File(args[0]);
        if (!pkgFile.exists()) {
            System.err.println("Package file not found!");
            System.exit(1);
        }

        try {
            FileInputStream fos = new FileInputStream(pkgFile);
            ZipInputStream zis = new ZipInputStream(fos);

            // Create a temp file to hold the new package contents.
            File dstFile = new File(SerialNumberManager.STR_TMP_PACKAGE_FILE_NAME);
            FileOutputStream out = new FileOutputStream(dstFile);
            ZipOutputStream zos = new ZipOutputStream(out);

            ZipEntry entry;

            // Read the zip contents and write each entry to the temp file.
            while ((entry = zis.getNextEntry()) != null) {
                // Create new entry on the destination.
                zos.putNextEntry(new ZipEntry(entry.getName()));

                // Write the contents of the entry.
                int bytesRead;
                while ((bytesRead = zis.read(buf)) >= 0) {
                    // Get version info.
                    if (entry.getName().equals(SerialNumberManager.STR_VERSION_ENTRY_NAME)) {
                        // Get the string form of the bytes.
                        version = new String(buf, 0, bytesRead);

                        // Find a newline.
                        int lineEnd;
                        for (lineEnd=0; lineEnd<version.length(); lineEnd++) {
                            if (version.charAt(lineEnd) == '\n') break;
                        }
                        // This is the String contained in the line.
                        if (lineEnd < version.length())
                            version = version.substring(0, lineEnd-1);
                    }
                    // Write to temp file.
                    zos.write(buf, 0, bytesRead);
                }
                
                // Close zipstreams.
                zis.closeEntry();
                zos.closeEntry();
            }

            // Add the Registration Info entry into the archive.
            zos.putNextEntry(new ZipEntry(SerialNumberManager.STR_REG_INFO_ENTRY_NAME));
            String serialNo = snm.getSerialNumber(version, true);
            zos.write(serialNo.getBytes());
            zos.closeEntry();

            // Close zip streams.
            zis.close();
            fos.close();
            zos.close();
            out.close();

            // Remove the original package file.
            pkgFile.delete();
            // Rename temp file to original package name.
            if (!dstFile.renameTo(pkgFile)) {
                // Ooops.
                System.err.println("Error renaming the new package file!");
                System.err.println("Try doing it manually instead: " +
                        "rename " + SerialNumberManager.STR_TMP_PACKAGE_FILE_NAME + " " + args[0]);
                System.exit(1);
            }
        }
        catch (IOException ioe) { System.err.println(ioe); }
        
        System.out.println("Operation completed successfully!");
    }
}
