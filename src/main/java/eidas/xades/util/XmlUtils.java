/*
 * Helpers for XML in signed documents: parsing with external entities turned off, serializing,
 * JAXB marshalling, marking and collecting id attributes, and gathering signatures under one
 * Signatures element. sanitizeSignatureElements first runs sanitizeByDOMTree, which parses with
 * buildDOMDocument, moves the signatures and serializes the result. If that throws, it runs
 * sanitizeByStringReplacement, which parses only to read a namespace prefix and then edits the raw
 * text. The id helpers share ID_ATTRIBUTE_NAMES and getTreeWalker. All members are static, and no
 * mutable state is shared.
 */
package eidas.xades.util;

import jakarta.xml.bind.JAXB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

public class XmlUtils {
	/**
	 * Names are matched exactly as written, so prefixed names such as xml:id are not matched.
	 */
	private static final String[] ID_ATTRIBUTE_NAMES = { "id", "Id", "iD", "ID" };

	private static final Logger LOG = LogManager.getLogger(XmlUtils.class);

	/**
	 * Marks all id attributes as ID types in the given document
	 */
	public static void markIdAttributes(Document document) {
		TreeWalker walker = getTreeWalker(document);
		for (Node node = walker.getCurrentNode(); node != null; node = walker.nextNode()) {
			Element element = (Element) node;

			for (String id : ID_ATTRIBUTE_NAMES) {
				if (element.hasAttribute(id)) {
					// After this, Document.getElementById can find the element by that value. An
					// element carrying both "id" and "Id" gets both attributes marked.
					element.setIdAttribute(id, true);
				}
			}
		}
	}
	
	/**
	 * Returns values of all recognized id attributes from the given document except the signatures
	 */
	public static List<String> getDocumentElementIds(Document document) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} 

		Node originalRoot = document.getDocumentElement();
		// The deep copy lives in a fresh document, so the removals below leave the caller's
		// document untouched.
		Document copiedDocument = db.newDocument();
		Node copiedRoot = copiedDocument.importNode(originalRoot, true);
		copiedDocument.appendChild(copiedRoot);

		// Only the first Signatures element in any namespace is removed, together with everything
		// under it.
		Node signatures = copiedDocument.getElementsByTagNameNS("*", "Signatures").item(0);
		if (signatures != null) {
			signatures.getParentNode().removeChild(signatures);
		}

		// The node list is live, so remove from the end to not skip any signature
		NodeList signatureNodes = copiedDocument.getElementsByTagNameNS("*", "Signature");
		for (int i = signatureNodes.getLength() - 1; i >= 0; i--) {
			Node signature = signatureNodes.item(i);
			if (signature != null) {
				signature.getParentNode().removeChild(signature);
			}
		}
		
		// Values are collected in document order and duplicates are kept. An element with both
		// "id" and "ID" adds two entries.
		List<String> ids = new ArrayList<>();
		
		TreeWalker walker = getTreeWalker(copiedDocument);
		for (Node node = walker.nextNode(); node != null; node = walker.nextNode()) {
			Element element = (Element) node;

			for (String id : ID_ATTRIBUTE_NAMES) {
				if (element.hasAttribute(id)) {
					ids.add(element.getAttribute(id));
				}
			}
		}
		
		return ids;
	}

	/**
	 * Creates a {@link TreeWalker} instance for the given document.
	 */
	private static TreeWalker getTreeWalker(Document document) {
		// Only elements are shown, so the casts to Element in both callers always hold.
		int whatToShow = NodeFilter.SHOW_ELEMENT;
		DocumentTraversal traversal = (DocumentTraversal) document;
		// The walker starts at the root element, so the first nextNode() returns the root's first
		// descendant element. markIdAttributes starts from the root itself; getDocumentElementIds
		// never visits it, so the root's id attributes are not collected.
		return traversal.createTreeWalker(document.getDocumentElement(), whatToShow, null, false);
	}

	/**
	 * Serializes the given XML document represented as a {@link Document} object.
	 * 
	 * @param document
	 * @param omitXmlDeclaration
	 *            if true then the XML declaration part is omitted. Otherwise, it
	 *            is included.
	 * @return the "serialized" document
	 * @throws TransformerException
	 */
	public static byte[] serialize(Document document, boolean omitXmlDeclaration) throws TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// With no stylesheet, the transformer copies the DOM to the output unchanged.
		Transformer transformer = transformerFactory.newTransformer();

		if (omitXmlDeclaration) {
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		transformer.transform(new DOMSource(document), new StreamResult(out));

		return out.toByteArray();
	}

	/**
	 * Parses a byte array containing XML data into a {@link Document} object.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static Document buildDOMDocument(byte[] data) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS("*", ...) lookups and the
		// getPrefix calls in the sanitize methods. Without it, elements have no local name and
		// those lookups match nothing.
		documentBuilderFactory.setNamespaceAware(true);
		// Do not resolve external entities
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// If the parser does not support a feature, setFeature throws
		// ParserConfigurationException, which reaches the caller.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		return documentBuilder.parse(new ByteArrayInputStream(data));
	}

	/**
	 * Shows an object as XML text.
	 */
	public static String toXml(Object object) {
		StringWriter writer = new StringWriter();
		// JAXB.marshal throws the unchecked DataBindingException when the object cannot be
		// marshalled.
		JAXB.marshal(object, writer);
		return writer.toString();
	}

	/**
	 * Gathers all signatures of the document into one Signatures element, falling back to
	 * string replacement when the DOM approach fails.
	 */
	public static byte[] sanitizeSignatureElements(byte[] data) {
		String method = "sanitizeSignatureElements(): ";

		LOG.info(method+"Sanitizing signed document by DOM tree");
		try {
			// Any exception, including a parse error, sends control to the fallback. Exceptions
			// thrown by the fallback itself reach the caller.
			return sanitizeByDOMTree(data);
		} catch (Exception e) {
			LOG.error(method+"Unable to sanitize by DOM tree! Error: ", e);
			LOG.info(method+"Will try to sanitize by string replacement");
			return sanitizeByStringReplacement(data);
		}

	}

	public static byte[] sanitizeByDOMTree(byte[] data)
			throws ParserConfigurationException, SAXException, IOException, TransformerException {
		String namespace = "";
		List<Node> tempSignaturesList = new ArrayList<Node>();

		Document document = buildDOMDocument(data);

		// This is the first element whose local name is Document, in any namespace and possibly
		// the root itself. Only its prefix is used.
		NodeList documentList = document.getElementsByTagNameNS("*", "Document");
		Node documentNode = documentList.item(0);

		// Both lists are live: they shrink as matching elements are removed, and the while loops
		// below depend on that.
		NodeList signaturesList = document.getElementsByTagNameNS("*", "Signature");
		NodeList signaturesEnvelopeList = document.getElementsByTagNameNS("*", "Signatures");

		// Keep copies of the signatures lying near the root only
		for (int i = 0; i < signaturesList.getLength(); i++) {
			Node signature = signaturesList.item(i);
			// Depth counts element ancestors. For root/Signatures/Signature the depth is 2, so
			// that signature is kept. For root/A/B/Signature the depth is 3, so that signature is
			// removed below but never re-added.
			if (getDepth(signature) <= 2) {
				Node copy = signature.cloneNode(true);
				tempSignaturesList.add(copy);
			}
		}

		// The envelope takes the Document element's prefix, so a prefix "ns" yields
		// "ns:Signatures". createElement sets only that name, not a namespace URI.
		if (documentNode != null && documentNode.getPrefix() != null)
			namespace = documentNode.getPrefix();

		if (!namespace.isEmpty()) {
			namespace = namespace + ":";
		}

		// In this case there are signatures but no envelope yet. The new, still empty envelope
		// goes last under the root.
		if (signaturesList.getLength() > 0 && signaturesEnvelopeList.getLength() == 0) {

			Element signaturesEnvelopeElement = document.createElement(namespace + "Signatures");

			document.importNode(signaturesEnvelopeElement, true);
			document.getDocumentElement().appendChild(signaturesEnvelopeElement);
			// Removing item(0) repeatedly empties the live list. The copies are not attached yet,
			// so they are not in the list.
			while(signaturesList.getLength()>0) {
				signaturesList.item(0).getParentNode().removeChild(signaturesList.item(0));
			}
			for (int i = 0; i < tempSignaturesList.size(); i++) {
				signaturesEnvelopeElement.appendChild(tempSignaturesList.get(i));
			}
		} else if (signaturesList.getLength() > 0 && signaturesEnvelopeList.getLength() > 0) {
			// In this case an envelope already exists. Every Signature and then every Signatures
			// element is removed, so any other children of an old envelope are dropped as well.
			// The new envelope holds only the kept copies.
			while(signaturesList.getLength()>0) {
				signaturesList.item(0).getParentNode().removeChild(signaturesList.item(0));
			}
			while(signaturesEnvelopeList.getLength()>0) {
				signaturesEnvelopeList.item(0).getParentNode().removeChild(signaturesEnvelopeList.item(0));
			}
			Element signaturesEnvelopeElement = document.createElement(namespace + "Signatures");
			document.importNode(signaturesEnvelopeElement, true);
			for (int i = 0; i < tempSignaturesList.size(); i++) {
				signaturesEnvelopeElement.appendChild(tempSignaturesList.get(i));
			}
			document.getDocumentElement().appendChild(signaturesEnvelopeElement);
		}
		
		// The declaration is always omitted. If the document has no Signature element, it is
		// reserialized unchanged.
		return serialize(document, true);
	}

	// Number of element ancestors of the node
	static int getDepth(Node node) {
	    // For <root><Signatures><Signature/></Signatures></root>, the loop counts Signatures and
	    // root and returns 2. The Document node is not an element, so it is not counted.
	    int level = 0;
	    while (node.getParentNode() != null) {
	        node = node.getParentNode();
	        if (node.getNodeType()==Node.ELEMENT_NODE)
	        	level++;
	    }
	    return level;
	}
	    
	public static byte[] sanitizeByStringReplacement(byte[] data) {
		String method = "sanitizeByStringReplacement(): ";

		String namespace = "", origMessageString;
		try {
			origMessageString = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			origMessageString = new String(data);
		}

		Node documentNode = null;
		try {
			Document document = buildDOMDocument(data);

			// The search runs below the root, so unlike sanitizeByDOMTree the root element itself
			// is never considered.
			NodeList documentList = document.getDocumentElement().getElementsByTagNameNS("*", "Document");
			documentNode = documentList.item(0);
		} catch (Exception e) {
			// A parse failure is only logged. The namespace stays empty and the text edits still
			// run.
			LOG.error(method+"Error building DOM document for sanitizing signatures! Error: {}", e.getLocalizedMessage());
		}

		if (documentNode != null && documentNode.getPrefix() != null)
			namespace = documentNode.getPrefix();

		if (!namespace.isEmpty()) {
			namespace = namespace + ":";
		}

		// These checks match the words anywhere in the text, including in attribute values or
		// content.
		if (origMessageString.indexOf("Signature") != -1 && origMessageString.indexOf("Signatures") == -1) {
			boolean isFirstSignature = false, isLastSignature = false;
			// The unprefixed form opens the envelope if it occurs and comes before any ds: form;
			// otherwise the ds: form is used. The same holds for the last end tag.
			int indexOfFirstSignature = origMessageString.indexOf("<Signature");
			int indexOfFirstDSSignature = origMessageString.indexOf("<ds:Signature");
			if (indexOfFirstSignature != -1 && (indexOfFirstDSSignature == -1
					|| indexOfFirstSignature < indexOfFirstDSSignature))
				isFirstSignature = true;
			int indexOfLastSignature = origMessageString.lastIndexOf("</Signature>");
			int indexOfLastDSSignature = origMessageString.lastIndexOf("</ds:Signature>");
			if (indexOfLastSignature != -1 && (indexOfLastDSSignature == -1
					|| indexOfLastSignature > indexOfLastDSSignature))
				isLastSignature = true;
			// The search text "<Signature " ends in a space, so it matches only a start tag that
			// has attributes. The replaceFirst patterns contain no regex metacharacters.
			if (isFirstSignature)
				origMessageString = origMessageString.replaceFirst("<Signature ",
						"<" + namespace + "Signatures> <Signature ");
			else
				origMessageString = origMessageString.replaceFirst("<ds:Signature ",
						"<" + namespace + "Signatures> <ds:Signature ");
			if (isLastSignature) {
				// For "<a><ds:Signature Id="s1">x</ds:Signature></a>" with no prefix, the ds:
				// branches apply and the text becomes "<a><Signatures> <ds:Signature
				// Id="s1">x</ds:Signature> </Signatures></a>".
				int lastSignatureEndTag = origMessageString.lastIndexOf("</Signature>");
				origMessageString = origMessageString.substring(0, lastSignatureEndTag)
						+ origMessageString.substring(lastSignatureEndTag)
								.replaceFirst("</Signature>", "</Signature> </" + namespace + "Signatures>");
			} else {
				int lastSignatureEndTag = origMessageString.lastIndexOf("</ds:Signature>");
				origMessageString = origMessageString.substring(0, lastSignatureEndTag)
						+ origMessageString.substring(lastSignatureEndTag)
								.replaceFirst("</ds:Signature>", "</ds:Signature> </" + namespace + "Signatures>");
			}

		} else if (origMessageString.indexOf("Signatures") != -1) {

			// Every empty, opening and closing envelope tag with the Document prefix is stripped
			// first. Several envelopes therefore merge into one that spans from the first to the
			// last signature.
			origMessageString = origMessageString.replaceAll("<" + namespace + "Signatures/>", "");
			origMessageString = origMessageString.replaceAll("<" + namespace + "Signatures>", "");
			origMessageString = origMessageString.replaceAll("</" + namespace + "Signatures>", "");
			boolean isFirstSignature = false, isLastSignature = false;
			int indexOfFirstSignature = origMessageString.indexOf("<Signature");
			int indexOfFirstDSSignature = origMessageString.indexOf("<ds:Signature");
			if (indexOfFirstSignature != -1 && (indexOfFirstDSSignature == -1
					|| indexOfFirstSignature < indexOfFirstDSSignature))
				isFirstSignature = true;
			int indexOfLastSignature = origMessageString.lastIndexOf("</Signature>");
			int indexOfLastDSSignature = origMessageString.lastIndexOf("</ds:Signature>");
			if (indexOfLastSignature != -1 && (indexOfLastDSSignature == -1
					|| indexOfLastSignature > indexOfLastDSSignature))
				isLastSignature = true;
			if (isFirstSignature)
				origMessageString = origMessageString.replaceFirst("<Signature ",
						"<" + namespace + "Signatures> <Signature ");
			else
				origMessageString = origMessageString.replaceFirst("<ds:Signature ",
						"<" + namespace + "Signatures> <ds:Signature ");
			if (isLastSignature) {
				int lastSignatureEndTag = origMessageString.lastIndexOf("</Signature>");
				origMessageString = origMessageString.substring(0, lastSignatureEndTag)
						+ origMessageString.substring(lastSignatureEndTag)
								.replaceFirst("</Signature>", "</Signature> </" + namespace + "Signatures>");
			} else {
				int lastSignatureEndTag = origMessageString.lastIndexOf("</ds:Signature>");
				origMessageString = origMessageString.substring(0, lastSignatureEndTag)
						+ origMessageString.substring(lastSignatureEndTag)
								.replaceFirst("</ds:Signature>", "</ds:Signature> </" + namespace + "Signatures>");
			}

		}

		// Move Data and Visualisations elements out of the Signatures envelope into the Document
		int indexOfFirstSignatures = origMessageString.indexOf("<" + namespace + "Signatures>");
		// This is the index just past the last envelope end tag. With namespace "ns:",
		// "</ns:Signatures>" has 16 characters, which is 13 + 3. These steps expect the envelope
		// tags to be in the text by now.
		int indexOfLastSignatures = origMessageString.lastIndexOf("</" + namespace + "Signatures>")
				+ "</Signatures>".length() + namespace.length();
		String signaturesSubstring = origMessageString.substring(indexOfFirstSignatures, indexOfLastSignatures);
		// The search text "<Data " ends in a space, so a Data start tag without attributes is not
		// moved. Everything from the first Data start tag to the end of the last Data end tag is
		// moved as one block.
		if (signaturesSubstring.indexOf("<" + namespace + "Data ") != -1) {

			int indexOfFirstData = signaturesSubstring.indexOf("<" + namespace + "Data ");
			int indexOfLastData = signaturesSubstring.lastIndexOf("</" + namespace + "Data>") + "</Data>".length()
					+ namespace.length();
			String dataSubstring = signaturesSubstring.substring(indexOfFirstData, indexOfLastData);

			String newSignaturesSubstring = signaturesSubstring.substring(0, indexOfFirstData)
					+ signaturesSubstring.substring(indexOfLastData);
			origMessageString = origMessageString.substring(0, indexOfFirstSignatures) + newSignaturesSubstring
					+ origMessageString.substring(indexOfLastSignatures);
			// replace inserts the block, as plain text, before every Document end tag, not just the
			// first.
			origMessageString = origMessageString.replace("</" + namespace + "Document>", dataSubstring + "</" + namespace + "Document>");
			// The text has shifted, so the envelope bounds are found again before the
			// Visualisations step uses them.
			indexOfFirstSignatures = origMessageString.indexOf("<" + namespace + "Signatures>");
			indexOfLastSignatures = origMessageString.lastIndexOf("</" + namespace + "Signatures>")
					+ "</Signatures>".length() + namespace.length();
			signaturesSubstring = origMessageString.substring(indexOfFirstSignatures, indexOfLastSignatures);
		}

		// This search has no trailing space, so it matches the tag with or without attributes, and
		// also any element name that begins with Visualisations.
		if (signaturesSubstring.indexOf("<" + namespace + "Visualisations") != -1) {

			int indexOfFirstData = signaturesSubstring.indexOf("<" + namespace + "Visualisations");
			int indexOfLastData = signaturesSubstring.lastIndexOf("</" + namespace + "Visualisations>")
					+ "</Visualisations>".length() + namespace.length();
			String dataSubstring = signaturesSubstring.substring(indexOfFirstData, indexOfLastData);

			String newSignaturesSubstring = signaturesSubstring.substring(0, indexOfFirstData)
					+ signaturesSubstring.substring(indexOfLastData);
			origMessageString = origMessageString.substring(0, indexOfFirstSignatures) + newSignaturesSubstring
					+ origMessageString.substring(indexOfLastSignatures);
			origMessageString = origMessageString.replace("</" + namespace + "Document>", dataSubstring + "</" + namespace + "Document>");
		}

		// The text is always returned as UTF-8 bytes, matching the UTF-8 decoding at the start of
		// this method.
		return origMessageString.getBytes(StandardCharsets.UTF_8);
	}
}
