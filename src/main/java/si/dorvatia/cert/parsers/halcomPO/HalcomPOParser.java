/*
 * Fills certificate fields for the five Halcom PO issuers listed in initSupportedIssuers, reading
 * each value straight from a subject or issuer attribute and returning this for chaining. The
 * legal-subject flag is fixed to true. The company and personal tax numbers come from two
 * issuer-specific OID attributes and are set only when validateTaxNumber accepts them. The issuer
 * serial number is the certificate's own serial.
 */
package si.dorvatia.cert.parsers.halcomPO;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class HalcomPOParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{
                "Halcom CA PO 2",
                "Halcom CA PO 3",
                "Halcom CA PO e-signature 1",
                "Halcom CA PO e-signature 2",
                "Halcom CA PO e-seal 1"
        };
    }

    @Override
    protected BaseParser parseLegalSubject() {
        // Every certificate handled by this parser is treated as a legal subject.
        setLegalSubject(true);

        return this;
    }

    @Override
    protected BaseParser parseSubjectName() {
        setSubjectName(ParserUtil.getFirst(this.subjectData.get("CN")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectEmail() {
        setSubjectEmail(ParserUtil.getFirst(this.subjectData.get("EMAILADDRESS")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectGivenName() {
        setSubjectGivenName(ParserUtil.getFirst(this.subjectData.get("GIVENNAME")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        setSubjectSurname(ParserUtil.getFirst(this.subjectData.get("SURNAME")));

        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() { //"TODO: check this one"
        // Reads the 5939.2.3 attribute, while parseTaxNumber uses 5939.2.2 the same way. A value
        // rejected by validateTaxNumber leaves the company tax number unset.
        String taxNumber = ParserUtil.getFirst(this.subjectData.get("OID.1.3.6.1.4.1.5939.2.3")); //"TODO: check this one"

        if(ParserUtil.validateTaxNumber(taxNumber)) {
            setCompanyTaxNumber(taxNumber);
        }

        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
        String taxNumber = ParserUtil.getFirst(this.subjectData.get("OID.1.3.6.1.4.1.5939.2.2"));

        if(ParserUtil.validateTaxNumber(taxNumber)) {
            setTaxNumber(taxNumber);
        }

        return this;
    }

    @Override
    protected BaseParser parseOrganization() {
        setOrganization(ParserUtil.getFirst(this.subjectData.get("O")));

        return this;
    }

    @Override
    protected BaseParser parseIssuer() {
        setIssuer(ParserUtil.getFirst(this.issuerData.get("CN")));

        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        // The decimal form of the certificate's serial number, from BigInteger.toString.
        setIssuerSerialNumber(this.original.getSerialNumber().toString());

        return this;
    }
}
