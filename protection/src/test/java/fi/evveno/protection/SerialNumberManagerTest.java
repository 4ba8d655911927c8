/*
 * Checks that an evaluation serial number from getSerialNumber verifies, and that it fails once
 * changed. The changes are its last character, its start moved 31 days back or one day ahead, and
 * the prefix alone. evaluationSerialNumberFrom builds the dated numbers by setting a manager's
 * fields directly.
 */
package fi.evveno.protection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class SerialNumberManagerTest {

    @Test
    public void evaluationSerialNumberIsValidOnlyIntactAndInItsPeriod() {
	String serNo = new SerialNumberManager().getSerialNumber("1.0", true);
	assertTrue(new SerialNumberManager().verifySerialNumber(serNo));

	char last = serNo.charAt(serNo.length() - 1);
	// The last character is stepped up by one, with '9' wrapping to '0', so the number differs in
	// one place only.
	String changed = serNo.substring(0, serNo.length() - 1) + (last == '9' ? '0' : (char) (last + 1));
	assertFalse(new SerialNumberManager().verifySerialNumber(changed));

	// The period must have begun and must be shorter than 31 days for both of these to fail.
	assertFalse(new SerialNumberManager().verifySerialNumber(evaluationSerialNumberFrom(-31)));
	assertFalse(new SerialNumberManager().verifySerialNumber(evaluationSerialNumberFrom(1)));
	assertFalse(new SerialNumberManager().verifySerialNumber("FADNJVG1.0"));
    }

    /**
     * Makes an evaluation serial number whose period begins the given number of days from now.
     */
    private String evaluationSerialNumberFrom(int days) {
	// Fields are copied from the Calendar as it gives them, so month stays zero-based and hour is
	// on the 24-hour clock.
	Calendar start = Calendar.getInstance();
	start.add(Calendar.DATE, days);
	SerialNumberManager snm = new SerialNumberManager();
	snm.version = "1.0";
	snm.year = start.get(Calendar.YEAR);
	snm.month = start.get(Calendar.MONTH);
	snm.day = start.get(Calendar.DAY_OF_MONTH);
	snm.hour = start.get(Calendar.HOUR_OF_DAY);
	snm.minutes = start.get(Calendar.MINUTE);
	snm.seconds = start.get(Calendar.SECOND);
	snm.type = snm.EVALUATION_VERSION_TYPE;
	return snm.makeSerialNoFromFields();
    }
}
