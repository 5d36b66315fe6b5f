/*
 * SAX handler that gathers element text and copies the trimmed value into the matching field of a
 * working athena_HermesInfo at each end tag. At each UniMSG end tag it appends a copy of that
 * record to the static list athena_Setting.HermesInfo and resets the working record. SetParam must
 * run before parsing, or endElement returns at once. startDocument creates the text buffer.
 */
package net.jaldanix.iottools;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class athena_HermesInfoContentHandler implements ContentHandler {
	private StringBuffer buf;
	private athena_HermesInfo hermesinfo;

	public void SetParam() {
		hermesinfo = new athena_HermesInfo();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends rather than assigns, because one element's text can arrive in several characters
		// calls.
		buf.append(ch, start, length);
	}

	public void endDocument() throws SAXException {

	}

	public void endElement(String uri, String localName, String fullName)
			throws SAXException {
		if (hermesinfo == null)
			return;
		// Whitespace-only text is skipped, so it never overwrites a field. Names are matched on
		// the qualified name exactly, with case counted.
		if (!buf.toString().trim().equals("")) {
			String szValue = buf.toString().trim();
			if (fullName.equals("HermesEnable")) {
				hermesinfo.HermesEnable = szValue == null ? "" : szValue;
			} else if (fullName.equals("RoleID")) {
				hermesinfo.RoleID = szValue == null ? "" : szValue;
			} else if (fullName.equals("RoleName")) {
				hermesinfo.RoleName = szValue == null ? "" : szValue;
			} else if (fullName.equals("Pwd")) {
				hermesinfo.Pwd = szValue == null ? "" : szValue;
			} else if (fullName.equals("EnableStatic")) {
				hermesinfo.EnableStatic = szValue == null ? "" : szValue;
			} else if (fullName.equals("ExternalPort")) {
				hermesinfo.ExternalPort = szValue == null ? "" : szValue;
			}
			
		}

		// The buffer is cleared after every end tag, so each field sees only the text gathered
		// since the previous end tag.
		buf.setLength(0);
		if (fullName.equals("UniMSG")) {
			athena_HermesInfo oHermesInfo = new athena_HermesInfo();
			// The first record can still hold nulls for unset fields, and these become "". After
			// Reset, unset fields are already "".
			oHermesInfo.HermesEnable = hermesinfo.HermesEnable == null ? ""
					: hermesinfo.HermesEnable;
			oHermesInfo.RoleID = hermesinfo.RoleID == null ? "" : hermesinfo.RoleID;
			oHermesInfo.RoleName = hermesinfo.RoleName == null ? "" : hermesinfo.RoleName;
			oHermesInfo.Pwd = hermesinfo.Pwd == null ? "" : hermesinfo.Pwd;			
			oHermesInfo.EnableStatic = hermesinfo.EnableStatic == null ? ""
					: hermesinfo.EnableStatic;
			oHermesInfo.ExternalPort = hermesinfo.ExternalPort == null ? ""
					: hermesinfo.ExternalPort;

			hermesinfo.Reset();
			// Adds to a static list, so records from every parse build up there until other code
			// clears it.
			athena_Setting.HermesInfo.add(oHermesInfo);
		}
		
		// Arrays.asList of a one-element null array is a list holding a single null, so removeAll
		// drops every null entry from the list.
		athena_Setting.HermesInfo.removeAll(Arrays.asList(new athena_HermesInfo[1]));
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
