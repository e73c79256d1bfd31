/*
 * Serves the app's local JSONP endpoint. Each request URI carries a callback name and an XML
 * command; handle cuts both out of the decoded URI, parses the XML into an XMLRequest and hands
 * it, with its Action attribute, to the core observer set through setCoreEventObserver.
 * OurContentProducer wraps a long enough reply from the observer as callback({"value": reply}),
 * which is sent as JSON with CORS headers limited to the app page's origin. Requests that don't
 * fit the expected shape, or whose callback name fails the script-name pattern, get no body.
 */
package com.valbelia.http;

import android.util.Log;

import com.valbelia.MyETCoreConductor;
import com.valbelia.MyETSetting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MyETHTTPRequestHandler implements HttpRequestHandler {
	
	/**
	 * Must be set before requests arrive, since handle calls it for every parsed request and every
	 * reply.
	 */
	MyETCoreConductor.CoreEventObserver callback = null;
	
	public void setCoreEventObserver(MyETCoreConductor.CoreEventObserver cb) {
		this.callback = cb;
	}
	
	class OurContentProducer implements ContentProducer {
		private String jqueryCallback;
		private String returnString;
		
		public OurContentProducer(String str, String cb) {
			super();
			this.jqueryCallback = cb;
			this.returnString = str;
		}

        /**
         * Writes, for example, cb1({"value":"OK"}) as UTF-8; the reply is stored as a JSON string,
         * so JSONObject escapes any quotes in it.
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            JSONObject obj = new JSONObject();
        	try {
                obj.put("value", this.returnString);
                if (MyETSetting.ENABLE_HTTP_LOG)
                	Log.i("APReturn", obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
        	String transString = jqueryCallback + "(" + obj.toString()+ ")";
            // wrap the result as a JSONP callback
            OutputStreamWriter writer = new OutputStreamWriter(outstream,
                    "UTF-8");
            writer.write(transString);
            writer.flush();
        }
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext ctx)
					throws HttpException, IOException {
		String reqUrl = request.getRequestLine().getUri();
		String unicodedRequestStr = URLDecoder.decode(reqUrl, "UTF-8");

        // we remove ? for SAX
        unicodedRequestStr = unicodedRequestStr.substring(Math.min(2, unicodedRequestStr.length()));
		// For "callback=cb1&<FlashGame Action="GETSTATUS"/>&_=7", splitting on "&<" gives
		// "callback=cb1" and the XML tail; splitting that tail on ">&" below gives "FlashGame
		// Action="GETSTATUS"/" and "_=7".
		String[] lastSplit = unicodedRequestStr.split("&<");
		// not a page request (?callback=NAME&<XML>&_=N): no reply body
		if (lastSplit.length < 2 || lastSplit[0].split("=").length < 2)
			return;
        String[] fixXML = lastSplit[1].split(">&");
		if (fixXML.length < 2)
			return;
        if (MyETSetting.ENABLE_HTTP_LOG)
        	Log.i("MyETHTTPRequestHandler", fixXML[1]);		
        // Puts back the angle brackets lost in the splits and escapes bare ampersands so the SAX
        // parser accepts them; entity references already in the text get escaped a second time.
        String finalXML = ("<"+fixXML[0]+">").replace("&", "&amp;"); //request pure XML string without jquery
        Log.d(getClass().toString(), finalXML);
        String jqueryCallback = lastSplit[0].split("=")[1]; //Bundle Call Back
        // matches needs the whole name to fit the pattern, not just a part of it.
        if (!jqueryCallback.matches(MyETSetting.SCRIPT_NAME))
        	return; // only a script name is written back as the callback
        
        XMLRequest xmlRequest = null;
        try {
        	//don't forget the xml head part!!!
        	String xmlDocument = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> "  + finalXML;

            ByteArrayInputStream xmlStream = new ByteArrayInputStream(xmlDocument.getBytes("UTF-8"));
            MyETXMLParser mySAX = new MyETXMLParser(new InputSource(xmlStream));
            xmlRequest = mySAX.getXMLRequest();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
        
        // Starts empty, so a parse failure or a missing Action leads to no body.
        String reply = "";
		//after SAX parsing
		if (xmlRequest != null){
			String action;
			try {
				action = xmlRequest.getString(MyETXMLFormat.ACTION);
				reply = callback.onEvent(action, xmlRequest, jqueryCallback, finalXML); 
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Replies of two characters or fewer, such as "" or "{}", send no body.
		if (reply.length() > 2) {
			// response with all needed data
			EntityTemplate entity = new EntityTemplate(new OurContentProducer(reply, jqueryCallback));
			entity.setContentType("application/json");
			response.setHeader("Content-Type", "application/json");
			String page = callback.getString("URL");
			if (page != null) // only the app's own page may read the reply from another origin
				response.setHeader("Access-Control-Allow-Origin", page.replaceFirst("^(\\w+://[^/?#]*).*", "$1"));
			response.setHeader("Access-Control-Allow-Headers","Content-Type");
			response.setHeader("Access-Control-Allow-Methods",
					"PUT, GET, POST, DELETE, OPTIONS");
			response.setEntity(entity);
		}

	}

}
