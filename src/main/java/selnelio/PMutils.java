/*
 * Looks up PubMed and PMC identifiers for a DOI in two hops. formQueryString wraps the DOI in a
 * Crossref query_batch XML document. execQuery posts that document to the Crossref host and
 * flattens the reply into one pipe-separated citation line. The four-argument getPMid sends such
 * lines to the NCBI citmatch form through getUrlPage and reads the matched IDs back out of the
 * returned HTML. The public DOI methods and the getPMid/getPMCid wrappers chain these steps in
 * that order.
 */
package selnelio;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpState;

public class PMutils {
	/**
	 * Target of every execQuery call; shared by all callers as static state.
	 */
	static String crhost = "172.20.1.17";
	static int crport=80;
	/**
	 * execQuery receives credentials as parameters that shadow these fields, and the public DOI
	 * lookups pass their own local values.
	 */
	static String username="YOUR_USERNAME";
//	TODO: Fix Hard Coded Pwd here.
	static String password="YOUR_PASSWORD";
	/**
	 * Builds a batch holding exactly one query element with fixed tracking id and key, so each
	 * call asks about a single DOI.
	 */
	protected static String formQueryString(String doi, String multihit,
			String ENCODING) {
		String result="";
	    try {
	        String xmlTop = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
	        "<query_batch version=\"2.0\" xmlns = \"http://www.crossref.org/qschema/2.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+
	        "<head><doi_batch_id>SomeTrackingID1</doi_batch_id></head><body>";
	        String xmlBottom = "</body></query_batch>";
	        String xmlQstart = "";
	        // Only the text "on", in any letter case, enables multiple hits; null or any other
	        // value disables them.
	        if(multihit!=null && multihit.compareToIgnoreCase("on")==0)
	        	xmlQstart="<query key=\"MyKey1\" enable-multiple-hits=\"true\" expanded-results=\"false\">";
	        else
	        	xmlQstart="<query key=\"MyKey1\" enable-multiple-hits=\"false\" expanded-results=\"false\">";
	        String xmlQend = "</query>";
	        // Ampersands are replaced before < and >, so the & inside the inserted entities is not
	        // escaped a second time.
	        // escape XML markup characters that may occur in a DOI
	        String xmlQuery="<doi>"+(doi!=null ? doi.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;") : doi)+"</doi>";

	        result=xmlTop+xmlQstart+xmlQuery+xmlQend+xmlBottom;

	    } catch (Exception e) {
	        System.out.println(e.toString());
	        System.out.println(e.getMessage());
			String trace="";
			try{
	    		StackTraceElement ems[] = e.getStackTrace();
	    		for (int x = 0;x<ems.length;x++){
	    			trace=trace+ems[x].toString()+"<br>\n";
	    		}
			}catch (Exception senderr){}
			// On failure an alert mail carrying the stack trace is sent and the empty initial
			// result is returned, so callers cannot tell failure from an empty query.
			crutils.sendMessage("alerts@mailhost.example", "helpdesk@mailhost.example", 
					"freeTextQueryFL Failure:formQueryString", e.toString()+"<br>\n"+e.getMessage()+"<br>\n"+trace, null);
	        e.printStackTrace();
	    } 
	    return result;
	}

	/**
	 * Posts the query with credentials and output format, then pulls the first occurrence of six
	 * elements out of the reply text and joins them with pipes. Returns an empty string on HTTP
	 * errors or exceptions.
	 */
	protected static String execQuery(String query, String username, String password, String format) {
		String result="";
	    // The flags make matching case-insensitive and let dot cross line breaks, so element
	    // content split over several lines is still captured.
	    String jtPattStr = "(?ism)<journal_title.*?>(.*?)<\\/journal_title>"; 
	    String yrPattStr = "(?ism)<year.*?>(.*?)<\\/year>";
	    String volPattStr = "(?ism)<volume.*?>(.*?)<\\/volume>";
	    String pgPattStr = "(?ism)<first_page.*?>(.*?)<\\/first_page>";
	    String auPattStr = "(?ism)<author.*?>(.*?)<\\/author>";
	    // This pattern needs a space after doi, so it matches only doi tags carrying attributes,
	    // never a bare doi element.
	    String doiPattStr = "(?ism)<doi .*?>(.*?)<\\/doi>";
	    
	    Pattern jtPatt = Pattern.compile(jtPattStr);    
	    Pattern yrPatt = Pattern.compile(yrPattStr);    
	    Pattern volPatt = Pattern.compile(volPattStr);    
	    Pattern pgPatt = Pattern.compile(pgPattStr);    
	    Pattern auPatt = Pattern.compile(auPattStr);    
	    Pattern doiPatt = Pattern.compile(doiPattStr);    
	    
	    NVPair[] form_data= new NVPair[4];
	    try {
	    	form_data[0]= new NVPair ("qdata",query);
	    	form_data[1]= new NVPair ("usr",username);
	    	form_data[2]= new NVPair ("pwd",password);
	    	form_data[3]= new NVPair ("format",format);
	    	HTTPConnection httpConn = new HTTPConnection(crhost, crport);
			// This is a static call, so the cookie policy change applies to the whole process, not
			// just this connection.
			CookieModule.setCookiePolicyHandler(null);
			httpConn.setContext("crquery");
			HTTPResponse httpResp = httpConn.Post("/query/xref.cgi", form_data);
			
			// Any status of 300 or above, redirects included, is printed and leaves result empty.
			if (httpResp.getStatusCode() >= 300){
				System.out.println("==== HTTP Error =====<br>");
				System.out.println(httpResp.getReasonLine()+"<br>");
				System.out.println(httpResp.getText()+"<br>");
				System.out.println("=====================<br>");
			}else{
				String queryResults = httpResp.getText();
				queryResults=queryResults.trim();
				String jt=""; 
				String yr="";
				String vol="";
				String pg="";
				String auth = "";
				String doi="";
				Matcher matcher = jtPatt.matcher(queryResults);
				if(matcher.find()){
					jt = matcher.group(1);
				}
				matcher = yrPatt.matcher(queryResults);
				if(matcher.find()){
					yr = matcher.group(1);
				}
				matcher = volPatt.matcher(queryResults);
				if(matcher.find()){
					vol = matcher.group(1);
				}
				matcher = pgPatt.matcher(queryResults);
				if(matcher.find()){
					pg = matcher.group(1);
				}
				matcher = auPatt.matcher(queryResults);
				if(matcher.find()){
					auth = matcher.group(1);
				}
				matcher = doiPatt.matcher(queryResults);
				if(matcher.find()){
					doi = matcher.group(1);
				}
				// Missing elements become empty fields and a trailing pipe is always added; a
				// reply with journal J and year 2001 and no other elements gives J|2001|||||.
				result = jt+"|"+yr+"|"+vol+"|"+pg+"|"+auth+"|"+doi+"|";
			}
			// The connection is stopped only on the normal path; an exception skips this call.
			httpConn.stop();
	    }catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
			String trace="";
			try{
	    		StackTraceElement ems[] = e.getStackTrace();
	    		for (int x = 0;x<ems.length;x++){
	    			trace=trace+ems[x].toString()+"<br>\n";
	    		}
			}catch (Exception senderr){}
			crutils.sendMessage("alerts@mailhost.example", "helpdesk@mailhost.example", 
					"freeTextQueryFL Failure:execQuery", e.toString()+"<br>\n"+e.getMessage()+"<br>\n"+trace, null);
	        e.printStackTrace();
	    } 
		return result;
	}

	/**
	 * Runs DOI to Crossref citation line to a PubMed citmatch lookup; exceptions surface as
	 * IOException, but errors already swallowed by formQueryString or execQuery pass through as
	 * empty strings.
	 */
	public static String getPMidFromDoi(String doi) throws IOException{
		String result="";
		String username="YOUR_FTQ_USERNAME";
		String password="YOUR_FTQ_PASSWORD";
		try{
			String query = formQueryString(doi, "off","UTF-8");
			String pQuery = execQuery(query, username, password, "xsd_xml");
			result=getPMid(pQuery);
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return result;
	}

	public static String getPMCidFromDoi(String doi) throws IOException{
		String result="";
		String username="YOUR_FTQ_USERNAME";
		String password="YOUR_FTQ_PASSWORD";
		try{
			String query = formQueryString(doi, "off","UTF-8");
			String pQuery = execQuery(query, username, password, "xsd_xml");
			result=getPMCid(pQuery);
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return result;
	}
	
	/**
	 * Sends two separate citmatch requests for the same citation line and returns the PMC result,
	 * a comma and space, then the PubMed result.
	 */
	public static String getPMidsFromDoi(String doi) throws IOException{
		String result="";
		String username="YOUR_FTQ_USERNAME";
		String password="YOUR_FTQ_PASSWORD";
		try{
			String query = formQueryString(doi, "off","UTF-8");
			String pQuery = execQuery(query, username, password, "xsd_xml");
			result=getPMCid(pQuery);
			result+=", "+getPMid(pQuery);
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return result;
	}
	
	/**
	 * Batch form: the returned map goes from each reply line's key field to its PMC ID.
	 */
	public static Map getPMCid(List pmPipedQueries) throws IOException{
		Map resultMap=new HashMap();
		try{
		    resultMap = getPMid(pmPipedQueries, "PMC");
		}catch (Exception e) {
	        throw new IOException("Can't connect to PubMed");
	    } 
		return resultMap;
	}
	
	public static Map getPMid(List pmPipedQueries) throws IOException{
		Map resultMap=new HashMap();
		try{
		    resultMap = getPMid(pmPipedQueries, "PubMed");
		}catch (Exception e) {
	        throw new IOException("Can't connect to PubMed");
	    } 
		return resultMap;
	}
	
	/**
	 * Wraps one citation line in a list and joins every matched ID with comma and space.
	 */
	public static String getPMid(String pmPipedQuery) throws IOException{
		String result="";
		try{
			List pmPipedQueries=new ArrayList();
			pmPipedQueries.add(pmPipedQuery);
		    Map resultMap = getPMid(pmPipedQueries, "PubMed");
		    // HashMap iteration order is unspecified, so with several IDs the joined order is not
		    // guaranteed.
		    Iterator it = resultMap.keySet().iterator();
		    while(it.hasNext()){
		    	String key= it.next().toString();
		    	if(result.length()>0)
		    		result+=", "+resultMap.get(key).toString();
		    	else
		    		result=	resultMap.get(key).toString();
		    }
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return result;
	}
	public static String getPMCid(String pmPipedQuery) throws IOException{
		String result="";
		try{
			List pmPipedQueries=new ArrayList();
			pmPipedQueries.add(pmPipedQuery);
		    Map resultMap = getPMid(pmPipedQueries, "PMC");
		    Iterator it = resultMap.keySet().iterator();
		    while(it.hasNext()){
		    	String key= it.next().toString();
		    	if(result.length()>0)
		    		result+=", "+resultMap.get(key).toString();
		    	else
		    		result=	resultMap.get(key).toString();
		    }
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return result;
	}

	/**
	 * Sends all citation lines newline-joined in one form post, then parses the textarea of the
	 * reply page line by line into a key-to-ID map. A null mode throws and becomes IOException.
	 */
	public static Map getPMid(List pmPipedQueries, String mode) throws IOException{
		Map resultMap=new HashMap();
		String URL = "http://www.ncbi.nlm.nih.gov/entrez/citmatch.cgi";
		String page="";
		Map fldHash=new HashMap();
		try{
			String qList="";
			for(int i=0;i<pmPipedQueries.size(); i++){
				qList+=pmPipedQueries.get(i)+"\n";
			}
			
			// Any mode other than pubmed, including PMC and both, makes the first request against
			// PMC.
			if(mode.compareToIgnoreCase("pubmed")!=0){
				fldHash.put("db", "PMC");
			}else{
				fldHash.put("db", "PubMed");
			}
			fldHash.put("bdata",qList);
			
			page=getUrlPage(URL, fldHash, null);
			// 43 is the length of the opening textarea tag, so the slice starts just after it. If
			// getUrlPage returned Error, the closing tag is absent and substring throws, which
			// becomes IOException.
			String results=page.substring(page.indexOf("<textarea name=\"bdata\" cols=\"70\" rows=\"20\">")+43, page.indexOf("</textarea>"));
			if(results.length()>0){
				String reslist[] = results.split("\n");
				for(int i=0;i<reslist.length; i++){
					String flds[] = reslist[i].split("\\|");
					// The sixth pipe field becomes the key and the seventh the ID; a line with
					// fewer than seven fields throws. A repeated key keeps the last line's ID.
					String key = flds[5];
					String id = flds[6];
					resultMap.put(key, id);
				}
			}
			// Second pass for both: PubMed IDs are merged into the PMC map, giving values like
			// pmcid|pmid, or |pmid when PMC had no match.
			if(mode.compareToIgnoreCase("both")==0){
				fldHash.put("db", "PubMed");
				page=getUrlPage(URL, fldHash, null);
				results=page.substring(page.indexOf("<textarea name=\"bdata\" cols=\"70\" rows=\"20\">")+43, page.indexOf("</textarea>"));
				if(results.length()>0){
					String reslist[] = results.split("\n");
					for(int i=0;i<reslist.length; i++){
						String flds[] = reslist[i].split("\\|");
						String key = flds[5];
						String id = flds[6];
						// A value that already contains a pipe was merged earlier, so a repeated
						// key does not get a second PubMed ID appended.
						if(resultMap.containsKey(key)){
							String val1=resultMap.get(key).toString();
							if(val1.indexOf("|")<0)
								resultMap.put(key, val1+"|"+id);
						}else{
							resultMap.put(key, "|"+id);
						}
					}
				}
			}
			
		}catch (Exception e) {
	        System.out.println(e.toString());
	        System.err.println(e.getMessage());
	        e.printStackTrace();
	        throw new IOException("Can't connect to PubMed");
	    } 
		return resultMap;
	}
	/**
	 * Returns the response body or the text Error. Only host and optional port are taken from the
	 * URL; the post path is fixed. Exceptions are printed and swallowed, so callers see Error.
	 */
	private static String getUrlPage(String URL, Map fldHash, HttpState passState){
		String result= "Error";
		String pattStr="(?ism)^(https?):\\/\\/([^\\/]+?)(\\/.*)$";
		Pattern pattern = Pattern.compile(pattStr);	
		Matcher matcher = pattern.matcher(URL);
	
		String host="";
		int port=80;
		
		try{
			if(matcher.find()){
				host =  matcher.group(2);	
	
				// A host part such as example.org:8080 is split into host example.org and port
				// 8080; without a colon the port stays 80.
				if(host.indexOf(":")>0){
					port = Integer.parseInt(host.substring(host.indexOf(":")+1));
					host = host.substring(0,host.indexOf(":"));
					System.out.println("Modified Host "+host+" :: "+port+"\n");
				}
			}else{
				System.out.println("Pattern match failed to match Domain on URL "+URL+"\n");
				return result;
			}
			NVPair[] form_data= new NVPair[4];
			NVPair[] headers= new NVPair[1];
	
			form_data[0]= new NVPair ("email", "");
			form_data[1]= new NVPair ("file", "");
			// fldHash must hold db and bdata; a missing key throws and the method returns Error.
			form_data[2]= new NVPair ("db", fldHash.get("db").toString());
			form_data[3]= new NVPair ("bdata", fldHash.get("bdata").toString());
	
			headers[0]= new NVPair ("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.13) Gecko/20080311 Firefox/2.0.0.13");
	
	
			HTTPConnection httpConn = new HTTPConnection(host, port);
			CookieModule.setCookiePolicyHandler(null);
			HTTPResponse httpResp = httpConn.Post("/entrez/citmatch.cgi", form_data,headers);
	
			// A status of 300 or above sends an alert mail and leaves result as Error.
			if (httpResp.getStatusCode() >= 300){
				crutils.sendMessage("alerts@mailhost.example", "helpdesk@mailhost.example", 
						"pmUtils Failure:getPMid", "HTTP Post failed<br>\n"+httpResp.getStatusCode()+"<br>\n"+httpResp.getText()+"<br>\n", null);
			}else{
				result=httpResp.getText();						
			}
			httpConn.stop();
		}catch (Exception eio) {
			System.out.println(eio.toString());		
			System.err.println(eio.getMessage());
			eio.printStackTrace();
		} 
		return result;
	}		
}
