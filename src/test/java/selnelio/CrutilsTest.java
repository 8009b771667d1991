/*
 * Tests crutils helpers one at a time, each called with fixed input and its result compared with
 * exact strings or regular expressions. The trimming and replacement checks are pure string tests.
 * The log and console checks capture output in memory and build their date part from the clock
 * with today. The email and file-walk checks show how bad addresses are reported and which file
 * names are collected.
 */
package selnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The crutils jobs that need no server. */
public class CrutilsTest {

    /**
     * Runs once before the class. crutils.smtpServer is static and shared, so the other test
     * classes set the same value.
     */
    @BeforeClass
    public static void mailStaysHere() {
        crutils.smtpServer = "localhost";
    }

    @Test
    public void lrTrimStripsBothEnds() {
        // Spaces, tabs, CR and LF are stripped only at the ends; the double space inside is kept.
        assertEquals("a  b", crutils.lrTrim(" \t a  b \r\n"));
    }

    @Test
    public void replaceIsLiteralAndDoesNotRescanInsertedText() {
        assertEquals("a+b+c", crutils.replace("a-b-c", "-", "+"));
        // A star would be a regex metacharacter, so x.y shows that the target is taken literally.
        assertEquals("x.y", crutils.replace("x*y", "*", "."));
        // Replacing a with aa gives aaaa and does not loop, so the scan must resume after each
        // inserted copy instead of rescanning it.
        assertEquals("aaaa", crutils.replace("aa", "a", "aa"));
        // In aaa the first aa matches at index 0 and the search resumes at index 2, so the
        // overlapping match is skipped and the result is Xa.
        assertEquals("Xa", crutils.replace("aaa", "aa", "X"));
        assertEquals("none", crutils.replace("none", "q", "r"));
    }

    @Test
    public void logLinesCarryTimeAndDate() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream log = new DataOutputStream(bytes);
        crutils.logTime(log, "first");
        crutils.logDateTime(log, "second");
        // Splits on a bare LF because each line must match its pattern in full, so neither log
        // helper may end a line with CR LF.
        String[] lines = bytes.toString().split("\n");
        assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d - first"));
        // logDateTime is expected to put the zero-padded year-month-day and a comma before the
        // time, then a dash before the text.
        assertTrue(lines[1], lines[1].matches(today(true) + ", \\d\\d:\\d\\d:\\d\\d - second"));
    }

    @Test
    public void markLinesGoToStandardOutput() {
        // System.out is swapped for a buffer and restored in finally, so a failing call cannot
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            crutils.markTime("third");
            crutils.markDateTime("fourth");
        } finally {
            System.setOut(out);
        }
        // An optional CR is allowed because output through a PrintStream may end lines with the
        // platform separator.
        String[] lines = bytes.toString().split("\r?\n");
        // markTime is expected to use the short unpadded month/day form and no dash; month 3, day
        // 7 gives 3/7 followed by the time.
        assertTrue(lines[0], lines[0].matches(today(false) + " \\d\\d:\\d\\d:\\d\\d third"));
        assertTrue(lines[1], lines[1].matches(today(true) + ", \\d\\d:\\d\\d:\\d\\d - fourth"));
    }

    /**
     * Builds the date from the current clock. With full set it gives zero-padded year-month-day,
     * so month 3 and day 7 become 03 and 07; without it, unpadded month/day.
     */
    private static String today(boolean full) {
        Calendar cal = new GregorianCalendar();
        // Calendar.MONTH counts from 0, so one is added.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        if (!full)
            return month + "/" + day;
        return cal.get(Calendar.YEAR) + "-" + (month < 10 ? "0" : "") + month + "-"
                + (day < 10 ? "0" : "") + day;
    }

    @Test
    public void validateEmailKeepsGoodRefusesBadAndTurnsSemicolons() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream log = new DataOutputStream(bytes);
        // Blanks around a single good address are trimmed.
        assertEquals("ann@example.org", crutils.validateEmail("  ann@example.org ", log));
        // A semicolon between addresses comes back as a comma.
        assertEquals("ann@example.org,bo@example.org",
                crutils.validateEmail("ann@example.org;bo@example.org", log));
        assertEquals("", crutils.validateEmail("not an address", log));
        // A null log is accepted. The domain without a dot is refused, and no line is written
        // because no log was given.
        assertEquals("", crutils.validateEmail("ann@nodot", null));
        // Only the refusal that was given a log appears, ending in a newline.
        assertEquals("Can not validate email address not an address\n", bytes.toString());
    }

    @Test
    public void visitAllFilesCollectsXmlFiles() throws Exception {
        // The tree lives under target and is reused across runs; mkdirs and the overwriting
        // streams make a rerun harmless.
        File top = new File("target/visit-test");
        new File(top, "sub").mkdirs();
        String[] names = { "a.xml", "sub/b.xml.bak", "c.txt", ".xml", "D.XML" };
        for (int i = 0; i < names.length; i++)
            new FileOutputStream(new File(top, names[i])).close();
        List found = crutils.visitAllFiles(top, new ArrayList());
        Collections.sort(found);
        List expected = new ArrayList();
        expected.add(new File(top, "a.xml").getPath());
        expected.add(new File(top, "sub/b.xml.bak").getPath());
        // Only the two names holding lowercase .xml after other characters are expected. c.txt,
        // the bare .xml and the upper-case D.XML are left out, and the sub entry shows that the
        // walk enters subdirectories.
        assertEquals(expected, found);
    }
}
