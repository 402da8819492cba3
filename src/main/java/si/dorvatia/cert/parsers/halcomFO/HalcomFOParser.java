/*
 * Fills certificate fields for the two Halcom FO issuers listed in initSupportedIssuers, reading
 * each value straight from a subject or issuer attribute and returning this for chaining. The
 * legal-subject flag is fixed to false. Both tax numbers come from issuer-specific OID attributes
 * and are set only when validateTaxNumber accepts them. The issuer serial number is taken from the
 * certificate itself.
 */
package si.dorvatia.cert.parsers.halcomFO;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class HalcomFOParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{"Halcom CA FO", "Halcom CA FO e-signature 1"};
    }

    @Override
    protected BaseParser parseLegalSubject() { //"TODO: check this one"
        // False for every certificate handled here, whatever it contains.
        setLegalSubject(false);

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
        // The company number comes from the 5939.2.3 attribute, and parseTaxNumber reads the
        // 5939.2.2 attribute the same way. A value rejected by validateTaxNumber leaves the field
        // unset.
        String taxNumber = ParserUtil.getFirst(this.subjectData.get("OID.1.3.6.1.4.1.5939.2.3"));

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
        // The certificate's own serial number, in the decimal form that BigInteger.toString gives,
        // not a subject attribute.
        setIssuerSerialNumber(this.original.getSerialNumber().toString());

        return this;
    }
}
