/*
 * Parses a request document as soon as the object is constructed, driving MyETXMLHandler through
 * SAX. getXMLRequest then returns the handler's result, which is null when no FlashGame element
 * was seen. Parse and configuration errors reach the caller as exceptions from the constructor.
 */
package com.valbelia.http;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MyETXMLParser {
	SAXParser parser;
	XMLReader xmlreader;

	MyETXMLHandler xmlHandler;
	private static String name = "MyETXMLParser";
	
    public MyETXMLParser(InputSource is) throws ParserConfigurationException, SAXException, IOException {
		parser = SAXParserFactory.newInstance().newSAXParser();
		xmlHandler = new MyETXMLHandler();
		xmlreader = parser.getXMLReader();
		// never load external entities or DTDs referenced by the request
		xmlreader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty source makes every external entity or DTD read as no text at all.
				return new InputSource(new StringReader(""));
			}
		});
		xmlreader.setContentHandler(xmlHandler);
		xmlreader.parse(is);
    }

    /**
     * Expects that a FlashGame element was parsed; with none, the handler's result is null.
     */
    public void printResult(){
		XMLRequest jObj = xmlHandler.getXMLRequest();
		Log.d(name, jObj.toString());
    }

	public XMLRequest getXMLRequest()
	{
		return xmlHandler.getXMLRequest();
	}

}
