/*
 * Static helpers for a reporting job: they write time-stamped lines to a DataOutputStream log or
 * to standard output, replace and trim strings, collect .xml file paths, send SMTP mail with file
 * attachments, resolve report recipients from a JDBC members database, and move files over FTP.
 * The recipient lookups read each member's address and apply redirects from a relationship table
 * and per-program overrides. They pass every address through validateEmail and return a
 * comma-joined string that InternetAddress.parse in sendMessage accepts as a recipient list.
 * Database and FTP failures are reported by mailing the crAdmin argument through sendMessage, so
 * those paths also depend on the SMTP host in smtpServer. The mail, database, FTP and log methods
 * catch their own exceptions and print them, reporting failure through an empty string, false, a
 * partial result, or not at all.
 */
package selnelio;

import com.mysql.jdbc.Driver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Every member is static, and smtpServer is the only state shared between calls.
 */
public class crutils {
    /**
     * Read by each sendMessage overload, which copies it into the mail.smtp.host system property
     * before it gets a mail session. It is static and not final, so any code in this package can
     * reassign it, and every later call reads the new value.
     */
    static String smtpServer = "172.20.1.21";

    // Left and Right Trims
    public static String lrTrim(String source) {
        // \s covers only space, tab, newline, vertical tab, form feed and carriage return, so " a
        // b\t" becomes "a b" with the inner space kept and other Unicode spaces left in place. A
        // null source throws NullPointerException.
        String cleaned = source.replaceAll("^\\s+", "");
        cleaned = cleaned.replaceAll("\\s+$", "");
        return cleaned;
    }

    /**
     * Writes "HH:MM:SS - message" and a newline, using the current local time from a new
     * GregorianCalendar. DataOutputStream.writeBytes keeps only the low eight bits of each char,
     * so text outside Latin-1 is altered in the log. Any write failure, including a null log, is
     * printed and swallowed, so callers never see it.
     */
    public static void logTime(DataOutputStream log, String message) {
        // The "00" pattern pads to at least two digits: 7 becomes "07" and 23 stays "23".
        DecimalFormat zeropad = new DecimalFormat("00");
        Calendar cal = new GregorianCalendar();
        try {
            String HH = zeropad.format(cal.get(Calendar.HOUR_OF_DAY));
            String MI = zeropad.format(cal.get(Calendar.MINUTE));
            String SE = zeropad.format(cal.get(Calendar.SECOND));
            log.writeBytes(HH + ":" + MI + ":" + SE + " - " + message + "\n");
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Writes the same line as logTime with the date in front, as "YYYY-MM-DD, HH:MM:SS - message".
     * Failures are printed and swallowed in the same way.
     */
    public static void logDateTime(DataOutputStream log, String message) {
        DecimalFormat zeropad = new DecimalFormat("00");
        Calendar cal = new GregorianCalendar();
        try {
            String YR = cal.get(Calendar.YEAR) + "";
            // Calendar.MONTH counts from zero, so January is 0 and the + 1 turns it into "01".
            String MN = zeropad.format(cal.get(Calendar.MONTH) + 1);
            String DY = zeropad.format(cal.get(Calendar.DAY_OF_MONTH));
            String HH = zeropad.format(cal.get(Calendar.HOUR_OF_DAY));
            String MI = zeropad.format(cal.get(Calendar.MINUTE));
            String SE = zeropad.format(cal.get(Calendar.SECOND));

            log.writeBytes(YR + "-" + MN + "-" + DY + ", " + HH + ":" + MI
                    + ":" + SE + " - " + message + "\n");
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Prints "M/D HH:MM:SS message" to standard output. Month and day are not padded while the
     * time is, so March 7 at 9:05:02 prints as "3/7 09:05:02 message". There is no dash before the
     * message, unlike the other time stamps.
     */
    public static void markTime(String message) {
        DecimalFormat zeropad = new DecimalFormat("00");
        Calendar cal = new GregorianCalendar();
        // Java evaluates + from left to right, so the month and 1 are added as ints before the
        // string is formed: a Calendar month of 2 becomes "3", not "21".
        String MONTH = cal.get(Calendar.MONTH) + 1 + "";
        String DAY = cal.get(Calendar.DAY_OF_MONTH) + "";
        String HH = zeropad.format(cal.get(Calendar.HOUR_OF_DAY));
        String MI = zeropad.format(cal.get(Calendar.MINUTE));
        String SE = zeropad.format(cal.get(Calendar.SECOND));
        System.out.println(MONTH + "/" + DAY + " " + HH + ":" + MI + ":" + SE
                + " " + message);
    }

    /**
     * Prints the same layout as logDateTime, but to standard output and without a log stream.
     */
    public static void markDateTime(String message) {
        DecimalFormat zeropad = new DecimalFormat("00");
        Calendar cal = new GregorianCalendar();
        String YR = cal.get(Calendar.YEAR) + "";
        String MN = zeropad.format(cal.get(Calendar.MONTH) + 1);
        String DY = zeropad.format(cal.get(Calendar.DAY_OF_MONTH));
        String HH = zeropad.format(cal.get(Calendar.HOUR_OF_DAY));
        String MI = zeropad.format(cal.get(Calendar.MINUTE));
        String SE = zeropad.format(cal.get(Calendar.SECOND));

        System.out.println(YR + "-" + MN + "-" + DY + ", " + HH + ":" + MI
                + ":" + SE + " - " + message);

    }

    /**
     * Replaces every occurrence of pattern as literal text, not as a regex, so characters such as
     * '.' or '$' need no escaping. pattern must be non-empty: indexOf finds an empty string at s
     * on every pass, s never advances, and the loop never ends. A null str or pattern throws
     * NullPointerException.
     */
    public static String replace(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        // Each pass copies the text from s up to the match at e, then the replacement, and moves s
        // past the match, so matches never overlap. Tracing replace("a-b-c", "-", "+"): e=1 gives
        // "a+" and s=2, e=3 gives "b+" and s=4, then indexOf returns -1. Replacing "aa" in "aaa"
        // makes one replacement and keeps the last "a".
        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            result.append(replace);
            s = e + pattern.length();
        }
        // Adds the tail after the last match, or the whole string when nothing matched.
        result.append(str.substring(s));
        return result.toString();
    }

    /**
     * Sends an HTML body with optional attachments and returns true only when Transport.send
     * returns normally. On failure it logs the exception text first and the stack trace second.
     * Errors while writing to the log, including a null log, are ignored, and the method still
     * returns false.
     */
    public static boolean sendMessage(String recipients, String sender,
            String subject, String content, String attachments,
            DataOutputStream log) {
        boolean result = false;
        String contentMime = "text/html";

        MimeBodyPart mbp;
        // System.getProperties returns the JVM-wide properties object itself, so setting
        // mail.smtp.host here changes that property for the whole process.
        // Session.getDefaultInstance creates one session per JVM and hands the same session to
        // later calls.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpServer);
        // Get a session
        Session session = Session.getDefaultInstance(props, null);
        // Construct the message
        MimeMessage message = new MimeMessage(session);
        // Set From and To and subject and body
        try {
            message.setFrom(new InternetAddress(sender));
            // InternetAddress.parse splits a comma-separated list, so the joined string from
            // getRecips can be passed straight in. A malformed list throws, which skips the send
            // and leaves result false.
            InternetAddress[] toAddresses = InternetAddress.parse(recipients);
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            message.setSubject(subject);
            // The body is the first part, and the attachments follow as further parts in the order
            // they appear in the list.
            Multipart mp = new MimeMultipart();
            mbp = new MimeBodyPart();
            mbp.setContent(content, contentMime);
            mp.addBodyPart(mbp);
            if (null != attachments) {
                // Walks the comma-separated attachment paths. For "a.pdf,b.xml" the loop finds the
                // comma at 5, attaches "a.pdf" and sets StartIndex to 6; the check after the loop
                // then attaches the tail "b.xml". Paths are not trimmed, so "a.pdf, b.xml" names
                // the file " b.xml" with a leading space. An empty string adds no attachment.
                int StartIndex = 0;
                int PosIndex = 0;
                // It's meant to be a list separated by commas
                while (-1 != (PosIndex = attachments.indexOf(",", StartIndex))) {
                    MimeBodyPart mbp1 = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(attachments
                            .substring(StartIndex, PosIndex));
                    mbp1.setDataHandler(new DataHandler(fds));
                    // FileDataSource.getName returns only the last path component, so recipients
                    // see the bare file name without its directories.
                    mbp1.setFileName(fds.getName());
                    mp.addBodyPart(mbp1);
                    ++PosIndex;
                    StartIndex = PosIndex;
                }
                // After a trailing comma, as in "a.pdf,", StartIndex equals the length, so no part
                // with an empty name is added.
                if (StartIndex < attachments.length()) {
                    MimeBodyPart mbp1 = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(attachments
                            .substring(StartIndex));
                    mbp1.setDataHandler(new DataHandler(fds));
                    mbp1.setFileName(fds.getName());
                    mp.addBodyPart(mbp1);
                }
            }
            message.setContent(mp);

            // send it
            Transport.send(message);
            // Reached only after Transport.send returns. An exception from parsing an address,
            // reading an attachment file or the SMTP exchange skips this line.
            result = true;

        } catch (Exception e) {
            String trace;
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            // The trace joins the stack frames with "<br>\n", which gives separate lines when the
            // text is shown as HTML. It is written to the log as a second entry after the
            // exception text.
            trace = "";
            try {
                log.writeBytes("Error occurred sending email. " + e.toString()
                        + "\n" + e.getMessage() + "\n");
                // Add a trace of the exception so we get some useful log data
                StackTraceElement[] ems = e.getStackTrace();
                for (int x = 0; x < ems.length; x++) {
                    trace = trace + ems[x].toString() + "<br>\n";
                }

            } catch (Exception e2) {
            }
            e.printStackTrace();
            try {
                // If the first log write threw, trace is still empty, so only this header line is
                // attempted.
                log.writeBytes("Error occurred sending email. " + trace);
            } catch (Exception e3) {
            }

        }
        return result;
    }

    /**
     * Shortcut for an HTML body. It returns nothing, so callers cannot tell whether the mail was
     * sent. getOwner, getRecips and the FTP methods use it to send their failure mails.
     */
    public static void sendMessage(String recipients, String sender,
            String subject, String content, String attachments) {
        // Default the body content to HTML
        sendMessage(recipients, sender, subject, content, attachments,
                "text/html");

    }

    /**
     * Builds the same multipart message as the logging overload, but the caller chooses the body's
     * MIME type, for example "text/plain". Errors go only to standard output and standard error. A
     * call that passes a literal null as the sixth argument fits both this overload and the
     * DataOutputStream one, so it does not compile without a cast.
     */
    public static void sendMessage(String recipients, String sender,
            String subject, String content, String attachments,
            String contentMime) {
        MimeBodyPart mbp;
        Properties props = System.getProperties();
        props.put("mail.smtp.host", smtpServer);
        // Get a session
        Session session = Session.getDefaultInstance(props, null);

        // Construct the message
        MimeMessage message = new MimeMessage(session);
        // Set From and To and subject and body
        try {
            message.setFrom(new InternetAddress(sender));

            InternetAddress[] toAddresses = InternetAddress.parse(recipients);

            message.setRecipients(Message.RecipientType.TO, toAddresses);
            message.setSubject(subject);
            Multipart mp = new MimeMultipart();
            mbp = new MimeBodyPart();
            // Allow the mime type to be specified by caller
            mbp.setContent(content, contentMime);
            mp.addBodyPart(mbp);
            if (null != attachments) {
                int StartIndex = 0;
                int PosIndex = 0;
                // It's meant to be a list separated by commas
                while (-1 != (PosIndex = attachments.indexOf(",", StartIndex))) {
                    MimeBodyPart mbp1 = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(attachments
                            .substring(StartIndex, PosIndex));
                    mbp1.setDataHandler(new DataHandler(fds));
                    mbp1.setFileName(fds.getName());
                    mp.addBodyPart(mbp1);
                    ++PosIndex;
                    StartIndex = PosIndex;
                }
                if (StartIndex < attachments.length()) {
                    MimeBodyPart mbp1 = new MimeBodyPart();
                    FileDataSource fds = new FileDataSource(attachments
                            .substring(StartIndex));
                    mbp1.setDataHandler(new DataHandler(fds));
                    mbp1.setFileName(fds.getName());
                    mp.addBodyPart(mbp1);
                }
            }
            message.setContent(mp);

            // send it
            Transport.send(message);

        }

        catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Searches depth-first from dir and adds the path of every matching file to the fileArray
     * passed in, then returns that same list. If dir is a plain file, only that file is tested.
     * The order follows File.list, which guarantees no ordering.
     */
    public static List visitAllFiles(File dir, List fileArray) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // The return value of the recursive call is not needed, because addFile adds to
                // the same list object that is passed down.
                visitAllFiles(new File(dir, children[i]), fileArray);
            }
        } else {
            fileArray = addFile(dir, fileArray);
        }
        return fileArray;
    }

    /**
     * The test is case-sensitive and requires ".xml" somewhere after the first character.
     * "report.xml" and "a.xml.bak" match, while ".xml" (found at index 0) and "REPORT.XML" do not.
     * getPath keeps the form of the starting directory, so a relative start gives relative paths.
     */
    public static List addFile(File file, List fileArray) {
        String name = file.getName();
        String path = file.getPath();
        if (name.indexOf(".xml") > 0) {
            fileArray.add(path);
        }
        return fileArray;
    }

    /**
     * Returns the names of all members whose prefix column contains prefix, joined with "; ", or
     * "" when none match. The LIKE pattern matches anywhere in the column, and a % or _ inside
     * prefix acts as a wildcard. On any exception, including one from a null log, crAdmin is
     * mailed and the names read so far are returned.
     */
    public static String getOwner(String dbURL1, String username,
            String password, String prefix, String date, String crAdmin,
            DataOutputStream log) {
        String memname = "";
        try {
            Connection conn = DriverManager.getConnection(dbURL1, username,
                    password);
            String DB_query = "select membername from members where prefix like ?";
            PreparedStatement getInfo = conn.prepareStatement(DB_query);
            getInfo.setString(1, "%" + prefix + "%");
            ResultSet getInfo_rSet = getInfo.executeQuery();
            // Rows named A and then B give "A; B". The first name is taken as it is, so no
            // separator comes before it.
            while (getInfo_rSet.next()) {
                String temp = getInfo_rSet.getString("membername");
                if (memname.length() > 0)
                    memname = memname + "; " + temp;
                else
                    memname = temp;
            }
            if (memname.length() > 0) {
                System.out.println("Member name found " + memname
                        + " for prefix " + prefix);
                log.writeBytes("Member name found " + memname + " for prefix "
                        + prefix + "\n");
            } else {
                System.out.println("NO Member name found for " + prefix);
                log.writeBytes("NO Member name found for prefix " + prefix
                        + "\n");
            }
            conn.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            // The failure mail goes through the five-argument sendMessage, so if that mail also
            // fails, the error is only printed.
            sendMessage(crAdmin, "TitleReport@reports.example", "Title Report Failure "
                    + date, e.toString() + e.getMessage(), null);
            e.printStackTrace();
        }
        return memname;
    }

    /**
     * Builds the recipient list for a report sent to the members matching prefix. For each member
     * it takes the validated address from the column chosen by mode and applies relationship
     * redirects whose actions contain one of codes. It then applies progkey entries from the
     * program codes of each redirect target and of the member itself. The result is comma-joined,
     * and it may be empty or partial when a step fails, because failures are mailed to crAdmin
     * instead of thrown. log is written without null checks.
     */
    public static String getRecips(String mode, String progkey, String codes,
            String reportAlt, String dbURL1, String username, String password,
            String prefix, String date, String crAdmin, DataOutputStream log) {
        String[] codesplit;
        String recips = "";
        String memid = "";
        String altid = "";
        String DB_query;
        String[] actions;
        String[] entries;
        List list = new ArrayList();
        String emailRaw = "";
        String email = "";
        String memname = "";
        List altids = new ArrayList();

        try {
            // Whitespace around each comma is dropped, so "A, B ,C" gives A, B and C. A null codes
            // throws here; the catch below mails that, and "" is returned.
            codesplit = codes.split("\\s*,\\s*");
            // The MySQL driver is registered explicitly, and getConnection then uses the
            // registered driver that accepts dbURL1.
            DriverManager.registerDriver(new Driver());
            Connection conn = DriverManager.getConnection(dbURL1, username,
                    password);
            // Get all the members matching the prefix
            if (mode.indexOf("bus") >= 0)
                DB_query = "select membername,memberid,businessemail from members where prefix like ?";
            else if (mode.indexOf("tech") >= 0)
                DB_query = "select membername,memberid,techemail from members where prefix like ?";
            else
                DB_query = "select membername,memberid,businessemail from members where prefix like ?";

            // mode chooses the address column. A mode containing "bus" reads businessemail;
            // otherwise one containing "tech" reads techemail; any other mode reads businessemail.
            // Because "bus" is tested first, a mode containing both words reads the business
            // address.
            PreparedStatement getInfo = conn.prepareStatement(DB_query);
            getInfo.setString(1, "%" + prefix + "%");
            ResultSet getInfo_rSet = getInfo.executeQuery();

            // recips is not reset between members, so every member matching the prefix adds to it,
            // and a later redirect or ALT entry replaces what earlier members added. Two members
            // with valid addresses P and Q produce "P,Q".
            while (getInfo_rSet.next()) {
                memname = getInfo_rSet.getString(1);
                memid = getInfo_rSet.getString(2);
                emailRaw = getInfo_rSet.getString(3);
                email = validateEmail(emailRaw, log);
                // An invalid address leaves this empty and keeps the addresses gathered so far.
                // With none gathered it triggers the no valid email message below.
                if (email.length() > 0 && recips.length() > 0) {
                    recips = recips + "," + email;
                } else if (recips.length() == 0)
                    recips = email;

                // Redirects are gathered anew for each member.
                altids.clear();
                // For each prefix check the relationship table to see if there
                // is a relationship listed that would override
                String DB_query2 = "select * from xRelationships where relativeA=?";
                PreparedStatement getInfo2 = conn.prepareStatement(DB_query2);
                getInfo2.setString(1, memid);
                ResultSet getInfo_rSet2 = getInfo2.executeQuery();

                while (getInfo_rSet2.next()) {
                    list.clear();

                    // Unlike codes, the stored actions are split on bare commas, so a value "A, B"
                    // yields " B" with its space, and no trimmed code will equal it. A null
                    // actions column throws and ends the whole lookup through the outer catch.
                    actions = getInfo_rSet2.getString("actions").split(",");
                    altid = getInfo_rSet2.getString("relativeB");
                    log.writeBytes("Relationship found to: " + altid + "\n");
                    // Convert the array to a list so we can check it later.
                    for (int i = 0; i < actions.length; i++) {
                        list.add(actions[i]);
                    }

                    // Now loop through the actions passed in looking for one
                    // that matched the ones in the table
                    // This way if any of the checks match, we will redirect
                    for (int i = 0; i < codesplit.length; i++) {
                        // altid is added once for each code that matches, so a relationship whose
                        // actions contain two of the codes is recorded twice. Its address is then
                        // looked up twice, and its program codes are applied twice below.
                        if (list.contains(codesplit[i])) {
                            log.writeBytes("Actions require redirect\n");
                            // Save the alternate id for later use
                            altids.add(altid);
                            // Now hunt down the contact for that alt id and
                            // return it
                            if (mode.indexOf("bus") >= 0)
                                DB_query = "select memberid,businessemail from members where memberid=?";
                            else if (mode.indexOf("tech") >= 0)
                                DB_query = "select memberid,techemail from members where memberid=?";
                            else
                                DB_query = "select memberid,businessemail from members where memberid=?";
                            PreparedStatement getInfo3 = conn
                                    .prepareStatement(DB_query);
                            getInfo3.setString(1, altid);
                            ResultSet getInfo_rSet3 = getInfo3.executeQuery();

                            while (getInfo_rSet3.next()) {
                                emailRaw = getInfo_rSet3.getString(2);
                                email = validateEmail(emailRaw, log);
                                // Relationships with the report's alt action or
                                // xml mode 1 or 2 redirect to this address.
                                // Otherwise only add the override email address
                                // if it isn't already on the list.
                                if (list.contains(reportAlt)
                                        || list.contains("1")
                                        || list.contains("2"))
                                    recips = email;
                                else {
                                    // Presence is checked with indexOf on the joined string, so
                                    // any listed text that contains the address counts as already
                                    // present.
                                    if (email.length() > 0
                                            && recips.indexOf(email) < 0)
                                        recips = recips + "," + email;
                                }
                                // In the replacing branch an address that fails validation sets
                                // recips to "", which clears the earlier recipients unless a later
                                // step adds one.
                                log.writeBytes("Redirect to: " + recips + "\n");

                            }
                            getInfo_rSet3.close();
                            getInfo3.close();

                        }
                    }
                }
                getInfo_rSet2.close();
                getInfo2.close();

                // Check for any program codes that this alt id would also
                // receive
                for (int j = 0; j < altids.size(); j++) {
                    // Each alternate id recorded for this member is visited, duplicates included,
                    // and the list is cleared again for the next member.
                    String id = altids.get(j).toString();
                    DB_query = "select programcodes from members where memberid=?";
                    PreparedStatement getInfo4 = conn.prepareStatement(DB_query);
                    // An exact match on the id. Only the first returned row is read.
                    getInfo4.setString(1, id);
                    ResultSet getInfo_rSet4 = getInfo4.executeQuery();

                    if (getInfo_rSet4.next()) {
                        String codeStr = getInfo_rSet4.getString(1);
                        if (codeStr != null && codeStr.length() > 0) {
                            log.writeBytes("Found programcodes for altid " + id
                                    + "\n");
                            // Each entry is progkey:action:address
                            entries = codeStr.split("\\s*,\\s*");
                            for (int i = 0; i < entries.length; i++) {
                                // We're looking for a progkey match with an
                                // add or alternate action.
                                String temp[] = entries[i].split("\\s*:\\s*");
                                // An entry with fewer than three colon-separated fields makes
                                // temp[1] or temp[2] throw ArrayIndexOutOfBoundsException. That
                                // ends the whole lookup through the outer catch and mails crAdmin.
                                log.writeBytes("Parsed field 1 " + temp[0]
                                        + "\n");
                                log.writeBytes("Parsed field 2 " + temp[1]
                                        + "\n");
                                log.writeBytes("Parsed field 3 " + temp[2]
                                        + "\n");
                                log.writeBytes("Checking field 0 against progkey "
                                        + progkey + "\n");
                                if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                    log.writeBytes("Checking progkey matched.\n");
                                    // ADD appends to the recipients,
                                    // ALT replaces them.
                                    if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                        log.writeBytes("Action equals ADD.\n");
                                        // ADD keeps the current recipients and skips an address
                                        // that is already listed. An invalid address changes
                                        // nothing, except that an empty recips stays empty.
                                        // Actions other than ADD and ALT are only logged.
                                        email = validateEmail(temp[2], log);
                                        if (email.length() > 0
                                                && recips.length() > 0) {
                                            if (recips.indexOf(email) < 0)
                                                recips = recips + "," + email;
                                        } else if (recips.length() == 0)
                                            recips = email;
                                    } else if (temp[1]
                                            .compareToIgnoreCase("ALT") == 0) {
                                        log.writeBytes("Action equals ALT.\n");
                                        email = validateEmail(temp[2], log);
                                        // ALT replaces the whole list, with an empty string when
                                        // the address fails validation.
                                        recips = email;

                                    }
                                    log.writeBytes("ProgramCode override redirect to: "
                                            + recips + "\n");
                                }
                            }
                        }
                    }
                    getInfo_rSet4.close();
                    getInfo4.close();
                }

                // check for program code overrides and match the progkey.
                // if a match, return the address for that program code
                // Restrict this check to accounts that ARE NOT xml mode 1.
                DB_query = "select programcodes from members where prefix like ? and memberid=? and membertype != '1'";
                // This block and the next read this member's row, whose membertype is either equal
                // or unequal to '1', so it feeds at most one of them.
                PreparedStatement getInfo4 = conn.prepareStatement(DB_query);
                // memid comes from the current outer row, so this reads that member's own program
                // codes, and only the first returned row is used. The prefix filter repeats the
                // outer match.
                getInfo4.setString(1, "%" + prefix + "%");
                getInfo4.setString(2, memid);
                ResultSet getInfo_rSet4 = getInfo4.executeQuery();

                if (getInfo_rSet4.next()) {
                    String codeStr = getInfo_rSet4.getString(1);
                    if (codeStr != null && codeStr.length() > 0) {
                        log.writeBytes("Found programcodes for prefix "
                                + prefix + "\n");
                        // Each entry is progkey:action:address
                        entries = codeStr.split("\\s*,\\s*");
                        for (int i = 0; i < entries.length; i++) {
                            // We're looking for a progkey match with an add
                            // or alternate action.
                            String temp[] = entries[i].split("\\s*:\\s*");
                            log.writeBytes("Parsed field 1 " + temp[0] + "\n");
                            log.writeBytes("Parsed field 2 " + temp[1] + "\n");
                            log.writeBytes("Parsed field 3 " + temp[2] + "\n");
                            log
                                    .writeBytes("Checking field 0 against progkey "
                                            + progkey + "\n");
                            if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                log.writeBytes("Checking progkey matched.\n");

                                // ADD appends to the recipients, ALT replaces
                                // them.
                                if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                    log.writeBytes("Action equals ADD.\n");
                                    email = validateEmail(temp[2], log);
                                    if (email.length() > 0
                                            && recips.length() > 0) {
                                        if (recips.indexOf(email) < 0)
                                            recips = recips + "," + email;
                                    } else if (recips.length() == 0)
                                        recips = email;
                                } else if (temp[1].compareToIgnoreCase("ALT") == 0) {
                                    log.writeBytes("Action equals ALT.\n");
                                    email = validateEmail(temp[2], log);
                                    recips = email;

                                }
                                log
                                        .writeBytes("ProgramCode override redirect to: "
                                                + recips + "\n");
                            }
                        }
                    }
                }

                // Same check for accounts that are xml mode 1.
                DB_query = "select programcodes from members where prefix like ? and memberid=? and membertype = '1'";
                // The first statement and its results are closed only after they have been read.
                // getInfo4 is then reused for the membertype '1' query.
                getInfo_rSet4.close();
                getInfo4.close();
                getInfo4 = conn.prepareStatement(DB_query);
                getInfo4.setString(1, "%" + prefix + "%");
                getInfo4.setString(2, memid);
                getInfo_rSet4 = getInfo4.executeQuery();

                if (getInfo_rSet4.next()) {
                    String codeStr = getInfo_rSet4.getString(1);
                    if (codeStr != null && codeStr.length() > 0) {
                        log.writeBytes("Found programcodes for prefix "
                                + prefix + "\n");
                        // Each entry is progkey:action:address
                        entries = codeStr.split("\\s*,\\s*");
                        for (int i = 0; i < entries.length; i++) {
                            // We're looking for a progkey match with an add
                            // or alternate action.
                            String temp[] = entries[i].split("\\s*:\\s*");
                            // Only this membertype '1' block wraps the field logging in a try, so
                            // a short entry here mails crAdmin a message naming the prefix.
                            try {
                                log.writeBytes("Parsed field 1 " + temp[0]
                                        + "\n");
                                log.writeBytes("Parsed field 2 " + temp[1]
                                        + "\n");
                                log.writeBytes("Parsed field 3 " + temp[2]
                                        + "\n");
                                log
                                        .writeBytes("Checking field 0 against progkey "
                                                + progkey + "\n");
                            } catch (Exception e) {
                                System.out.println(e.toString());
                                System.err.println(e.getMessage());
                                // Add a trace of the exception so we get some
                                // useful log data
                                String trace = "";
                                try {
                                    StackTraceElement[] ems = e.getStackTrace();
                                    for (int x = 0; x < ems.length; x++) {
                                        trace += ems[x].toString() + "<br>\n";
                                    }
                                } catch (Exception e2) {
                                }
                                // The mail goes through the five-argument overload, so if sending
                                // it fails, the error is only printed.
                                sendMessage(crAdmin, "support@reports.example", "Get recips Failure "
                                        + date, "Bad program codes for prefix: "
                                        + prefix, null);
                                e.printStackTrace();
                            }
                            if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                log.writeBytes("Checking progkey matched.\n");

                                // ADD appends to the recipients, ALT replaces
                                // them.
                                if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                    log.writeBytes("Action equals ADD.\n");
                                    email = validateEmail(temp[2], log);
                                    if (email.length() > 0
                                            && recips.length() > 0) {
                                        if (recips.indexOf(email) < 0)
                                            recips = recips + "," + email;
                                    } else if (recips.length() == 0)
                                        recips = email;
                                } else if (temp[1].compareToIgnoreCase("ALT") == 0) {
                                    log.writeBytes("Action equals ALT.\n");
                                    email = validateEmail(temp[2], log);
                                    recips = email;

                                }
                                log
                                        .writeBytes("ProgramCode override redirect to: "
                                                + recips + "\n");
                            }
                        }
                    }
                }
                getInfo_rSet4.close();
                getInfo4.close();

                // No valid email address in record. No destination
                if (recips.length() == 0) {
                    // recips holds everything gathered so far, so this fires only while no member
                    // processed up to now has produced an address. emailRaw is the last raw value
                    // read, which may belong to an alternate.
                    log
                            .writeBytes("No valid email address found for: "
                                    + memname + "," + prefix + "," + emailRaw
                                    + "\n");
                    System.out.println("No valid email address found for: "
                            + memid + "," + memname + "," + prefix + ","
                            + emailRaw);
                }
            } // End looping through the while(getInfo_rSet.next())

            // No member record at all for this prefix
            if (recips.length() == 0 && memid.length() == 0) {
                // memid is set only inside the loop, so an empty memid together with an empty
                // recips means the prefix query returned no rows.
                log.writeBytes("No ContactsDB data for: " + prefix + "\n");
            }

            getInfo_rSet.close();
            getInfo.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());

            // Add a trace of the exception so we get some useful log data
            String trace = "";
            try {
                StackTraceElement[] ems = e.getStackTrace();
                for (int x = 0; x < ems.length; x++) {
                    trace += ems[x].toString() + "<br>\n";
                }
            } catch (Exception e2) {
            }

            // crAdmin receives the exception text and its stack trace. The caller still gets
            // whatever recips held when the exception occurred, which may be a partial list.
            sendMessage(crAdmin, "support@reports.example", "Get recips Failure "
                    + date, e.toString() + "<br>\n" + e.getMessage() + "<br>\n"
                    + trace, null);
            e.printStackTrace();
        }
        return recips;
    }

    /**
     * Follows the same resolution steps as getRecips, but starts from one exact memberid instead
     * of a prefix match. Each log write is guarded, so log may be null here. Failures are mailed
     * to crAdmin, and recips as built so far is returned.
     */
    public static String getRecipsByMemberID(String mode, String progkey,
            String codes, String reportAlt, String dbURL1, String username,
            String password, String memberid, String date, String crAdmin,
            DataOutputStream log) {
        String[] codesplit;
        String recips = "";
        String memid = "";
        String altid = "";
        String DB_query;
        String[] actions;
        String[] entries;
        List list = new ArrayList();
        String emailRaw = "";
        String email = "";
        String memname = "";
        List altids = new ArrayList();

        try {
            codesplit = codes.split("\\s*,\\s*");
            DriverManager.registerDriver(new Driver());
            Connection conn = DriverManager.getConnection(dbURL1, username,
                    password);
            // Get all the members matching the member id

            if (mode.indexOf("bus") >= 0)
                DB_query = "select membername,businessemail from members where memberid=?";
            else if (mode.indexOf("tech") >= 0)
                DB_query = "select membername,techemail from members where memberid=?";
            else
                DB_query = "select membername,businessemail from members where memberid=?";

            PreparedStatement getInfo = conn.prepareStatement(DB_query);
            // The member id is bound as an exact match, so usually at most one row comes back,
            // though every returned row is processed.
            getInfo.setString(1, memberid);
            ResultSet getInfo_rSet = getInfo.executeQuery();

            while (getInfo_rSet.next()) {
                memname = getInfo_rSet.getString(1);
                // memid takes the argument's value only once a row exists, and the "no ContactsDB
                // data" check at the end depends on that.
                memid = memberid;
                emailRaw = getInfo_rSet.getString(2);
                email = validateEmail(emailRaw, log);
                // An invalid address leaves this empty, which
                // triggers the no valid email message below.
                if (email.length() > 0 && recips.length() > 0) {
                    recips = recips + "," + email;
                } else
                    recips = email;

                // For each member check the relationship table to see if there
                // is a relationship listed that would override
                String DB_query2 = "select * from xRelationships where relativeA=?";
                PreparedStatement getInfo2 = conn.prepareStatement(DB_query2);
                getInfo2.setString(1, memid);
                ResultSet getInfo_rSet2 = getInfo2.executeQuery();

                while (getInfo_rSet2.next()) {
                    list.clear();

                    // As in getRecips, actions are split on bare commas without trimming, while
                    // codes have their surrounding spaces removed.
                    actions = getInfo_rSet2.getString("actions").split(",");
                    altid = getInfo_rSet2.getString("relativeB");
                    if (log != null)
                        log.writeBytes("Relationship found to: " + altid + "\n");
                    // Convert the array to a list so we can check it later.
                    for (int i = 0; i < actions.length; i++) {
                        list.add(actions[i]);
                    }

                    // Now loop through the actions passed in looking for one
                    // that matched the ones in the table
                    // This way if any of the checks match, we will redirect
                    for (int i = 0; i < codesplit.length; i++) {
                        // A relationship that matches several codes adds its alternate id once per
                        // match.
                        if (list.contains(codesplit[i])) {
                            if (log != null)
                                log.writeBytes("Actions require redirect\n");
                            // Save the alternate id for later use
                            altids.add(altid);
                            // Now hunt down the contact for that alt id and
                            // return it
                            if (mode.indexOf("bus") >= 0)
                                DB_query = "select memberid,businessemail from members where memberid=?";
                            else if (mode.indexOf("tech") >= 0)
                                DB_query = "select memberid,techemail from members where memberid=?";
                            else
                                DB_query = "select memberid,businessemail from members where memberid=?";

                            PreparedStatement getInfo3 = conn
                                    .prepareStatement(DB_query);
                            getInfo3.setString(1, altid);
                            ResultSet getInfo_rSet3 = getInfo3.executeQuery();

                            while (getInfo_rSet3.next()) {

                                emailRaw = getInfo_rSet3.getString(2);
                                email = validateEmail(emailRaw, log);
                                // Relationships with the report's alt action or
                                // xml mode 1 or 2 redirect to this address.
                                // Otherwise only add the override email address
                                // if it isn't already on the list.
                                if (list.contains(reportAlt)
                                        || list.contains("1")
                                        || list.contains("2"))
                                    recips = email;
                                else {
                                    if (email.length() > 0
                                            && recips.indexOf(email) < 0)
                                        recips = recips + "," + email;
                                }
                                if (log != null)
                                    log.writeBytes("Redirect to: " + recips
                                            + "\n");

                            }
                            getInfo_rSet3.close();
                            getInfo3.close();

                        }
                    }
                }
                getInfo_rSet2.close();
                getInfo2.close();

                // Check for any program codes that this alt id would also
                // receive
                for (int j = 0; j < altids.size(); j++) {
                    String id = altids.get(j).toString();
                    DB_query = "select programcodes from members where memberid=?";

                    PreparedStatement getInfo4 = conn.prepareStatement(DB_query);
                    // An exact match on the id. Only the first returned row is read.
                    getInfo4.setString(1, id);
                    ResultSet getInfo_rSet4 = getInfo4.executeQuery();

                    if (getInfo_rSet4.next()) {
                        String codeStr = getInfo_rSet4.getString(1);
                        if (codeStr != null && codeStr.length() > 0) {
                            if (log != null)
                                log.writeBytes("Found programcodes for altid "
                                        + id + "\n");
                            // Each entry is progkey:action:address
                            entries = codeStr.split("\\s*,\\s*");
                            // Each entry has the form progkey:action:address. Fewer than three
                            // fields throws when temp[1] or temp[2] is read, which is caught by
                            // the outer handler and mailed to crAdmin.
                            for (int i = 0; i < entries.length; i++) {
                                // We're looking for a progkey match with an
                                // add or alternate action.
                                String temp[] = entries[i].split("\\s*:\\s*");
                                if (log != null) {
                                    log.writeBytes("Parsed field 1 " + temp[0]
                                            + "\n");
                                    log.writeBytes("Parsed field 2 " + temp[1]
                                            + "\n");
                                    log.writeBytes("Parsed field 3 " + temp[2]
                                            + "\n");
                                    log
                                            .writeBytes("Checking field 0 against progkey "
                                                    + progkey + "\n");
                                }
                                if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                    if (log != null)
                                        log.writeBytes("Checking progkey matched.\n");
                                    // ADD appends to the recipients,
                                    // ALT replaces them.
                                    if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                        if (log != null)
                                            log.writeBytes("Action equals ADD.\n");
                                        email = validateEmail(temp[2], log);
                                        if (email.length() > 0
                                                && recips.length() > 0) {
                                            if (recips.indexOf(email) < 0)
                                                recips = recips + "," + email;
                                        } else if (recips.length() == 0)
                                            recips = email;
                                    } else if (temp[1]
                                            .compareToIgnoreCase("ALT") == 0) {
                                        if (log != null)
                                            log.writeBytes("Action equals ALT.\n");
                                        email = validateEmail(temp[2], log);
                                        recips = email;

                                    }
                                    if (log != null)
                                        log.writeBytes("ProgramCode override redirect to: "
                                                + recips + "\n");
                                }
                            }
                        }
                    }
                    getInfo_rSet4.close();
                    getInfo4.close();
                }

                // check for program code overrides and match the progkey.
                // if a match, return the address for that program code
                // Restrict this check to accounts that ARE NOT xml mode 1.
                DB_query = "select programcodes from members where memberid=? and membertype != '1'";
                // There is no prefix filter here. The membertype test alone decides which of this
                // block and the next one reads the member's row.
                PreparedStatement getInfo4 = conn.prepareStatement(DB_query);
                getInfo4.setString(1, memberid);
                ResultSet getInfo_rSet4 = getInfo4.executeQuery();

                if (getInfo_rSet4.next()) {
                    String codeStr = getInfo_rSet4.getString(1);
                    if (codeStr != null && codeStr.length() > 0) {
                        if (log != null)
                            log.writeBytes("Found programcodes for memberid "
                                    + memberid + "\n");
                        // Each entry is progkey:action:address
                        entries = codeStr.split("\\s*,\\s*");

                        for (int i = 0; i < entries.length; i++) {
                            // We're looking for a progkey match with an add
                            // or alternate action.
                            String temp[] = entries[i].split("\\s*:\\s*");
                            if (log != null) {
                                log
                                        .writeBytes("Parsed field 1 " + temp[0]
                                                + "\n");
                                log
                                        .writeBytes("Parsed field 2 " + temp[1]
                                                + "\n");
                                log
                                        .writeBytes("Parsed field 3 " + temp[2]
                                                + "\n");
                                log
                                        .writeBytes("Checking field 0 against progkey "
                                                + progkey + "\n");
                            }
                            if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                if (log != null)
                                    log.writeBytes("Checking progkey matched.\n");

                                // ADD appends to the recipients, ALT replaces
                                // them.
                                if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                    if (log != null)
                                        log.writeBytes("Action equals ADD.\n");
                                    email = validateEmail(temp[2], log);
                                    if (email.length() > 0
                                            && recips.length() > 0) {
                                        if (recips.indexOf(email) < 0)
                                            recips = recips + "," + email;
                                    } else if (recips.length() == 0)
                                        recips = email;
                                } else if (temp[1].compareToIgnoreCase("ALT") == 0) {
                                    if (log != null)
                                        log.writeBytes("Action equals ALT.\n");
                                    email = validateEmail(temp[2], log);
                                    recips = email;

                                }
                                if (log != null)
                                    log
                                            .writeBytes("ProgramCode override redirect to: "
                                                    + recips + "\n");
                            }
                        }
                    }
                }

                // Same check for accounts that are xml mode 1.
                DB_query = "select programcodes from members where memberid=? and membertype = '1'";
                getInfo_rSet4.close();
                getInfo4.close();
                // The statement is reused for the membertype '1' query. Unlike getRecips, this
                // variant has no separate try around the field logging.
                getInfo4 = conn.prepareStatement(DB_query);
                getInfo4.setString(1, memberid);
                getInfo_rSet4 = getInfo4.executeQuery();

                if (getInfo_rSet4.next()) {
                    String codeStr = getInfo_rSet4.getString(1);
                    if (codeStr != null && codeStr.length() > 0) {
                        if (log != null)
                            log.writeBytes("Found programcodes for memberid "
                                    + memberid + "\n");
                        // Each entry is progkey:action:address
                        entries = codeStr.split("\\s*,\\s*");

                        for (int i = 0; i < entries.length; i++) {
                            // We're looking for a progkey match with an add
                            // or alternate action.
                            String temp[] = entries[i].split("\\s*:\\s*");
                            if (log != null) {
                                log
                                        .writeBytes("Parsed field 1 " + temp[0]
                                                + "\n");
                                log
                                        .writeBytes("Parsed field 2 " + temp[1]
                                                + "\n");
                                log
                                        .writeBytes("Parsed field 3 " + temp[2]
                                                + "\n");
                                log
                                        .writeBytes("Checking field 0 against progkey "
                                                + progkey + "\n");
                            }
                            if (temp[0].compareToIgnoreCase(progkey) == 0) {
                                if (log != null)
                                    log.writeBytes("Checking progkey matched.\n");

                                // ADD appends to the recipients, ALT replaces
                                // them.
                                if (temp[1].compareToIgnoreCase("ADD") == 0) {
                                    if (log != null)
                                        log.writeBytes("Action equals ADD.\n");
                                    email = validateEmail(temp[2], log);
                                    if (email.length() > 0
                                            && recips.length() > 0) {
                                        if (recips.indexOf(email) < 0)
                                            recips = recips + "," + email;
                                    } else if (recips.length() == 0)
                                        recips = email;
                                } else if (temp[1].compareToIgnoreCase("ALT") == 0) {
                                    if (log != null)
                                        log.writeBytes("Action equals ALT.\n");
                                    email = validateEmail(temp[2], log);
                                    recips = email;

                                }
                                if (log != null)
                                    log
                                            .writeBytes("ProgramCode override redirect to: "
                                                    + recips + "\n");
                            }
                        }
                    }
                }
                getInfo_rSet4.close();
                getInfo4.close();

                // No valid email address in record. No destination
                if (recips.length() == 0) {
                    // Fires while no address has been gathered. emailRaw may be the last
                    // alternate's raw value and not the member's own.
                    if (log != null)
                        log.writeBytes("No valid email address found for: "
                                + memname + "," + emailRaw + "\n");
                    System.out.println("No valid email address found for: "
                            + memid + "," + memname + "," + emailRaw);
                }
            } // End looping through the while(getInfo_rSet.next())

            // No member record at all for this member id
            if (recips.length() == 0 && memid.length() == 0) {
                if (log != null)
                    log.writeBytes("No ContactsDB data for memberid: "
                            + memberid + "\n");
            }

            getInfo_rSet.close();
            getInfo.close();
            conn.close();
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            // Add a trace of the exception so we get some useful log data
            String trace = "";
            try {
                StackTraceElement[] ems = e.getStackTrace();
                for (int x = 0; x < ems.length; x++) {
                    trace += ems[x].toString() + "<br>\n";
                }
            } catch (Exception e2) {
            }
            // crAdmin receives the exception and its trace, and recips as built before the failure
            // is still returned.
            sendMessage(crAdmin, "support@reports.example",
                    "Get recipsByMemberid Failure " + date, e.toString()
                            + "<br>\n" + e.getMessage() + "<br>\n" + trace,
                    null);
            e.printStackTrace();
        }
        return recips;
    }

    /**
     * Returns the trimmed address with semicolons turned into commas when it matches the pattern,
     * or "" otherwise, and logs the rejected value when log is non-null. A null address throws
     * NullPointerException at trim, which is printed before "" is returned.
     */
    public static String validateEmail(String address, DataOutputStream log) {
        String patternStr = "^[0-9a-zA-Z\\-\\.\\_]+@[a-zA-Z0-9\\-\\_]+\\..+?$";
        Matcher matcher;
        Pattern pattern = Pattern.compile(patternStr);
        try {
            address = address.trim();
            // Semicolons become commas, so a semicolon-separated list comes back in the comma form
            // that getRecips joins and InternetAddress.parse accepts.
            address = address.replaceAll(";", ",");
            matcher = pattern.matcher(address);

            // With both anchors present, find succeeds only when the whole trimmed string matches.
            if (matcher.find()) {
                return address;
            } else {
                if (log != null)
                    log.writeBytes("Can not validate email address " + address
                            + "\n");
                return "";
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Uploads FtpFile to ftpPath under putName. The file is written first as putName + "tmp" and
     * renamed when done, so a process watching for putName never picks up a half written file.
     * Returns true when the session finishes, even if the rename reported failure. A refused
     * login, directory or store and exceptions from connecting, opening the local file, the upload
     * and the like mail crAdmin and return false.
     */
    public static boolean ftpPutFileWithRename(String ftpServer,
            String ftpuser, String ftppword, String ftpPath, String FtpFile,
            String putName, String crAdmin, String date) {
        try {
            FTPClient client = new FTPClient();
            client.connect(ftpServer);
            // now login
            if (!client.login(ftpuser, ftppword))
                throw new Exception("FTP login refused: " + client.getReplyString());
            // cd to the directory
            if (!client.changeWorkingDirectory(ftpPath))
                throw new Exception("FTP directory refused: " + client.getReplyString());
            // set to binary mode
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            // An empty FtpFile skips the transfer, but the session still logs out and the method
            // returns true.
            if (FtpFile.length() > 0) {
                // FtpFile is a local path. A missing file throws here, before any remote delete,
                // and goes to the outer catch, which mails crAdmin.
                InputStream is = new FileInputStream(FtpFile);
                try {
                    // Delete a file with the final name to make room
                    // for the new one being uploaded.
                    client.deleteFile(putName);
                    // Delete any file left under the temp name
                    client.deleteFile(putName + "tmp");
                    // The two deletes above ignore their results, so a remote file that does not
                    // exist is not an error.
                    System.out.println("Putting: " + putName);
                    // Set upload buffer size
                    client.setBufferSize(10240);
                    // storeFile returns false on a refused transfer instead of throwing.
                    if (!client.storeFile(putName + "tmp", is)) {
                        System.out.println("Put of " + putName
                                + "tmp  failed");
                        throw new Exception("Put of " + putName + "tmp failed: "
                                + client.getReplyString());
                    }
                    is.close();
                } catch (Exception e) {
                    System.out.println(e.toString());
                    // Rethrown so that the outer catch mails crAdmin and returns false. The rename
                    // and the logout are skipped.
                    throw e;
                }
                // Rename the uploaded file to its final ready to process name.
                try {
                    // Only an exception from rename is caught here. It is printed and the upload
                    // still counts as successful.
                    client.rename(putName + "tmp", putName);
                    System.out.println("\nTmp File renamed.");
                } catch (Exception e) {
                    System.out.println(e.toString());

                    System.out.println("\nTmp File rename failed.");

                }

                System.out.println("\nFile " + FtpFile + " uploaded as "
                        + putName + ".");

            }
            // The session is logged out and closed only on the success path. After an exception
            // the method returns without either step.
            client.logout();
            client.disconnect();
            return true;
        }

        catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            sendMessage(crAdmin, "piRSSfeed@reports.example", "Upload Failure "
                    + date, e.toString() + "<br>" + e.getMessage(), null);
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Downloads ftpFile from ftpPath into a local file of the same name, relative to the process's
     * working directory. No file type is set, so the FTP client's default transfer type is used.
     * Returns true when at least one byte was copied and false for an empty file, with no mail in
     * that case. An exception mails crAdmin and returns false.
     */
    public static boolean ftpGetFile(String ftpServer, String ftpuser,
            String ftppword, String ftpPath, String ftpFile, String crAdmin,
            String date) {
        try {
            FTPClient client = new FTPClient();

            // now login
            client.connect(ftpServer);
            if (!client.login(ftpuser, ftppword))
                throw new Exception("FTP login refused: " + client.getReplyString());
            // cd to the directory
            if (!client.changeWorkingDirectory(ftpPath))
                throw new Exception("FTP directory refused: " + client.getReplyString());

            // Open the ftp to a local file.
            InputStream is = client.retrieveFileStream(ftpFile);
            BufferedInputStream bis = new BufferedInputStream(is);

            // The local file is created or truncated before any byte is read, so a failed or empty
            // transfer leaves an empty or partial local file behind.
            OutputStream os = new FileOutputStream(ftpFile);
            BufferedOutputStream bos = new BufferedOutputStream(os);

            byte[] buffer = new byte[1024];
            int readCount;

            System.out.println("Getting: " + ftpFile);
            int count = 0;
            // read returns -1 at end of stream, and the > 0 test ends the loop there. count adds
            // up the bytes written: a 2500-byte file might arrive as 1024, 1024 and 452, giving
            // 2500.
            while ((readCount = bis.read(buffer)) > 0) {
                count = count + readCount;
                bos.write(buffer, 0, readCount);

            }
            bis.close();
            // Closing bos flushes the buffered bytes to the local file, so the file is complete
            // before the method returns. The session is then disconnected without a logout.
            bos.close();
            client.disconnect();

            // Check if the file is zero bytes long. If so don't send
            if (count > 0) {
                return true;
            } else {
                System.out.println("File " + ftpFile
                        + " empty. Can not continue.\n");
                return false;
            }

        } catch (Exception e) {
            System.out.println(e.toString());
            System.err.println(e.getMessage());
            // The failure mail goes through the five-argument overload, so if sending it fails,
            // the error is only printed.
            sendMessage(crAdmin, "ResReport@reports.example",
                    "Resolution Report Failure " + date, e.toString()
                            + e.getMessage(), null);
            e.printStackTrace();
            return false;
        }
    }
}
