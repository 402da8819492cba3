/*
 * Fills the certificate fields of BaseParser for certificates whose issuer is listed as
 * "sigov-ca". The subject is always treated as a legal entity, and the tax number is never set.
 * The given name and surname are split from the subject name, so parseSubjectName must run before
 * those two methods. Other fields come from subjectData, issuerData and the original certificate
 * in the same way as for other issuers.
 */
package si.dorvatia.cert.parsers.sigovCA;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class SigovCAParser extends BaseParser {
    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[] {
            "sigov-ca"
        };
    }

    @Override
    protected BaseParser parseLegalSubject() {
        // Set to legal unconditionally, without looking at the serial number.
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
        this.setSubjectEmail(ParserUtil.getSubjectAltNames(original).isEmpty() ? null
            : ParserUtil.getFirst(ParserUtil.getSubjectAltNames(original).get(1)));
        return this;
    }

    /**
     * Issuer provides the name and surname names(no given name nor surname)
     */
    @Override
    protected BaseParser parseSubjectGivenName() {
        // The given name is the first space-separated word of the subject name, so "Ana Novak Kos"
        // gives "Ana". When no subject name is set yet, nothing is stored.
        if (this.getSubjectName() != null)
            this.setSubjectGivenName(this.getSubjectName().split(" ")[0]);
        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        // The limit of 2 keeps everything after the first space together, so "Ana Novak Kos" gives
        // the surname "Novak Kos". A single-word name leaves the surname unset.
        if (this.getSubjectName() != null
            && this.getSubjectName().split(" ", 2).length > 1)
            this.setSubjectSurname(this.getSubjectName().split(" ", 2)[1]);
        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() {
        var taxNumber = ParserUtil.extractCompanyTaxNumber(original.getSubjectX500Principal().toString());
        if (taxNumber != null) this.setCompanyTaxNumber(taxNumber);
        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
        // Leaves the tax number unset for this issuer.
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
        // Prefers OU and falls back to O.
        this.setIssuer(ParserUtil.getFirst(this.issuerData.get("OU")) != null?
            ParserUtil.getFirst(this.issuerData.get("OU")) : ParserUtil.getFirst(this.issuerData.get("O")));
        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        // Prefers SERIALNUMBER and falls back to the OID entry.
        this.setIssuerSerialNumber(ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) != null ?
            ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) : ParserUtil.getFirst(this.subjectData.get("OID")));
        return this;
    }
}
