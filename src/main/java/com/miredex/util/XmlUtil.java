/*
 * Provides static XML helpers: parsing bytes into a namespace-aware DOM that loads no external
 * entities, DTDs or XIncludes, registering id-like attributes as DOM IDs, and serializing a DOM
 * back to bytes. Its instance method verifyXmlSignature parses a signed document, runs
 * markIdAttributes so same-document references resolve, and validates each XML-DSig signature
 * against the certificate it carries. serialize also produces the output of SignedDocumentBuilder.
 */
package com.miredex.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.SAXException;

public class XmlUtil {

    private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

    /**
     * Only these exact spellings are registered; an attribute such as "uuid" or "xml:id" stays an
     * ordinary attribute.
     */
    private static final String[] ID_ATTRIBUTE_NAMES = { "id", "Id", "iD", "ID" };

    /**
     * @param document XML document that will be processed to explicitly mark ID attributes
     */
    public static void markIdAttributes(Document document) {
        // The walker starts at the document element and visits only elements, in document order,
        // so every element in the tree is checked; the null filter accepts all of them.
        int whatToShow = NodeFilter.SHOW_ELEMENT;
        DocumentTraversal traversal = (DocumentTraversal) document;
        TreeWalker walker = traversal.createTreeWalker(document.getDocumentElement(), whatToShow, null, false);
        for (Node node = walker.getCurrentNode(); node != null; node = walker.nextNode()) {
            Element element = (Element) node;
            for (String id : ID_ATTRIBUTE_NAMES) {
                if (element.hasAttribute(id)) {
                    // Marks the attribute as an ID so Document.getElementById finds this element
                    // by its value; an element carrying several of these spellings gets each one
                    // marked.
                    element.setIdAttribute(id, true);
                }
            }
        }
    }

    /**
     * Writes the whole DOM through an identity transformer. When omitXmlDeclaration is false the
     * XML declaration is kept at the start, and since no indentation is requested, text and
     * whitespace are written as they are in the DOM.
     */
    public static byte[] serialize(Document document, boolean omitXmlDeclaration) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        if (omitXmlDeclaration) {
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Parses bytes into a DOM with the same factory settings as the other parsers in these files;
     * malformed input throws SAXException.
     */
    public static Document buildDOMDocument(byte[] data) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setXIncludeAware(false);
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        return documentBuilder.parse(new ByteArrayInputStream(data));
    }

    /**
     * Performs the same check as XAdESSignatureBuilder.verifyXmlSignature, but as an instance
     * method, so it needs an XmlUtil object. It returns normally only if the document has at least
     * one signature and every one passes core validation.
     */
    public void verifyXmlSignature(byte[] signedDocument) throws ParserConfigurationException,
            IOException, SAXException, MarshalException, XMLSignatureException {
        String method = "verifyXmlSignature(): ";

        // Create a Document Builder
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setXIncludeAware(false);
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

        // Create DOCUMENT: signedDocument
        Document document = builder.parse(new ByteArrayInputStream(signedDocument));

        // Reference URIs like "#elem" are dereferenced by ID, so the id attributes are typed as
        // IDs first.
        XmlUtil.markIdAttributes(document);

        // Matches Signature elements in the XML-DSig namespace at any depth, including signatures
        // nested inside other signed content.
        NodeList signatures = document.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");

        if (signatures.getLength() == 0) {
            throw new XMLSignatureException("XML document has no signature");
        }

        for (int i = 0; i < signatures.getLength(); i++) {

            // A fresh context is made per signature, rooted at that Signature element, so each one
            // is unmarshalled and validated on its own.
            DOMValidateContext valContext = new DOMValidateContext(new KeySelector() {
                public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method,
                        XMLCryptoContext context) throws KeySelectorException {
                    // The key is the public key of the first X509Certificate in any X509Data of
                    // this signature's KeyInfo; without one, KeySelectorException makes validate
                    // fail with an XMLSignatureException.
                    for (Object keyValue : keyInfo.getContent()) {
                        if (keyValue instanceof X509Data) {
                            for (Object x509Data : ((X509Data) keyValue).getContent()) {
                                if (x509Data instanceof X509Certificate) {
                                    X509Certificate certificate = (X509Certificate) x509Data;
                                    return new KeySelectorResult() {
                                        public Key getKey() {
                                            log.debug(method + "Validating XML signature with certificate: {}", certificate);
                                            return certificate.getPublicKey();
                                        }
                                    };
                                }
                            }
                        }
                    }
                    throw new KeySelectorException("Cannot find key for signature validation");
                }
            }, signatures.item(i));

            XMLSignatureFactory xmlSignatureFactory = XMLSignatureFactory.getInstance("DOM");
            XMLSignature xmlSignature = xmlSignatureFactory.unmarshalXMLSignature(valContext);
            // validate checks the SignatureValue and every Reference digest; the first invalid
            // signature throws, leaving later signatures unchecked.
            boolean isCoreValid = xmlSignature.validate(valContext);
            log.info(method + "XML document signature valid (core): {}", isCoreValid);
            if (!isCoreValid) {
                throw new XMLSignatureException("XML document signature is not valid");
            }
        }

    }

}
