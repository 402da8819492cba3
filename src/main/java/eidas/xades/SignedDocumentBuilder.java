/*
 * Parses the signature XML and moves every element whose local name is Visualisation, in any
 * namespace, under the first element whose local name is Visualisations. It then serializes the
 * reordered tree back to bytes through XmlUtils. Each moved element is appended as the last child,
 * so the original document order is kept. With no Visualisations element, the tree is serialized
 * unchanged.
 */
package eidas.xades;

import eidas.xades.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SignedDocumentBuilder {

	public byte[] getSignedDocument(byte[] documentBytes, byte[] signatureBytes) throws ParserConfigurationException, IOException, SAXException, TransformerException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness gives each node a local name, which the wildcard
		// getElementsByTagNameNS lookups below match against.
		documentBuilderFactory.setNamespaceAware(true);
		// Reject DOCTYPE declarations so no external entities are resolved
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document signature = documentBuilder.parse(new ByteArrayInputStream(signatureBytes));
		
		// Move all Visualisation elements under the first Visualisations element
		NodeList visualisations = signature.getElementsByTagNameNS("*", "Visualisations");
		NodeList visualisationElements = signature.getElementsByTagNameNS("*", "Visualisation");
		// The list is live and each move reorders it, so the elements are taken first
		Element[] refNodes = new Element[visualisationElements.getLength()];
		for(int i = 0; i < refNodes.length; i++) {
			refNodes[i] = (Element) visualisationElements.item(i);
		}
		if(visualisationElements != null && visualisationElements.getLength()>0) {
			// Appending a node that is already in the tree detaches it first, so this loop moves
			// the elements rather than copying them.
			for(int i = 0; i < refNodes.length; i++) {
				if(visualisations != null && visualisations.getLength()>0) {
					Element refNode = refNodes[i];
					signature.importNode(refNode, true);
					visualisations.item(0).appendChild(refNode);
				}
			}
		}
		return XmlUtils.serialize(signature, false);
	}
}
