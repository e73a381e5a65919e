/*
 * Extracts plain text from office documents packaged as zip archives. extractText picks a document
 * type from the file suffix, and unzipDocument selects the XML entries for that type and feeds
 * each one to xml2Text. xml2Text runs a SAX parse whose ODFHandler appends text to the static
 * buffer sb. The handler reads the docType and m_encrypt fields of the enclosing object, so
 * extractText must set them before parsing. Ruby annotations are rewritten inline as
 * ｜base《reading》, and encrypted documents yield "encrypted file." instead of their content.
 */
package info.lantador.bookviewer.pro;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ODFHelper {
	private String mODFFileName;
	private XMLDocType docType;
	/**
	 * Set by the handler when an ODF manifest contains an encryption-data element; reset by
	 * extractText.
	 */
	private boolean m_encrypt;
	boolean bXLSExist;
	boolean bXLSCellAddr;
	boolean bXLSSingleLine;
	/**
	 * Shared output buffer for the handler callbacks; xml2Text replaces it at the start of every
	 * parse, so it holds only the current entry's text.
	 */
	private static StringBuffer sb;

	private class ODFHandler extends DefaultHandler {
		/**
		 * noEcho suppresses text inside DOCX posOffset elements; inRuby routes DOCX rt text into
		 * rubyStr until the matching rubyBase ends.
		 */
		private boolean noEcho;
		private boolean inRuby;
		private String rubyStr;

		public void startDocument() throws SAXException {
			super.startDocument();
			noEcho = false;
			inRuby = false;
			rubyStr = "";
		}

		public void startElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException {
			super.startElement(namespaceURI, localName, qName, atts);

			if (docType == XMLDocType.XML_SXW || docType == XMLDocType.XML_SXC
					|| docType == XMLDocType.XML_SXI) {
				// Any encryption-data element seen while unzipDocument parses
				// META-INF/manifest.xml marks the whole document as encrypted.
				if (localName.compareTo("encryption-data") == 0) {
					m_encrypt = true;
				}
			}

			switch (docType) {
			case XML_DOCX:
				if (localName.compareTo("tab") == 0) {
					sb.append("\t");
				} else if (localName.compareTo("posOffset") == 0) {
					noEcho = true;
				} else if (localName.compareTo("rt") == 0) {
					inRuby = true;
					rubyStr = "";
				} else if (localName.compareTo("rubyBase") == 0) {
					sb.append("｜");
				}
				break;
			case XML_PPTX:

				break;
			case XML_SXW:
				if (localName.compareTo("ruby-base") == 0) {
					sb.append("｜");
				} else if (localName.compareTo("ruby-text") == 0) {
					sb.append("《");
				}
			default:
				break;

			}
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
			String text = new String(ch, start, length);
			if (text.length() == 0) {
				return;
			}
			switch (docType) {
			case XML_DOCX:
				if (inRuby) {
					rubyStr += text;
				} else {
					if (noEcho == false) {
						sb.append(text);
					}
				}
				break;
			// Spreadsheet and metadata types contribute no character data, so XLSX entries parsed
			// here add nothing to the output.
			case XML_XLSX:
			case XML_SHEET:
			case XML_CORE:
				break;
			default:
				sb.append(text);
				// Only PPTX, SXI and unrecognised types reach this check, so each of their text
				// chunks ends with a line break; SXW and SXC chunks are joined directly.
				if (docType != XMLDocType.XML_SXC
					&& docType != XMLDocType.XML_SXW
					&& docType != XMLDocType.XML_XLSX) {
					sb.append("\r\n");
				}
			}
		}

		public void endElement(String namespaceURI, String localName,
				String qName) throws SAXException {
			super.endElement(namespaceURI, localName, qName);

			switch (docType) {
			case XML_DOCX:
				if (localName.compareTo("p") == 0) {
					sb.append("\r\n");
				} else if (localName.compareTo("posOffset") == 0) {
					noEcho = false;
				} else if (localName.compareTo("rt") == 0) {
					inRuby = false;
				} else if (localName.compareTo("rubyBase") == 0) {
					// Example: rt "かん" followed by base "漢" yields ｜漢《かん》.
					sb.append("《" + rubyStr + "》");
					rubyStr = "";
				}
				break;
			case XML_PPTX:
				break;
			case XML_SXW:
				// The ODF sequence of ruby-base, base text, ruby-text opening 《, reading and
				// closing 》 gives the same ｜base《reading》 form as DOCX.
				if (localName.compareTo("p") == 0) {
					sb.append("\r\n");
				} else if (localName.compareTo("ruby-text") == 0) {
					sb.append("》");
				}
				break;
			}
		}

		public void endDocument() throws SAXException {
			super.endDocument();
		}
	}

	public ODFHelper() {
		mODFFileName = null;
		docType = XMLDocType.XML_DEFAULT;
		m_encrypt = false;
		bXLSExist = false;
		bXLSCellAddr = false;
		bXLSSingleLine = false;
	}

	private enum XMLDocType {
		XML_DEFAULT, XML_DOCX, XML_XLSX, XML_PPTX, XML_SXW, XML_SXC, XML_SXI, XML_SHEET, XML_CORE
	};

	String extractText(String filename) {
		mODFFileName = filename;
		docType = XMLDocType.XML_DEFAULT;
		m_encrypt = false;
		String strText = "";
		// The suffix after the last dot is compared case-insensitively; docm, xlsm and pptm share
		// the handling of their non-macro counterparts, and sxd and odg files are treated as text
		// documents.
		String strSuffix = getSuffix(mODFFileName);
		if (strSuffix.compareToIgnoreCase("docx") == 0
				|| strSuffix.compareToIgnoreCase("docm") == 0) {
			docType = XMLDocType.XML_DOCX;
		} else if (strSuffix.compareToIgnoreCase("xlsx") == 0
				|| strSuffix.compareToIgnoreCase("xlsm") == 0) {
			docType = XMLDocType.XML_XLSX;
		} else if (strSuffix.compareToIgnoreCase("pptx") == 0
				|| strSuffix.compareToIgnoreCase("pptm") == 0) {
			docType = XMLDocType.XML_PPTX;
		} else if (strSuffix.compareToIgnoreCase("sxw") == 0
				|| strSuffix.compareToIgnoreCase("odt") == 0
				|| strSuffix.compareToIgnoreCase("sxd") == 0
				|| strSuffix.compareToIgnoreCase("odg") == 0) {
			docType = XMLDocType.XML_SXW;
		} else if (strSuffix.compareToIgnoreCase("sxc") == 0
				|| strSuffix.compareToIgnoreCase("ods") == 0) {
			docType = XMLDocType.XML_SXC;
		} else if (strSuffix.compareToIgnoreCase("sxi") == 0
				|| strSuffix.compareToIgnoreCase("odp") == 0) {
			docType = XMLDocType.XML_SXI;
		} else {
			docType = XMLDocType.XML_DEFAULT;
		}

		if (docType != XMLDocType.XML_DEFAULT) {
			strText = unzipDocument(mODFFileName, docType, bXLSExist,
					bXLSCellAddr, bXLSSingleLine);
		}

		return strText;
	}

	String unzipDocument(String filename, XMLDocType type, boolean bXLSExist,
			boolean bXLSCellAddr, boolean bXLSSingleLine) {
		String text = null;
		// This local buffer collects the results for each entry and is separate from the static sb
		// that the handler writes into.
		StringBuffer sb = new StringBuffer();

		ZipHelper helper = new ZipHelper(filename);
		ArrayList<String> entryList = helper.getEntryList(false);

		// 获取加密状态
		if (type == XMLDocType.XML_SXW || type == XMLDocType.XML_SXC
				|| type == XMLDocType.XML_SXI) {
			byte[] bytes;
			// The manifest is parsed only for its side effect on m_encrypt; the returned text is
			// discarded when the loop below resets text.
			for (int i = 0; i < entryList.size(); i++) {
				String entryname = entryList.get(i);
				if (entryname.compareTo("META-INF/manifest.xml") == 0) {
					bytes = helper.extract(entryname);
					text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
					break;
				}
			}
			if (m_encrypt) {
				return "encrypted file.";
			}
		}

		for (int i = 0; i < entryList.size(); i++) {
			String entryname = entryList.get(i);
			byte[] bytes;
			text = null;
			// OOXML archives are checked by entry name: an EncryptionInfo entry returns the marker
			// text at once and drops anything collected so far.
			if ((entryname.compareTo("EncryptionInfo") == 0)
					&& ((type == XMLDocType.XML_XLSX)
							|| (type == XMLDocType.XML_DOCX) || (type == XMLDocType.XML_PPTX))) {
				return "encrypted file.";
			}

			// Each matching entry is parsed on its own and its text is appended in entry-list
			// order; entries that match no rule leave text null and are skipped.
			if (type == XMLDocType.XML_XLSX
					&& ((entryname.compareTo("xl/sharedStrings.xml") == 0)
							|| (entryname.compareTo("xl/styles.xml") == 0) || (entryname
							.compareTo("xl/workbook.xml") == 0))
					|| ((type == XMLDocType.XML_SHEET)
							&& (entryname.startsWith("xl/worksheets/sheet")))) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_DOCX
					&& entryname.compareTo("word/document.xml") == 0) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_PPTX
					&& entryname.startsWith("ppt/slides/slide")) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_SXW
					&& entryname.compareTo("content.xml") == 0) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_SXC
					&& entryname.compareTo("content.xml") == 0) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_SXI
					&& entryname.compareTo("content.xml") == 0) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			} else if (type == XMLDocType.XML_CORE
					&& ((entryname.compareTo("docProps/core.xml") == 0)
							|| (entryname.compareTo("docProps/app.xml") == 0)
							|| (entryname.compareTo("meta.xml") == 0))) {
				bytes = helper.extract(entryname);
				text = xml2Text(new ByteArrayInputStream(bytes), "utf-8");
			}

			if (text != null) {
				sb.append(text);
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the text after the last dot, the whole path when there is no dot, or null for null:
	 * "a.b.docx" gives "docx" and "readme" gives "readme".
	 */
	public static String getSuffix(String filepath) {
		if (filepath == null) {
			return (String) null;
		}

		String dot = ".";
		int idot = filepath.lastIndexOf(dot);
		if (idot != -1) {
			filepath = filepath.substring(idot + 1);
		}

		return filepath;
	}

	/**
	 * Parses one XML stream into the static sb through a new ODFHandler and returns its contents.
	 * Parse and I/O errors are printed, and whatever text was appended before the failure is
	 * returned.
	 */
	String xml2Text(InputStream in, String encode) {
		sb = new StringBuffer();
		SAXParserFactory factory = null;
		SAXParser sax = null;
		XMLReader xmlReader = null;
		InputSource source = null;
		try {
			factory = SAXParserFactory.newInstance();
			sax = factory.newSAXParser();
			xmlReader = sax.getXMLReader();
			// document content comes from untrusted files; never resolve external entities
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			source = new InputSource(new InputStreamReader(in, encode));
			xmlReader.setContentHandler(new ODFHandler());

			xmlReader.parse(source);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
