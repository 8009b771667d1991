/*
 * Stand-in for the two outside services that PMutils calls: the DOI query service
 * (POST /query/xref.cgi) and the citation matcher (POST /entrez/citmatch.cgi). Both look their
 * answers up in a small data file, one record a line:
 *     doi|journal title|year|volume|first page|first author|PubMed id|PMC id
 * Requests may name the path alone or the absolute URL, as a client behind a proxy sends it.
 * Run: java stubs/CitationStub.java 8089 [stubs/citations.txt]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public class CitationStub {
    static final int DOI = 0, JOURNAL = 1, YEAR = 2, VOLUME = 3, PAGE = 4, AUTHOR = 5, PMID = 6,
            PMCID = 7;

    public static HttpServer start(int port, String dataFile) throws IOException {
        final List records = readRecords(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/query/xref.cgi", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map form = readForm(ex);
                if (form == null)
                    return;
                reply(ex, "text/xml", xref(records, (String) form.get("qdata")));
            }
        });
        server.createContext("/entrez/citmatch.cgi", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                Map form = readForm(ex);
                if (form == null)
                    return;
                reply(ex, "text/html", citmatch(records, (String) form.get("db"),
                        (String) form.get("bdata")));
            }
        });
        server.start();
        return server;
    }

    static List readRecords(String dataFile) throws IOException {
        List records = new ArrayList();
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#"))
                continue;
            String[] rec = line.split("\\|", -1);
            if (rec.length < 8)
                throw new IOException("Record needs 8 fields: " + line);
            records.add(rec);
        }
        in.close();
        return records;
    }

    /** Answers a query_batch document for the DOI it holds. */
    static String xref(List records, String qdata) {
        String doi = "";
        // Only the first doi element in qdata is read, so a query_batch that holds several queries
        // gets a single answer here, while the real query service answers each query in the batch;
        // a query that carries metadata but no doi is looked up as the empty DOI and comes back
        // unresolved.
        Matcher m = Pattern.compile("(?s)<doi>(.*?)</doi>").matcher(qdata == null ? "" : qdata);
        if (m.find())
            doi = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        StringBuffer out = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<crossref_result><query_result><body>\n");
        String[] rec = null;
        for (int i = 0; i < records.size() && rec == null; i++)
            if (((String[]) records.get(i))[DOI].equalsIgnoreCase(doi))
                rec = (String[]) records.get(i);
        if (rec == null) {
            out.append("<query status=\"unresolved\"><doi>" + escape(doi) + "</doi></query>\n");
        } else {
            out.append("<query status=\"resolved\">\n"
                    + "<doi type=\"journal_article\">" + escape(rec[DOI]) + "</doi>\n"
                    + "<journal_title>" + escape(rec[JOURNAL]) + "</journal_title>\n"
                    + "<author>" + escape(rec[AUTHOR]) + "</author>\n"
                    + "<volume>" + escape(rec[VOLUME]) + "</volume>\n"
                    + "<first_page>" + escape(rec[PAGE]) + "</first_page>\n"
                    + "<year>" + escape(rec[YEAR]) + "</year>\n"
                    + "</query>\n");
        }
        out.append("</body></query_result></crossref_result>\n");
        return out.toString();
    }

    /**
     * Each line journal|year|volume|first_page|author|key| comes back with the id of the matching
     * record in db (PubMed or PMC) appended, or NOT_FOUND.
     */
    static String citmatch(List records, String db, String bdata) {
        int idField = "PMC".equalsIgnoreCase(db) ? PMCID : PMID;
        StringBuffer out = new StringBuffer("<html><body><form>\n"
                + "<textarea name=\"bdata\" cols=\"70\" rows=\"20\">");
        String[] lines = (bdata == null ? "" : bdata).split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0)
                continue;
            String[] q = lines[i].split("\\|", -1);
            String id = "";
            for (int r = 0; r < records.size() && id.length() == 0 && q.length >= 5; r++) {
                String[] rec = (String[]) records.get(r);
                if (rec[JOURNAL].equalsIgnoreCase(q[0].trim()) && rec[YEAR].equals(q[1].trim())
                        && rec[VOLUME].equals(q[2].trim()) && rec[PAGE].equals(q[3].trim())
                        && (q[4].trim().length() == 0
                                || rec[AUTHOR].equalsIgnoreCase(q[4].trim())))
                    id = rec[idField];
            }
            out.append(lines[i] + (id.length() > 0 ? id : "NOT_FOUND") + "\n");
        }
        out.append("</textarea>\n</form></body></html>\n");
        return out.toString();
    }

    /** Reads a urlencoded POST body; anything but a POST is answered 405 and gives null. */
    static Map readForm(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            ex.close();
            return null;
        }
        InputStream in = ex.getRequestBody();
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            body.write(buf, 0, n);
        Map form = new HashMap();
        String[] pairs = body.toString("ISO-8859-1").split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, args.length > 1 ? args[1] : "stubs/citations.txt");
        System.out.println("CitationStub listening on 127.0.0.1:" + port);
    }
}
