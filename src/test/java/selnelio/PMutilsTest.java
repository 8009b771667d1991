/*
 * Tests PMutils against the in-process CitationStub, started once on a free port and reading
 * stubs/citations.txt. The stub is reached through static state shared by every test:
 * PMutils.crhost and crport for the query service, and HTTPClient's global proxy for the matcher.
 * Expected ids come from that data file. Records are passed as pipe-separated strings of journal,
 * year, volume, first page, author and key, each followed by a bar.
 */
package selnelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.CitationStub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import HTTPClient.HTTPConnection;

/**
 * PMutils against stubs/CitationStub: the query service is reached as crhost:crport, and the
 * citation matcher's host through HTTPClient's proxy setting.
 */
public class PMutilsTest {
    /**
     * Records without their key; tests append a key and a trailing bar.
     */
    static final String BOTANY = "Journal of Theoretical Botany|2004|17|233|Okafor|";
    static final String NURSING = "Annals of Rural Nursing|2011|5|41|Lindqvist|";
    static HttpServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        crutils.smtpServer = "localhost";
        // Port 0 lets the system pick a free port, read back from the server's address.
        stub = CitationStub.start(0, "stubs/citations.txt");
        PMutils.crhost = "localhost";
        PMutils.crport = stub.getAddress().getPort();
        HTTPConnection.setProxyServer("localhost", stub.getAddress().getPort());
    }

    @AfterClass
    public static void stopStub() {
        // The proxy setting is static, so it is cleared and later classes do not send requests to
        // a stopped stub.
        HTTPConnection.setProxyServer(null, 0);
        stub.stop(0);
    }

    @Test
    public void formQueryStringEscapesDoiAndSetsMultipleHits() {
        // The DOI holds &, < and >, which must appear as XML entities inside the doi element; the
        // flag off gives multiple hits false.
        String q = PMutils.formQueryString("10.1000/a&b<c>", "off", "UTF-8");
        assertTrue(q, q.indexOf("<doi>10.1000/a&amp;b&lt;c&gt;</doi>") > 0);
        assertTrue(q, q.indexOf("enable-multiple-hits=\"false\"") > 0);
        assertTrue(q.startsWith("<?xml") && q.endsWith("</body></query_batch>"));
        // The flag is read regardless of case, so ON gives true, and a null flag gives false.
        assertTrue(PMutils.formQueryString("x", "ON", "UTF-8")
                .indexOf("enable-multiple-hits=\"true\"") > 0);
        assertTrue(PMutils.formQueryString("x", null, "UTF-8")
                .indexOf("enable-multiple-hits=\"false\"") > 0);
    }

    @Test
    public void execQueryFlattensTheCitation() {
        // Expected are journal, year, volume, first page and author, each followed by a bar, then
        // the DOI in the form the service returns, lower case here although it was queried in
        // upper case.
        assertEquals(BOTANY + "10.1000/jtb.2004.17|", PMutils.execQuery(
                PMutils.formQueryString("10.1000/JTB.2004.17", "off", "UTF-8"), "u", "p", "xsd_xml"));
        // An unresolved DOI gives six empty fields, so only six bars remain.
        assertEquals("||||||", PMutils.execQuery(
                PMutils.formQueryString("10.1000/none", "off", "UTF-8"), "u", "p", "xsd_xml"));
    }

    @Test
    public void doiGivesPubMedAndPmcIds() throws Exception {
        assertEquals("15500101", PMutils.getPMidFromDoi("10.1000/jtb.2004.17"));
        assertEquals("PMC1100201", PMutils.getPMCidFromDoi("10.1000/jtb.2004.17"));
        // The PMC id comes first, joined to the PubMed id with comma and space.
        assertEquals("PMC1100201, 15500101", PMutils.getPMidsFromDoi("10.1000/jtb.2004.17"));
        // A DOI the service cannot resolve yields NOT_FOUND, not an exception.
        assertEquals("NOT_FOUND", PMutils.getPMidFromDoi("10.1000/none"));
    }

    @Test
    public void recordsGiveIdsOneOrBatch() throws Exception {
        assertEquals("21700402", PMutils.getPMid(NURSING + "k1|"));
        assertEquals("PMC1100201", PMutils.getPMCid(BOTANY + "k2|"));
        assertEquals("NOT_FOUND", PMutils.getPMid("Nowhere|1999|1|1|Nobody|k3|"));
        List batch = new ArrayList();
        batch.add(BOTANY + "b|");
        batch.add(NURSING + "n|");
        // A batch returns a map from each record's key, its last field, to the id found for it.
        Map pubmed = PMutils.getPMid(batch);
        assertEquals("15500101", pubmed.get("b"));
        assertEquals("21700402", pubmed.get("n"));
        Map pmc = PMutils.getPMCid(batch);
        assertEquals("PMC1100201", pmc.get("b"));
        assertEquals("NOT_FOUND", pmc.get("n"));
        // In both mode the PMC id and the PubMed id are joined with a bar, each NOT_FOUND where
        // the matcher has none.
        Map both = PMutils.getPMid(batch, "both");
        assertEquals("PMC1100201|15500101", both.get("b"));
        assertEquals("NOT_FOUND|21700402", both.get("n"));
    }

    /** A matcher that has no PMC line for a record, and one that answers without the list. */
    @Test
    public void bothModeAndPagesWithoutResults() throws Exception {
        // A second server answers every matcher request itself. A body containing busy gets a page
        // without the bdata textarea; otherwise the textarea is empty for db=PMC and else holds
        // the record with id 77 appended.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                String page = body.indexOf("busy") >= 0 ? "<html>busy</html>"
                        : "<textarea name=\"bdata\" cols=\"70\" rows=\"20\">"
                                + (body.indexOf("db=PMC") >= 0 ? "" : "j|1|2|3|a|k|77\n")
                                + "</textarea>";
                ex.getResponseHeaders().set("Content-Type", "text/html");
                byte[] bytes = page.getBytes("UTF-8");
                ex.sendResponseHeaders(200, bytes.length);
                OutputStream os = ex.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        other.start();
        // Moving the global proxy sends matcher requests to this server until finally points it
        // back at the shared stub.
        HTTPConnection.setProxyServer("localhost", other.getAddress().getPort());
        try {
            List one = new ArrayList();
            one.add("j|1|2|3|a|k|");
            // An empty PMC answer gives an empty part before the bar, not NOT_FOUND.
            assertEquals("|77", PMutils.getPMid(one, "both").get("k"));
            try {
                // Any request to the matcher here whose body contains busy gets the page without
                // the result list.
                PMutils.getPMid("busy|1|2|3|a|k|");
                fail("a page without the result list must end in IOException");
            } catch (IOException e) {
                assertEquals("Can't connect to PubMed", e.getMessage());
            }
        } finally {
            HTTPConnection.setProxyServer("localhost", stub.getAddress().getPort());
            other.stop(0);
        }
    }
}
