/*
 * Produces XAdES signatures with the DSS XAdESService in two steps around an external signer. init
 * builds signature parameters from a certificate and chain, and getSignedInfo prepares the
 * documents and the bytes the signer must sign. getSignature then joins the externally computed
 * value with that stored state into signed document bytes, so it needs the VepXmlSignedInfo
 * returned by getSignedInfo. The constructor fixes the algorithm names for all later calls and,
 * when the TSA config enables timestamping, attaches an online time-stamp source using an SSL
 * keystore. verifyXmlSignature separately checks each ds:Signature in a document against the
 * certificate in its KeyInfo.
 */
package com.miredex.util;

import com.miredex.security.sp.model.SignatureParameters;

import eidas.xades.util.EsigDssUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.MimeTypeEnum;
import eu.europa.esig.dss.enumerations.SignatureAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.BLevelParameters;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.reference.CanonicalizationTransform;
import eu.europa.esig.dss.xades.reference.DSSTransform;
import eu.europa.esig.dss.xades.signature.XAdESService;
import eu.europa.esig.dss.xml.utils.DomUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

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
import javax.xml.transform.TransformerException;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XAdESSignatureBuilder {
    
    private static final Logger log = LoggerFactory.getLogger(XAdESSignatureBuilder.class);
    
    /**
     * Read again by init to choose the signature level; init copes with null, but the constructor
     * calls it directly and so needs it non-null.
     */
    private TSAConfig tsaConfig;
    /**
     * Shared by getSignedInfo and getSignature; it holds the TSP source when timestamping is on.
     */
    private XAdESService service;
    /**
     * Holds only the two algorithm names. init resolves the digest name with
     * DigestAlgorithm.forName and getSignature resolves the signature name with
     * SignatureAlgorithm.valueOf, so an unknown name fails there, not in the constructor.
     */
    private SignatureParameters m_signatureParameters;

    // -------------------
    // CONSTRUCTOR
    // -------------------
    public XAdESSignatureBuilder(TSAConfig tsaConfig) {
    	// Defaults to a SHA-256 digest and the RSA_SHA256 signature algorithm.
    	this(tsaConfig, "SHA256", "RSA_SHA256");
    }
    
    // -------------------
    // CONSTRUCTOR with overriding Digest Algorithm
    //     and Signature Algorithm
    // -------------------
    public XAdESSignatureBuilder(TSAConfig tsaConfig, String digestAlgorithm, String signatureAlgorithm) {

        this.tsaConfig = tsaConfig;

        CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();

        this.service = new XAdESService(certificateVerifier);

        this.m_signatureParameters = SignatureParameters.builder()
                .digestAlgorithm(
                        digestAlgorithm)
                .signatureAlgorithm(
                        signatureAlgorithm)
                .build();

        // Optional
        boolean addTimestamp = Boolean.parseBoolean(tsaConfig.getTsaAddTimestamp());

        // Only the text "true", ignoring case, enables this; null or any other value leaves the
        // service without a TSP source.
        if (addTimestamp) { 

            // Add TimeStamp to Signature

            OnlineTSPSource tspSource = new OnlineTSPSource(
                    tsaConfig.getTsaServerUrl());

            // Set TSA SSL Data Loader
            CommonsDataLoader dataLoader = new CommonsDataLoader();
            // This is the standard media type of a time-stamp query request.
            dataLoader.setContentType("application/timestamp-query");

            // Reads the value first as a file path and, if FileDocument throws, as a classpath
            // resource resolved relative to this class's package unless it starts with "/". If
            // reading the resource throws an IOException, the keystore stays null and setup
            // continues.
            DSSDocument docKeystore = null;
            try {
                docKeystore = new FileDocument(tsaConfig.getTsaSslKeyStoreFile());
            } catch(Exception e) {
                try (InputStream stream = XAdESSignatureBuilder.class.getResourceAsStream(tsaConfig.getTsaSslKeyStoreFile())) {
                    docKeystore = new InMemoryDocument(stream.readAllBytes());
                } catch (IOException e1) {
                    log.info("Error loading TSA kestore", e);
                    log.debug("Error loading TSA kestore", e1);
                }
            }

            // One store serves as both client keystore and truststore, so the TSA server
            // certificate is checked against the same store that holds the client key, with a
            // shared password and type.
            dataLoader.setSslKeystore(docKeystore);
            dataLoader.setSslTruststore(docKeystore);
            dataLoader.setSslKeystorePassword(
                    tsaConfig.getTsaSslKeyStorePassword().toCharArray());
            dataLoader.setSslKeystoreType(
                    tsaConfig.getTsaSslKeyStoreType());
            dataLoader.setSslTruststorePassword(
                    tsaConfig.getTsaSslKeyStorePassword().toCharArray());
            dataLoader.setSslTruststoreType(
                    tsaConfig.getTsaSslKeyStoreType());
            tspSource.setDataLoader(dataLoader);

            // With a TSP source the service can fetch a signature timestamp at level
            // XAdES_BASELINE_T, which init chooses from the same flag.
            this.service.setTspSource(tspSource);

        }

    }

    /**
     * Defaults to internally detached packaging, which getSignedInfo handles by signing individual
     * elements looked up by id.
     */
    public XAdESSignatureParameters init(@NonNull X509Certificate certificate, @NonNull Certificate[] certificateChain) {
        return init(certificate, certificateChain, SignaturePackaging.INTERNALLY_DETACHED);
    }
   
    
    // -------------------
    // INIT
    // -------------------
    public XAdESSignatureParameters init(@NonNull X509Certificate certificate, @NonNull Certificate[] certificateChain, 
            SignaturePackaging signaturePackaging) {
    	
        XAdESSignatureParameters parameters = new XAdESSignatureParameters();

        DigestAlgorithm digestAlgorithm = 
                DigestAlgorithm.forName(
                        this.m_signatureParameters.getDigestAlgorithm());

        // The level follows the same flag the constructor used for the TSP source: "true" gives
        // baseline T with a signature timestamp, while anything else, or a null config, gives
        // baseline B.
        boolean addTimestamp = false;
        if (this.tsaConfig != null) {
            addTimestamp = Boolean.parseBoolean(
                    this.tsaConfig.getTsaAddTimestamp());
        }

        if (addTimestamp) {
            parameters.setSignatureLevel(
                    SignatureLevel.XAdES_BASELINE_T);
        }else {
            parameters.setSignatureLevel(
                    SignatureLevel.XAdES_BASELINE_B);
        }

        //Set Enveloped, Detached, or Internally-Detached signature
        parameters.setSignaturePackaging(
                signaturePackaging);

        // We set the digest algorithm to use with the signature algorithm
        parameters.setDigestAlgorithm(
                digestAlgorithm);

        // We set the signing certificate
        parameters.setSigningCertificate(
                new CertificateToken(
                        certificate));

        // We set the certificate chain
        parameters.setCertificateChain(
                EsigDssUtils.toJoinupCertificateChain(
                        certificateChain));

        // Set Default Signature Policy Id
        BLevelParameters bLevelParameters = parameters.bLevel();

        Policy policy = new Policy();
        policy.setId("");

        bLevelParameters.setSignaturePolicy(
                policy);

        // The returned object is changed later, since getSignedInfo sets a root document on it for
        // any packaging other than ENVELOPED.
        return parameters;

    }
  
    // -------------------
    // GET SIGNED INFO
    // -------------------
    public VepXmlSignedInfo getSignedInfo(
            @NonNull byte[] xmlBytes,
            String[] elementIdsToSign,
            XAdESSignatureParameters signatureParameters) {

        VepXmlSignedInfo xmlSignedInfo = new VepXmlSignedInfo();

        // The input bytes are kept as doc, which getSignedDocument and getSignature assert is set.
        xmlSignedInfo.doc = new InMemoryDocument(xmlBytes);

        xmlSignedInfo.docsToSign = new ArrayList<DSSDocument>();

        // Every packaging other than ENVELOPED, including the internally detached default, signs
        // individual elements by id and needs a non-null elementIdsToSign; ENVELOPED ignores the
        // ids and signs the whole input.
        if(!signatureParameters.getSignaturePackaging().equals(SignaturePackaging.ENVELOPED)) {	

            Document document = DomUtils.buildDOM(xmlSignedInfo.doc);
            // Registers the document's id attributes as DOM IDs so getElementById below can find
            // the elements by their id values.
            DSSXMLUtils.recursiveIdBrowse(document.getDocumentElement());

            // Produces one detached document per id, in the order given, each named by its id and
            // holding the exclusive canonical form of that element's subtree; an id not found in
            // the document throws IllegalArgumentException.
            for(String elementToSign : elementIdsToSign) {
                // Exclusive canonicalization of each element to sign
                DSSTransform transform = 
                        new CanonicalizationTransform(
                                "http://www.w3.org/2001/10/xml-exc-c14n#");

                Element nodeToTransform = 
                        document.getElementById(elementToSign);

                if (nodeToTransform ==  null) {

                    throw new IllegalArgumentException(
                            "Document element '"+ 
                                    elementToSign+ "' not found");

                } else {

                    // The canonical bytes are taken before the element is removed just below, so
                    // the detached content is the element as it stood in the input, while the root
                    // document passed on no longer contains it.
                    xmlSignedInfo.docsToSign.add(
                            new InMemoryDocument(
                                    DSSXMLUtils.canonicalizeSubtree(
                                            transform.getAlgorithm(),
                                            nodeToTransform),
                                    elementToSign, 
                                    MimeTypeEnum.XML));

                    // Need to remove from D.O.M. tree
                    nodeToTransform.getParentNode().removeChild(nodeToTransform);
                }

            }

            // The DOM left after the removals is handed to the service as the root document.
            signatureParameters.setRootDocument(document);

            xmlSignedInfo.xAdESSignatureParameters = signatureParameters;
            // toBeSigned holds the bytes the external signer must sign; storing the same
            // parameters object lets getSignature rebuild the same signed content.
            xmlSignedInfo.toBeSigned = service.getDataToSign(
                    xmlSignedInfo.docsToSign,
                    xmlSignedInfo.xAdESSignatureParameters);

         
        } else {

            // The whole input is the one document and the single-document overload of
            // getDataToSign is used; getSignature checks the packaging to call the matching
            // overload.
            xmlSignedInfo.docsToSign =  Collections.singletonList(
                    new InMemoryDocument(
                            xmlBytes));

            xmlSignedInfo.xAdESSignatureParameters = signatureParameters;
            xmlSignedInfo.toBeSigned = service.getDataToSign(
                    xmlSignedInfo.docsToSign.get(0),
                    xmlSignedInfo.xAdESSignatureParameters);

        }

        return xmlSignedInfo;

    }

    /**
     * Returns the signature bytes passed in, after SignedDocumentBuilder moves their Visualisation
     * elements under the first Visualisations element. xmlSignedInfo only has to carry a document,
     * and the assert checks that only when assertions are enabled.
     */
    public byte[] getSignedDocument(
    		byte[] signature, 
    		VepXmlSignedInfo xmlSignedInfo) throws IOException, 
            TransformerException, 
            SAXException, 
            ParserConfigurationException {
    	
    	assert xmlSignedInfo.doc != null;
    	
    	ByteArrayOutputStream buffer = 
        		new ByteArrayOutputStream();
        xmlSignedInfo.doc.writeTo(
        		buffer);
    	
    	return SignedDocumentBuilder.getSignedDocument(
               signature);
    	
    }
  
    // -------------------
    // GET SIGNATURE (after the fact)
    // -------------------
    public byte[] getSignature(
            @NonNull byte[] signatureValue, 
            VepXmlSignedInfo xmlSignedInfo) throws IOException {
    	
        // This is checked only when assertions are enabled; xAdESSignatureParameters and
        // docsToSign must also be set, as getSignedInfo leaves them.
        assert xmlSignedInfo.doc != null;

        //  We invoke signDocument of the XAdESService with the documents and
        //      signature parameters prepared in getSignedInfo and the
        //      externally computed signature value.
        
        SignatureAlgorithm signatureAlgorithm = 
            SignatureAlgorithm.valueOf(
                this.m_signatureParameters.getSignatureAlgorithm());

        // SignatureAlgorithm.valueOf above throws IllegalArgumentException if the constructor's
        // name is not an enum constant, and that algorithm must match the key that produced
        // signatureValue.
        DSSDocument signature = null;
        
        // The overload must match the one getSignedInfo used: ENVELOPED stored a single document,
        // while every other packaging stored a list of detached element documents.
        if(SignaturePackaging.ENVELOPED.equals(xmlSignedInfo.xAdESSignatureParameters.getSignaturePackaging())){
            
            signature = service.signDocument(
                    xmlSignedInfo.docsToSign.get(0),
                    xmlSignedInfo.xAdESSignatureParameters,
                    new SignatureValue(
                            signatureAlgorithm, 
                            signatureValue));
            
        }else {
            
            signature = service.signDocument(
                            xmlSignedInfo.docsToSign,
                            xmlSignedInfo.xAdESSignatureParameters,
                            new SignatureValue(
                                    signatureAlgorithm, 
                                    signatureValue));
            
        }
        	
        ByteArrayOutputStream buffer = 
        		new ByteArrayOutputStream();
        signature.writeTo(
        		buffer);

        return buffer.toByteArray();

    }

    /**
     * Parses the bytes, then validates each ds:Signature element in document order and returns
     * normally only if all pass core validation. No signature, a failed signature, or a KeyInfo
     * without an X.509 certificate ends in an exception.
     */
    public void verifyXmlSignature(
            byte[] signedDocument) throws ParserConfigurationException, 
        IOException, SAXException, MarshalException, XMLSignatureException {
        String method = "verifyXmlSignature(): ";

        // ------------
        // Create a Document Builder
        // ------------    
        DocumentBuilderFactory documentBuilderFactory = 
        		DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed to find Signature elements in the XML-DSig namespace and
        // to unmarshal them.
        documentBuilderFactory.setNamespaceAware(true);
        // Do not resolve external entities or DTDs
        documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setXIncludeAware(false);
        DocumentBuilder builder = 
        		documentBuilderFactory.newDocumentBuilder();

        // ------------
        // Create DOCUMENT: signedDocument
        // ------------    
        Document document = 
        		builder.parse(
                new ByteArrayInputStream(
                		signedDocument));

        // Marks id-style attributes as DOM IDs so Reference URIs such as "#elem" can be resolved
        // to elements while validating.
        XmlUtil.markIdAttributes(
        		document);

        NodeList signatures = 
        		document.getElementsByTagNameNS(
        		XMLSignature.XMLNS, "Signature");

        if (signatures.getLength() == 0) {
            throw new XMLSignatureException(
                "XML document has no signature");
        }
        
        for (int i = 0; i < signatures.getLength(); i++) {
        	
            // Each Signature element gets its own validation context, rooted at that element, with
            // a key selector that reads the key from that signature's KeyInfo.
            DOMValidateContext valContext = 
                new DOMValidateContext(
                    new KeySelector() {
                        public KeySelectorResult select(KeyInfo keyInfo, 
                            KeySelector.Purpose purpose, 
                            AlgorithmMethod method,
                            XMLCryptoContext context) 
                        throws KeySelectorException {
                            // Returns the public key of the first X509Certificate found in any
                            // X509Data; other KeyInfo content, such as a bare KeyValue, is
                            // skipped, and finding no certificate throws KeySelectorException.
                            for(Object keyValue : keyInfo.getContent()) {
                                if (keyValue instanceof X509Data) {
                                    for(Object x509Data : ((X509Data) keyValue).getContent()) {
                                        if (x509Data instanceof X509Certificate) {
                                            X509Certificate certificate = (X509Certificate) x509Data;
                                            return new KeySelectorResult() {
                                                public Key getKey() {
                                                    log.debug(
                                                        method + 
                                                        "Validating XML signature with certificate: {}", 
                                                        certificate);
                                                    return certificate
                                                        .getPublicKey();
                                                }
                                            };
                                        }
                                    }
                                }
                            }
                            throw new KeySelectorException(
                                "Cannot find key for signature validation");
                        }
                    }, signatures.item(
                    	i));

            XMLSignatureFactory xmlSignatureFactory = 
                XMLSignatureFactory.getInstance(
                		"DOM");
            XMLSignature xmlSignature = 
                xmlSignatureFactory.unmarshalXMLSignature(
                valContext);
            // Core validation checks the SignatureValue and each Reference digest; the first
            // signature found invalid throws, so later ones are not checked.
            boolean isCoreValid = xmlSignature.validate(
            		valContext);
            log.info(
            	method + 
            	"XML document signature valid (core): {}", 
                isCoreValid);
            if (!isCoreValid) {
                throw new XMLSignatureException(
                    "XML document signature is not valid");
            }
            
        }

    }

    
}
