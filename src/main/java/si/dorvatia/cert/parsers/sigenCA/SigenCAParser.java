/*
 * Fills the certificate fields of BaseParser for certificates whose issuer is listed as
 * "sigen-ca", reading from the parsed subjectData and issuerData maps and from the original
 * certificate. Each parse method stores its value through a setter and returns this, so calls can
 * be chained. The legal-subject flag depends on the issuer serial number and parses that number
 * itself if no earlier call has done so. Values that ParserUtil cannot find are stored as null or
 * left unset.
 */
package si.dorvatia.cert.parsers.sigenCA;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class SigenCAParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[] {
            "sigen-ca"
        };
    }

    @Override
    protected BaseParser parseLegalSubject() {
        // Parsing the serial number here means parseLegalSubject does not depend on
        // parseIssuerSerialNumber having run first.
        if(this.issuerSerialNumber == null) this.parseIssuerSerialNumber();
        // Reads the two characters at positions 8 and 9 of the serial number, so "ABCDEFGH12XY"
        // gives 12 and marks a physical person, while any other number marks a legal one. A serial
        // number shorter than 10 characters, non-numeric characters there, or a null serial number
        // throw instead of setting the flag.
        if (Integer.parseInt(this.issuerSerialNumber.substring(8, 10)) == 12)
            this.setLegalSubject(false); // physical
        else
            this.setLegalSubject(true); // legal
        return this;
    }

    @Override
    protected BaseParser parseSubjectName() {
        this.setSubjectName(ParserUtil.getFirst(subjectData.get("CN")));
        return this;
    }

    @Override
    protected BaseParser parseSubjectEmail() {
        // Takes entry 1 of the subject alternative names, and null when the certificate has none.
        this.setSubjectEmail(ParserUtil.getSubjectAltNames(original).isEmpty() ? null
            : ParserUtil.getFirst(ParserUtil.getSubjectAltNames(original).get(1)));
        return this;
    }

    @Override
    protected BaseParser parseSubjectGivenName() {
        this.setSubjectGivenName(ParserUtil.getFirst(subjectData.get("GIVENNAME")));
        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        this.setSubjectSurname(ParserUtil.getFirst(this.subjectData.get("SURNAME")));
        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() {
        // No value from the subject string leaves the company tax number unchanged rather than
        // setting it to null.
        var taxNumber = ParserUtil.extractCompanyTaxNumber(original.getSubjectX500Principal().toString());
        if (taxNumber != null) this.setCompanyTaxNumber(taxNumber);
        return this;
    }
    @Override
    protected BaseParser parseTaxNumber() {
        // Uses the same company-tax extraction as parseCompanyTaxNumber, so both fields get the
        // same value from the subject.
        var taxNumber = ParserUtil.extractCompanyTaxNumber(original.getSubjectX500Principal().toString());
        if (taxNumber != null) this.setTaxNumber(taxNumber);
        return this;
    }

    @Override
    protected BaseParser parseOrganization() {
        var organization = ParserUtil.extractOrganization(original.getSubjectX500Principal().toString());
        if (organization != null) this.setOrganization(organization);
        return this;
    }

    @Override
    protected BaseParser parseIssuer() {
        // Prefers the issuer's OU attribute and falls back to O when OU is absent.
        this.setIssuer(ParserUtil.getFirst(this.issuerData.get("OU")) != null?
            ParserUtil.getFirst(this.issuerData.get("OU")) : ParserUtil.getFirst(this.issuerData.get("O")));
        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        // Prefers the subject's SERIALNUMBER attribute and falls back to the OID entry when it is
        // absent.
        this.setIssuerSerialNumber(ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) != null ?
            ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) : ParserUtil.getFirst(this.subjectData.get("OID")));
        return this;
    }
}
