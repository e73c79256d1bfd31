/*
 * SAX callbacks that turn one request document into an XMLRequest. A FlashGame element starts a
 * new request that holds its attributes as string values. Each Sentence element becomes a JSON
 * object of its attributes and is appended to one shared array, and when a Sentences element
 * closes, that array is stored under the key "Sentences". Text content is ignored.
 */
package com.valbelia.http;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyETXMLHandler extends DefaultHandler {

    XMLRequest MyETRequest = null;
    /**
     * Never reset, so Sentence objects from several Sentences blocks end up in one array.
     */
    JSONArray sentenceJArray = null;

    public XMLRequest getXMLRequest() {
		return MyETRequest;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
    	if (localName.equals(MyETXMLFormat.START_TAG)) { //Tag is FlashGame
			// A later FlashGame start replaces the earlier request entirely.
			MyETRequest = new XMLRequest();
			JSONObject pairObj = MyETRequest;
			for (int i = 0; i < attributes.getLength(); ++i) {
				String key = attributes.getLocalName(i);
				String value = attributes.getValue(key);
				try {
					pairObj.put(key, value);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (localName.equals(MyETXMLFormat.SENTENCES_TAG)) {
			// the container tag itself carries nothing to store
		} else if (localName.equals(MyETXMLFormat.SENTENCE)) { 
			JSONObject pairObj = new JSONObject();
			for (int i = 0; i < attributes.getLength(); ++i) {
				String key = attributes.getLocalName(i);
				String value = attributes.getValue(key);
				try {
					pairObj.put(key, value);
				} catch (JSONException e) {
					Log.e("XML Parser", "Json error" + e.toString());
				}
			}
			if (sentenceJArray == null){
				sentenceJArray = new JSONArray();
			}
			sentenceJArray.put(pairObj);
		}
    }
    
    public void endElement(String uri, String localName, String qName)
	    throws SAXException {
		if (localName.equals(MyETXMLFormat.SENTENCES_TAG)) { //Tag is Sentences
			// A Sentences block that closes before any FlashGame element is dropped, since there
			// is no request to attach it to.
			if (sentenceJArray != null && MyETRequest != null) {
				try {					
					MyETRequest.put(MyETXMLFormat.SENTENCES_TAG, sentenceJArray);
				} catch (JSONException e) {
					Log.e("XML Parser", "EndElement Json error" + e.toString());
				}
			}
		}		
    }
}
