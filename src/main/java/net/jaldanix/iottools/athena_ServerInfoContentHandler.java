/*
 * SAX handler that gathers element text and stores the trimmed value into the matching field of a
 * working athena_ServerInfo at each end tag. When a UniMSG element ends, it copies the record,
 * resets the working one and appends the copy to m_pMain.m_ServerInfoArray, but only if MsgType
 * and IP are both non-empty. SetParam must be called before parsing, and startDocument creates the
 * buffer. With a null main object, fields are still filled but nothing is added.
 */
package net.jaldanix.iottools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class athena_ServerInfoContentHandler implements ContentHandler {
	private StringBuffer buf;
	private athena_ServerInfo m_Serverinfo;
	public athena_Setting m_pMain = null;

	/**
	 * Creates a new working record, so any values from an earlier parse are dropped.
	 */
	public void SetParam(athena_Setting pMain) {
		m_Serverinfo = new athena_ServerInfo();
		m_pMain = pMain;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		buf.append(ch, start, length);
	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String fullName)
			throws SAXException {
		if (m_Serverinfo == null)
			return;
		// Whitespace-only text is ignored, so an empty tag keeps the field's earlier value within
		// the same record.
		if (!buf.toString().trim().equals("")) {
			String szValue = buf.toString().trim();
			if (fullName.equals("MsgType")) {
				m_Serverinfo.MsgType = szValue == null ? "" : szValue;
			} else if (fullName.equals("IP")) {
				m_Serverinfo.IP = szValue == null ? "" : szValue;
			} else if (fullName.equals("Port")) {
				m_Serverinfo.Port = szValue == null ? "" : szValue;
			} else if (fullName.equals("Name")) {
				m_Serverinfo.Name = szValue == null ? "" : szValue;
			} else if (fullName.equals("Status")) {
				m_Serverinfo.Status = szValue == null ? "" : szValue;
			} else if (fullName.equals("DeviceMaker")) {
				m_Serverinfo.DeviceMaker = szValue == null ? "" : szValue;
			} else if (fullName.equals("ModelNumber")) {
				m_Serverinfo.ModelNumber = szValue == null ? "" : szValue;
			} else if (fullName.equals("MAC")) {
				m_Serverinfo.MAC = szValue == null ? "" : szValue;
			}
		}

		// Clearing on every end tag means a parent element's text gathered before its children
		// never reaches a field.
		buf.setLength(0);
		if (m_pMain != null) {
			if (fullName.equals("UniMSG")) {
				athena_ServerInfo oSrvInfo = new athena_ServerInfo();
				// Only Name has null replaced with ""; the other fields are copied as they are and
				// may be null in the first record.
				oSrvInfo.MsgType = m_Serverinfo.MsgType;
				oSrvInfo.IP = m_Serverinfo.IP;
				oSrvInfo.Port = m_Serverinfo.Port;
				oSrvInfo.Name = m_Serverinfo.Name == null ? ""
						: m_Serverinfo.Name;
				oSrvInfo.Status = m_Serverinfo.Status;
				oSrvInfo.DeviceMaker = m_Serverinfo.DeviceMaker;
				oSrvInfo.ModelNumber = m_Serverinfo.ModelNumber;
				oSrvInfo.MAC = m_Serverinfo.MAC;

				m_Serverinfo.Reset();
				// A record missing MsgType or IP is still reset but not added. For example, a
				// UniMSG with only Name and Port set is dropped.
				if (oSrvInfo.MsgType != null && !oSrvInfo.MsgType.isEmpty() && oSrvInfo.IP != null && !oSrvInfo.IP.isEmpty())
				m_pMain.m_ServerInfoArray.add(oSrvInfo);
			}
			// Runs after every end tag and removes all null entries from the array, using a
			// one-element list that holds a null.
			m_pMain.m_ServerInfoArray.removeAll(Arrays
					.asList(new athena_ServerInfo[1]));
		}
	}

	public void endPrefixMapping(String prefix) throws SAXException {

	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {

	}

	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	public void setDocumentLocator(Locator locator) {

	}

	public void skippedEntity(String name) throws SAXException {

	}

	public void startDocument() throws SAXException {
		buf = new StringBuffer();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

	}

	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}
}
