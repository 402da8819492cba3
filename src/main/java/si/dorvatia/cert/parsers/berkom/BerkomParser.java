/*
 * Fills certificate fields for the "berkom" issuer from the subject and issuer attribute maps, and
 * each method returns this for chaining. Tax numbers, issuer serial number and the legal-subject
 * flag are not set here. Given name and surname come from splitting the subject name, so
 * parseSubjectName must run first.
 */
package si.dorvatia.cert.parsers.berkom;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class BerkomParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{"berkom"};
    }

    @Override
    protected BaseParser parseLegalSubject() {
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
        // Takes the text before the first space, so "First Middle Last" gives "First".
        if(this.getSubjectName() != null) setSubjectGivenName(this.getSubjectName().split(" ")[0]);

        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        // Splits at most once, so "First Middle Last" gives "Middle Last", and a single-word name
        // sets no surname.
        if(this.getSubjectName() != null && this.getSubjectName().split(" ",2).length > 1) setSubjectSurname(this.getSubjectName().split(" ",2)[1]);

        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() {
        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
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
        return this;
    }
}
