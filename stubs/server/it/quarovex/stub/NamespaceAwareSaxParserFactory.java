// Plain stand-in for the device's SAX parser: the JDK's parser with namespaces on, as svg-android's handler needs.
package it.quarovex.stub;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class NamespaceAwareSaxParserFactory extends SAXParserFactory {
	private final SAXParserFactory m_oFactory = SAXParserFactory.newDefaultInstance();

	public NamespaceAwareSaxParserFactory() {
		m_oFactory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return m_oFactory.newSAXParser();
	}

	@Override
	public void setFeature(String sName, boolean bValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		m_oFactory.setFeature(sName, bValue);
	}

	@Override
	public boolean getFeature(String sName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return m_oFactory.getFeature(sName);
	}
}
