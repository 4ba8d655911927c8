package fi.evveno.protection;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Serial Number Manager.
 * Creates serial numbers and determines their validity, and verifies
 * the current package.
 */
public class SerialNumberManager {
    
    // Public
    public static final String STR_REG_VERIFICATION_FAILED = "Unregistered version or evaluation period expired!";
    
    // Protected
    protected static final String STR_REG_INFO_FILE_NAME = "RegInfo";
    protected static final String STR_REG_INFO_ENTRY_NAME = "fi/evveno/protection/" + STR_REG_INFO_FILE_NAME;
    protected static final String STR_TMP_PACKAGE_FILE_NAME = "regpack.tmp";
    protected static final String STR_VERSION_ENTRY_NAME = "Version.txt";
    protected final String STR_CONFIG_FILE_NAME = "config";
    protected final String STR_VERSION_TAG = "Version";
    protected final String STR_SERIAL_NO_TAG = "Serial#";
    protected final String STR_TAG_VALUE_SEPARATOR = ":";
    protected final String STR_COMPANY_CODE = "FADN";
    protected final String STR_PRODUCT_CODE = "JVG";
    protected final String STR_SER_NO_FIELD_SEPARATOR = "-";
    protected final int CHECKSUM_STR_LEN = 4;
    /**
     * Indicates an evaluation version type of package.
     */
    protected final int EVALUATION_VERSION_TYPE = 5;
    /**
     * Indicates a registered/actual version type of package.
     */
    protected final int REGISTERED_VERSION_TYPE = 8;
    /**
     * Indicates the evaluation period in days.
     */
    protected final int EVALUATION_DAYS = 30;
    
    // Stored serial number information.
    protected String companyCode;
    protected String productCode;
    protected String version;
    protected int year;
    protected int month;
    protected int day;
    protected int hour;
    protected int minutes;
    protected int seconds;
    protected int type;
    protected int checksum;
    
    /**
     * Caches the information about the current package.
     */
    private static boolean currentPackageIsVerified = false;
      
    /**
     * Returns if the current package is verified.
     * @return If the current package is verified will return true, otherwise false.
     */
    public boolean verifyCurrentPackage() {
        if (currentPackageIsVerified)
            return true;
        
        byte buf[] = new byte[1024];
        
        URL regInfoURL = getClass().getResource(STR_REG_INFO_FILE_NAME);
        if (regInfoURL != null) {
            try {
                // Open the registration info resource.
                InputStream openStream = regInfoURL.openStream();

                int bytesRead = openStream.read(buf);
                String serNo = new String(buf, 0, bytesRead);
                
                if (!verifySerialNumber(serNo))
                    return false;
                }
                catch (Exception ioe) { return false; }
        }
        else {
            return false;
        }
        
        // This package is verified.
        currentPackageIsVerified = true;
        
        return true;
    }
    
    /**
     * Returns a person-friendly serial number string given the version and if it is actual or evaluation only.
     * @param version Version of package.
     * @param isEvaluation Evaluation versions are only valid for a specified time period.
     * @return A string containing the serial number, e.g.: FADX200ABC23-185238110519008224
     */
    public String getSerialNumber(String version, boolean isEvaluation) {
        // Get current date and time, established a reference for the beginning of validation period.
        Calendar now = Calendar.getInstance();
        
        // Dates and times.
        this.version = version;
        this.seconds = now.get(Calendar.SECOND);
        this.year = now.get(Calendar.YEAR);
        this.minutes = now.get(Calendar.MINUTE);
        this.month = now.get(Calendar.MONTH);
        this.hour = now.get(Calendar.HOUR_OF_DAY);
        this.day = now.get(Calendar.DAY_OF_MONTH);
        if (isEvaluation)
            this.type = EVALUATION_VERSION_TYPE;
        else
            this.type = REGISTERED_VERSION_TYPE;
        
        return makeSerialNoFromFields();
    }
    
    
    /**
     * Returns if the serial number is pertient to the current version package or not.
     * @param serNo The serial number string (e.g.: FADX200ABC23-185238110519008224).
     * @return If the serial number is valid for this package then the return value will be true,
     *         otherwise false.
     */
    public boolean verifySerialNumber(String serNo) {
        // Get the fields.
        if (!getFieldsFromSerialNo(serNo))
            return false;
    
        // To verify the validity of the serial number, first we need to check if
        // the checksum is correct.
        String checksumStr = String.valueOf(calcChecksum());
        // The checksum part of the serial number can't be longer than specified by CHECKSUM_STR_LEN.
        int startPos = Math.max(0, checksumStr.length()-CHECKSUM_STR_LEN);
        checksumStr = checksumStr.substring(startPos);
        // Check if our decoded checksum is the one inside our serial number.
        if ((new Integer(checksumStr)).intValue() != checksum)
            return false;
        
        // Now we must check the validity date of the serial number,
        // unless it is a registered version.
        if (type != REGISTERED_VERSION_TYPE) {
            Calendar now = Calendar.getInstance();
            // The serial number holds only the last two digits of the year.
            int fullYear = now.get(Calendar.YEAR) / 100 * 100 + year;
            GregorianCalendar start = new GregorianCalendar(fullYear, month, day, hour, minutes, seconds);
            if (now.before(start))
                return false;
            else {
                start.add(Calendar.DATE, EVALUATION_DAYS);
                if (now.after(start))
                    return false;
            }
        }
        
        // Serial number seems ok.
        return true;
    }
    
    // ------------------------------------- Protected methods -------------------------------------
    
    /**
     * Returns the serial number string representation using the serial number fields.
     * @return A string containing the serial number, e.g.: FADX200ABC23-185238110519008224
     */
    protected String makeSerialNoFromFields() {
        // First determine the length of the String.
        int serNoLen = STR_COMPANY_CODE.length() +
                STR_PRODUCT_CODE.length() +
                version.length() +
                STR_SER_NO_FIELD_SEPARATOR.length() +
                6 +     // Time & date
                STR_SER_NO_FIELD_SEPARATOR.length() +
                6 +     // Time & date, continued
                1 +     // Type
                CHECKSUM_STR_LEN; // Checksum
        
        // Create a StringBuffer with the above length for performance-reasons.
        StringBuffer sb = new StringBuffer(serNoLen);
        // Now append the fields one by one to create the serial number.
        sb.append(STR_COMPANY_CODE);
        sb.append(STR_PRODUCT_CODE);
        sb.append(version);
        sb.append(STR_SER_NO_FIELD_SEPARATOR);
        // Seconds
        String fieldStr = String.valueOf(seconds);
        if (fieldStr.length() < 2) sb.append('0'); // Pad with a zero if the String is shorter than 2 chars
        sb.append(fieldStr);
        // Years
        fieldStr = String.valueOf(year);
        // Cut when too long.
        if (fieldStr.length() > 3) fieldStr = fieldStr.substring(2);
        // Pad with 0s when too short.
        if (fieldStr.length() < 2) sb.append('0');
        // The year field should be a 2-character integer value.
        year = new Integer(fieldStr).intValue();
        sb.append(fieldStr);
        // Minutes
        fieldStr = String.valueOf(minutes);
        if (fieldStr.length() < 2) sb.append('0');
        sb.append(fieldStr);
        sb.append(STR_SER_NO_FIELD_SEPARATOR);
        
        // Month
        fieldStr = String.valueOf(month);
        if (fieldStr.length() < 2) sb.append('0');
        sb.append(fieldStr);
        // Hour
        fieldStr = String.valueOf(hour);
        if (fieldStr.length() < 2) sb.append('0');
        sb.append(fieldStr);
        // Day
        fieldStr = String.valueOf(day);
        if (fieldStr.length() < 2) sb.append('0');
        sb.append(fieldStr);
        // Type
        sb.append(String.valueOf(type));
        
        // Checksum
        checksum = calcChecksum();
        fieldStr = String.valueOf(checksum);
        // Pad with zeros.
        for (int i=0; i<CHECKSUM_STR_LEN-fieldStr.length(); i++)
            sb.append('0');
        // Check if too long and cut.
        sb.append(fieldStr.substring(Math.max(0, fieldStr.length()-CHECKSUM_STR_LEN)));
        
        // All fields are added, the serial number string is ready, so extract and return.
        return new String(sb);
    }
    
    /**
     * Will populate the information fields of this class with information extracted from the serial number string.
     * @param serNo The string containing the serial number.
     * @return If the serial number is valid in format (structure) then will return true, otherwise false.
     */
    protected boolean getFieldsFromSerialNo(String serNo) {
        int separatorPos;
        String subStr;
        
        // Read the fields from the serial number String.
        try {
            // First find the position of the separator.
            separatorPos = serNo.indexOf(STR_SER_NO_FIELD_SEPARATOR);
            // Get the substring from the separator and on.
            subStr = serNo.substring(separatorPos + 1);
            // Get the company code.
            int pos = 0;
            companyCode = serNo.substring(pos, STR_COMPANY_CODE.length());
            // Get the product code.
            pos += STR_COMPANY_CODE.length();
            productCode = serNo.substring(pos, pos + STR_PRODUCT_CODE.length());
            // Get version.
            pos += STR_PRODUCT_CODE.length();
            version = serNo.substring(pos, separatorPos);
        }
        catch (StringIndexOutOfBoundsException nfe) {
            return false;
        }
        
        try {
            seconds = (new Integer(subStr.substring(0, 2))).intValue();
            year = (new Integer(subStr.substring(2, 4))).intValue();
            minutes = (new Integer(subStr.substring(4, 6))).intValue();
            month = (new Integer(subStr.substring(7, 9))).intValue();
            hour = (new Integer(subStr.substring(9, 11))).intValue();
            day = (new Integer(subStr.substring(11, 13))).intValue();
            type = (new Integer(subStr.substring(13, 14))).intValue();
            checksum = (new Integer(subStr.substring(14, 18))).intValue();
        }
        catch (NumberFormatException nfe) {
            return false;
        }
        
        return true;
    }
    
    /**
     * The checksum of a serial number depends on the various date fields and the type.
     */
    private int calcChecksum() {
        return (seconds*4 + minutes*2 + hour*4 + year + month*4 + day + type*3)*679/29;
    }
}
