/*
 * Tests the crutils owner and recipient lookups against the members and xRelationships tables.
 * Each test empties both tables over its own JDBC connection and inserts rows through member and
 * relation. It then compares the comma-joined address lists from getRecips, which looks members up
 * by prefix, and getRecipsByMemberID, which looks them up by id. The expected strings fix the
 * order of addresses, how a relationship replaces or adds the related member's address, and how
 * program codes add or replace addresses.
 */
package selnelio;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The member and recipient lookups against the MariaDB that setup-db.sh starts. */
public class MembersDbTest {
    /**
     * The same URL and credentials are passed to crutils, so the helpers read the rows these tests
     * write.
     */
    static final String URL = "jdbc:mysql://localhost:3306/members?useSSL=false";
    static final String USER = "reports";
    static final String PASSWORD = "reports";
    static final String ADMIN = "admin@example.org";
    Connection conn;
    /**
     * The buffer is never read; it only gives the helpers somewhere to log.
     */
    DataOutputStream log = new DataOutputStream(new ByteArrayOutputStream());

    @BeforeClass
    public static void mailStaysHere() {
        crutils.smtpServer = "localhost";
    }

    @Before
    public void emptyTables() throws Exception {
        // Rows are deleted rather than tables dropped, so the schema stays and every test starts
        // with no members and no relationships.
        conn = DriverManager.getConnection(URL, USER, PASSWORD);
        conn.createStatement().executeUpdate("delete from members");
        conn.createStatement().executeUpdate("delete from xRelationships");
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /**
     * The business and tech addresses are derived from the id, so m1 gets m1-bus and m1-tech at
     * the example domain, and an expected string shows whose address was chosen. codes may be
     * null.
     */
    private void member(String name, String id, String prefix, String codes, String type)
            throws Exception {
        PreparedStatement ps = conn.prepareStatement("insert into members (membername, memberid,"
                + " prefix, businessemail, techemail, programcodes, membertype)"
                + " values (?, ?, ?, ?, ?, ?, ?)");
        ps.setString(1, name);
        ps.setString(2, id);
        ps.setString(3, prefix);
        ps.setString(4, id + "-bus@example.org");
        ps.setString(5, id + "-tech@example.org");
        ps.setString(6, codes);
        ps.setString(7, type);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Stores the actions text as given, for example a comma-separated list.
     */
    private void relation(String a, String b, String actions) throws Exception {
        PreparedStatement ps = conn.prepareStatement(
                "insert into xRelationships (relativeA, relativeB, actions) values (?, ?, ?)");
        ps.setString(1, a);
        ps.setString(2, b);
        ps.setString(3, actions);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Every lookup passes the same code CR, action name ALTRPT, database and alert address; mode
     * picks the address and codes lists program codes.
     */
    private String recips(String mode, String codes, String prefix) {
        return crutils.getRecips(mode, "CR", codes, "ALTRPT", URL, USER, PASSWORD, prefix,
                "2026-12-17", ADMIN, log);
    }

    private String recipsById(String mode, String codes, String id) {
        return crutils.getRecipsByMemberID(mode, "CR", codes, "ALTRPT", URL, USER, PASSWORD, id,
                "2026-12-17", ADMIN, log);
    }

    @Test
    public void getOwnerJoinsMatchingNames() throws Exception {
        member("Acme Press", "m1", "10.1000", null, "0");
        member("Acme Journals", "m2", "10.1000.5", null, "0");
        member("Beta Books", "m3", "10.2000", null, "0");
        // m2 is included because its prefix 10.1000.5 lies under 10.1000. Matching names are
        // joined with semicolon and space, in insertion order here, and an unknown prefix gives an
        // empty string.
        assertEquals("Acme Press; Acme Journals", crutils.getOwner(URL, USER, PASSWORD,
                "10.1000", "2026-12-17", ADMIN, log));
        assertEquals("", crutils.getOwner(URL, USER, PASSWORD, "10.9999", "2026-12-17", ADMIN,
                log));
    }

    @Test
    public void recipientsTakeTheAddressOfTheMode() throws Exception {
        member("Acme Press", "m1", "10.1000", null, "0");
        // bus and tech pick the business and tech address; any other mode falls back to the
        // business one. An unknown prefix or id gives an empty string.
        assertEquals("m1-bus@example.org", recips("bus", "", "10.1000"));
        assertEquals("m1-tech@example.org", recips("tech", "", "10.1000"));
        assertEquals("m1-bus@example.org", recips("other", "", "10.1000"));
        assertEquals("m1-tech@example.org", recipsById("tech", "", "m1"));
        assertEquals("", recips("bus", "", "10.9999"));
        assertEquals("", recipsById("bus", "", "m404"));
    }

    @Test
    public void relationshipReplacesOrAdds() throws Exception {
        member("Acme Press", "m1", "10.1000", null, "0");
        member("Agent", "m9", "10.9000", null, "0");
        member("Acme Two", "m2", "10.2000", null, "0");
        member("Acme Three", "m3", "10.3000", null, "0");
        relation("m1", "m9", "ALTRPT,X");
        relation("m2", "m9", "1");
        relation("m3", "m9", "X");
        // m1's actions list ALTRPT, and the agent m9's address replaces m1's own.
        assertEquals("m9-bus@example.org", recips("bus", "X", "10.1000"));
        // m2's only action is 1 and the code passed is 1; the agent's address again replaces the
        // member's own.
        assertEquals("m9-bus@example.org", recipsById("bus", "1", "m2"));
        // The code list is split on commas with blanks trimmed, so X is found. Because m3's
        // actions hold only X, m3 keeps its own address and the agent's is appended.
        assertEquals("m3-bus@example.org,m9-bus@example.org", recips("bus", "Y , X", "10.3000"));
        assertEquals("m3-bus@example.org,m9-bus@example.org", recipsById("bus", "X", "m3"));
        // A code that the relationship does not hold leaves the member's own address.
        assertEquals("m3-bus@example.org", recips("bus", "Y", "10.3000"));
    }

    @Test
    public void programCodesAddOrReplace() throws Exception {
        member("Adder", "m1", "10.1000", "XX:ALT:no@example.org, CR:ADD:extra@example.org", "0");
        member("Alter", "m2", "10.2000", "cr:alt:alt@example.org", "1");
        // An ADD that holds no valid address keeps the list, and m90 is not taken for m9.
        member("Redirected", "m3", "10.3000", "CR:ADD:not an address", "0");
        member("Near", "m90", "10.9900", "CR:ALT:near@example.org", "0");
        member("Agent", "m9", "10.9000", "CR:ADD:agent-extra@example.org", "0");
        relation("m3", "m9", "X");
        // Program codes are comma-separated code:action:address entries, and only those for CR
        // take effect. XX:ALT is ignored, and CR:ADD appends its address after the member's own.
        assertEquals("m1-bus@example.org,extra@example.org", recips("bus", "", "10.1000"));
        assertEquals("m1-bus@example.org,extra@example.org", recipsById("bus", "", "m1"));
        // The code and action match regardless of case, and ALT replaces the tech address
        // entirely.
        assertEquals("alt@example.org", recips("tech", "", "10.2000"));
        assertEquals("alt@example.org", recipsById("tech", "", "m2"));
        // The agent's own CR:ADD applies as well, appended after the agent's address.
        assertEquals("m3-bus@example.org,m9-bus@example.org,agent-extra@example.org",
                recips("bus", "X", "10.3000"));
        assertEquals("m3-bus@example.org,m9-bus@example.org,agent-extra@example.org",
                recipsById("bus", "X", "m3"));
    }

    @Test
    public void severalMembersUnderOnePrefixEachAddTheirOwn() throws Exception {
        member("First", "m1", "10.5000", null, "0");
        member("Agent", "m9", "10.9000", "CR:ALT:agent-alt@example.org", "0");
        member("Second", "m2", "10.5000.1", "CR:ADD:second-extra@example.org", "0");
        member("No mail", "m3", "10.5000.2", null, "0");
        // Set after the insert because member always derives an address from the id. A business
        // address of none is expected to add nothing.
        conn.createStatement().executeUpdate(
                "update members set businessemail = 'none' where memberid = 'm3'");
        relation("m1", "m9", "X");
        // m1's relation gives the agent m9, and m9's CR:ALT leaves only its alternate, with
        // neither m1's nor m9's business address. m2 under 10.5000.1 then appends its own address
        // and its ADD, and m3 adds nothing.
        assertEquals("agent-alt@example.org,m2-bus@example.org,second-extra@example.org",
                recips("bus", "X", "10.5000"));
    }
}
