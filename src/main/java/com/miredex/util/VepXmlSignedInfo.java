/*
 * Carries state from getSignedInfo, which fills all four fields, to getSignature, which reads them
 * back together with the externally computed signature value.
 */
package com.miredex.util;

import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;

import java.util.List;

public class VepXmlSignedInfo {
    
    public InMemoryDocument doc;
    public List<DSSDocument>  docsToSign;
    public XAdESSignatureParameters xAdESSignatureParameters;
    public  ToBeSigned toBeSigned;

}
