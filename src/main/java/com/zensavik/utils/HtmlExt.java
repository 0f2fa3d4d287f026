/*
 * Turns an HTML string into styled Android text by creating a SAX XMLReader and handing it, with
 * the source, to HtmlToSpannedConverter. If the parser cannot be created, the stack trace is
 * printed and the source comes back as plain, unstyled text in a SpannableStringBuilder.
 */
package com.zensavik.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlExt {

	private static final String TAG = "HtmlExt";
	
	private HtmlExt() {
	    // Prevent instantiation.
	}

	public static Spanned fromHtml(String source) {
		HtmlToSpannedConverter converter = null;
    	XMLReader parser;
		try {
			parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			converter = new HtmlToSpannedConverter(source, parser);
		} catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
		if(converter != null)
			return converter.convert();
		else
			return new SpannableStringBuilder(source);
	}

}
