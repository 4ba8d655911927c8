package fi.evveno.protection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Utility to activate the protection scheme with an actual registration serial number.
 */
public class RegActivate {
    
    public static void main(String args[]) {
        byte buf[] = new byte[1024];

        // Serial number manager.
        SerialNumberManager snm = new SerialNumberManager();

        if (args.length < 2) {
            // We need to know the package file.
            System.err.println("Required input arguments: <package file path> <serial number>");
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
                boolean write = true;
                
                // Store entry name.
                String entryName = entry.getName();

                // Create new entry on the destination zip stream.
                if (entryName.equals(SerialNumberManager.STR_REG_INFO_ENTRY_NAME))
                    write = false;
                if (write)
                    zos.putNextEntry(new ZipEntry(entryName));

                // Write the contents of the entry.
                int bytesRead;
                while ((bytesRead = zis.read(buf)) >= 0) {
                    if (write)
                        zos.write(buf, 0, bytesRead);
                }
                
                // Close streams.
                if (write)
                    zos.closeEntry();
                zis.closeEntry();
            }

            // Add the Registration Info entry into the archive.
            zos.putNextEntry(new ZipEntry(SerialNumberManager.STR_REG_INFO_ENTRY_NAME));
            zos.write(args[1].getBytes());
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
