package fi.evveno.protection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility to display the registration information from various packages.
 */
public class GetRegInfo {

    public static void main(String args[]) {
        byte buf[] = new byte[1024];
        
        // Serial number manager.
        SerialNumberManager snm = new SerialNumberManager();

        if (args.length < 1) {
            // We need to know the package file.
            System.err.println("Required input arguments: <package file path>");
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

            ZipEntry entry;

            // Read the zip contents.
            while ((entry = zis.getNextEntry()) != null) {
                // Store entry name.
                String entryName = entry.getName();

                // Read the contents of the entry.
                int bytesRead;
                while ((bytesRead = zis.read(buf)) >= 0) {
                    // Get registration information.
                    if (entryName.equals(SerialNumberManager.STR_REG_INFO_ENTRY_NAME)) {
                        // Get the string form of the bytes.
                        String regInfo = new String(buf, 0, bytesRead);
                        System.out.println(regInfo);
                    }
                }
                
                // Close stream
                zis.closeEntry();
            }

            // Close zip streams.
            zis.close();
            fos.close();
        }
        catch (IOException ioe) { System.err.println(ioe); }
        
        System.out.println("Operation completed successfully!");
    }
}
