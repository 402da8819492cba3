/*
 * Parses a signed XML document and, when an element with local name Visualisations exists, moves
 * each element with local name Visualisation, in any namespace, to the end of the first such
 * Visualisations element. It then serializes the result with an XML declaration. The single static
 * method keeps no state between calls, and parsing uses a namespace-aware factory that loads no
 * external entities, DTDs or XIncludes.
 */
package com.miredex.util;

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
	
	public static byte[] getSignedDocument(byte[] signedDocumentBytes)
	        throws ParserConfigurationException, 
	        IOException, SAXException, TransformerException {
	    
	    // ------------
        // Create a Document Builder
        // ------------    
        DocumentBuilderFactory documentBuilderFactory = 
                DocumentBuilderFactory.newInstance();
        // getElementsByTagNameNS with a "*" namespace below matches on local names, which only a
        // namespace-aware parse records.
        documentBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setXIncludeAware(false);
        DocumentBuilder documentBuilder = 
                documentBuilderFactory.newDocumentBuilder();

        // ------------
        // Create DOCUMENT: signedDocument
        // ------------    
        Document signedDocument = 
                documentBuilder.parse(
                        new ByteArrayInputStream(signedDocumentBytes));
        
        //Add Visualizations to document
        NodeList visualisations = signedDocument.getElementsByTagNameNS(
                "*", "Visualisations");


        NodeList visualisationElements = signedDocument.getElementsByTagNameNS(
                "*", "Visualisation");

        // The list is live and each move reorders it, so the elements are taken first
        Element[] refNodes = new Element[visualisationElements.getLength()];
        for (int i = 0; i < refNodes.length; i++) {
            refNodes[i] = (Element) visualisationElements.item(i);
        }

        // appendChild detaches each element from its old parent, so the moved elements end up at
        // the end of the first Visualisations element, in document order; with no Visualisations
        // element the document is serialized without any moves.
        if(visualisationElements != null &&
                visualisationElements.getLength() > 0) {
            for (int i = 0; i < refNodes.length; i++) {
                if(visualisations != null &&
                        visualisations.getLength() > 0) { 
                    Element refNode = refNodes[i];
                    signedDocument.importNode(
                            refNode, true);
                    visualisations.item(0).appendChild(refNode);
                }
            }
        }
        
        // Passing false keeps the XML declaration in the output bytes.
        return XmlUtil.serialize(signedDocument, false);
        
	}

}
