/*
 * Runs crutils mail and FTP jobs against in-process servers. A GreenMail SMTP server receives what
 * sendMessage delivers, and a FakeFtpServer over an in-memory Unix file system serves the upload
 * and download jobs. Both servers and the file system are static and started once, so all tests
 * share them. Mailboxes are purged around each test so message counts start at zero, but FTP
 * entries added by one test stay for the next. Failed FTP jobs are expected to mail an alert,
 * which is how the refusal test counts them.
 */
package selnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/** sendMessage against GreenMail on localhost, the FTP jobs against MockFtpServer on port 21. */
public class MailFtpTest {
    static GreenMail mail;
    static FakeFtpServer ftp;
    /**
     * Kept so tests can add remote entries and inspect what an upload left behind.
     */
    static UnixFakeFileSystem files;

    @BeforeClass
    public static void startServers() {
        // The SMTP port is set as a system property, so mail sent through a JavaMail session built
        // from system properties reaches GreenMail's test port rather than the default.
        crutils.smtpServer = "localhost";
        System.setProperty("mail.smtp.port", "" + ServerSetupTest.SMTP.getPort());
        mail = new GreenMail(ServerSetupTest.SMTP);
        mail.start();
        files = new UnixFakeFileSystem();
        // Gives the download test a remote directory below /data, the directory the jobs are
        // given.
        files.add(new DirectoryEntry("/data/target"));
        ftp = new FakeFtpServer();
        // The jobs take no port argument, so the fake server listens on the standard FTP control
        // port; binding a port below 1024 may need privileges on some systems.
        ftp.setServerControlPort(21);
        ftp.setFileSystem(files);
        // The only account; its home is the root, and any other password is refused.
        ftp.addUserAccount(new UserAccount("feeder", "secret", "/"));
        ftp.start();
    }

    @AfterClass
    public static void stopServers() {
        ftp.stop();
        mail.stop();
    }

    /**
     * Runs both before and after each test, so every count of received messages starts from an
     * empty server.
     */
    @Before
    @After
    public void clearMail() throws Exception {
        mail.purgeEmailFromAllMailboxes();
    }

    /**
     * Writes the text as UTF-8 to target/name, replacing any earlier file of that name, and
     * returns it for use as an attachment or upload source.
     */
    private static File localFile(String name, String text) throws Exception {
        File f = new File("target", name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    @Test
    public void loggingSendDeliversBodyAndTwoAttachments() throws Exception {
        File a = localFile("first.txt", "alpha");
        File b = localFile("second.csv", "b,c");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Recipients and attachment paths are each joined with commas; true means the mail was
        // sent.
        assertTrue(crutils.sendMessage("ann@example.org,bo@example.org", "reports@example.org",
                "Monthly report", "<p>Done</p>", a.getPath() + "," + b.getPath(),
                new DataOutputStream(bytes)));
        MimeMessage[] got = mail.getReceivedMessages();
        // GreenMail stores one delivery per recipient, so two addresses give two received
        // messages.
        assertEquals(2, got.length);
        assertEquals("Monthly report", got[0].getSubject());
        Multipart parts = (Multipart) got[0].getContent();
        // The message is multipart: the HTML body first, then one part per attachment in the order
        // listed.
        assertEquals(3, parts.getCount());
        assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
        assertEquals("<p>Done</p>", parts.getBodyPart(0).getContent());
        // Attachment names are expected without the local directory.
        assertEquals("first.txt", parts.getBodyPart(1).getFileName());
        assertEquals("alpha", text(parts.getBodyPart(1)));
        assertEquals("second.csv", parts.getBodyPart(2).getFileName());
        assertEquals("b,c", text(parts.getBodyPart(2)));
        // A successful send writes nothing to the log.
        assertEquals("", bytes.toString());
    }

    @Test
    public void loggingSendRefusesMalformedRecipient() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The malformed recipient should make sendMessage return false and log an error instead of
        // throwing, and nothing may reach the server.
        assertFalse(crutils.sendMessage("ann@@example..org>", "reports@example.org", "s",
                "b", null, new DataOutputStream(bytes)));
        assertTrue(bytes.toString().startsWith("Error occurred sending email."));
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void fireAndForgetSendsHtmlOrTheGivenType() throws Exception {
        // The five-argument form returns nothing, so its effect is read from the server. It is
        // expected to send HTML, while the six-argument form takes the content type last.
        crutils.sendMessage("ann@example.org", "reports@example.org", "html", "<b>x</b>", null);
        crutils.sendMessage("ann@example.org", "reports@example.org", "plain", "just text",
                null, "text/plain");
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        // Even without attachments each message arrives as multipart, with the body as part 0.
        BodyPart html = ((Multipart) got[0].getContent()).getBodyPart(0);
        BodyPart plain = ((Multipart) got[1].getContent()).getBodyPart(0);
        assertEquals("html", got[0].getSubject());
        assertTrue(html.getContentType().startsWith("text/html"));
        assertEquals("<b>x</b>", html.getContent());
        assertTrue(plain.getContentType().startsWith("text/plain"));
        assertEquals("just text", plain.getContent());
    }

    /**
     * Reads the decoded content of a part, so a transfer encoding such as base64 does not affect
     * the comparison.
     */
    private static String text(BodyPart part) throws Exception {
        InputStream in = part.getInputStream();
        return new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void putUploadsUnderTempNameThenRenames() throws Exception {
        // The text holds a non-ASCII character and newlines, so the byte comparison also checks
        // that these arrive unchanged.
        File local = localFile("upload.xml", "<feed>\u00e9\n</feed>\n");
        // An older feed.xml already on the server must be replaced by the upload.
        files.add(new FileEntry("/data/feed.xml", "older"));
        assertTrue(crutils.ftpPutFileWithRename("localhost", "feeder", "secret", "/data",
                local.getPath(), "feed.xml", "admin@example.org", "2026-12-17"));
        FileEntry put = (FileEntry) files.getEntry("/data/feed.xml");
        assertEquals(new String(Files.readAllBytes(local.toPath()), "UTF-8"),
                new String(put.createInputStream().readAllBytes(), "UTF-8"));
        // No entry named with tmp appended to the target name may remain after the job.
        assertFalse(files.exists("/data/feed.xmltmp"));
    }

    @Test
    public void getFetchesBytesAndRefusesEmptyFile() throws Exception {
        // The remote path is relative to /data, and the same relative path is where the file is
        // written locally, under the working directory.
        files.add(new FileEntry("/data/target/fetched.txt", "line one\nline two\n"));
        files.add(new FileEntry("/data/target/empty.txt", ""));
        assertTrue(crutils.ftpGetFile("localhost", "feeder", "secret", "/data",
                "target/fetched.txt", "admin@example.org", "2026-12-17"));
        assertEquals("line one\nline two\n",
                new String(Files.readAllBytes(new File("target/fetched.txt").toPath()), "UTF-8"));
        // An empty remote file makes the download count as failed.
        assertFalse(crutils.ftpGetFile("localhost", "feeder", "secret", "/data",
                "target/empty.txt", "admin@example.org", "2026-12-17"));
    }

    @Test
    public void refusedLoginDirectoryOrStoreFailsAndAlerts() throws Exception {
        File local = localFile("refused.xml", "<feed/>\n");
        DirectoryEntry locked = new DirectoryEntry("/locked");
        // Read and execute only for everyone, so storing a file in /locked is expected to be
        // refused.
        locked.setPermissionsFromString("r-xr-xr-x");
        files.add(locked);
        // The wrong password fails at login.
        assertFalse(crutils.ftpPutFileWithRename("localhost", "feeder", "wrong", "/data",
                local.getPath(), "refused.xml", "admin@example.org", "2026-12-17"));
        // A remote directory that does not exist fails the directory change.
        assertFalse(crutils.ftpPutFileWithRename("localhost", "feeder", "secret", "/missing",
                local.getPath(), "refused.xml", "admin@example.org", "2026-12-17"));
        assertFalse(crutils.ftpPutFileWithRename("localhost", "feeder", "secret", "/locked",
                local.getPath(), "refused.xml", "admin@example.org", "2026-12-17"));
        // No refused upload may have left a file, not even at the root.
        assertFalse(files.exists("/refused.xml"));
        // A refused download leaves the local file as it was.
        localFile("kept.txt", "local copy");
        // A download refused at login must not create or truncate the local file.
        assertFalse(crutils.ftpGetFile("localhost", "feeder", "wrong", "/data",
                "target/kept.txt", "admin@example.org", "2026-12-17"));
        assertEquals("local copy",
                new String(Files.readAllBytes(new File("target/kept.txt").toPath()), "UTF-8"));
        // Four refused jobs, four alert mails: each failure is expected to mail the alert address
        // once, and the mailbox was empty when the test began.
        assertEquals(4, mail.getReceivedMessages().length);
    }
}
