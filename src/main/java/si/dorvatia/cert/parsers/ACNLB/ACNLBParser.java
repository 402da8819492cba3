/*
 * Fills certificate fields for the "ACNLB" issuer from subjectData and the issuer principal, and
 * each method returns this so calls can be chained. The subject serial number feeds both the
 * legal-subject flag and the tax number, so those two methods fill it on demand. Given name and
 * surname are split from the subject name, so they stay unset unless parseSubjectName ran first.
 */
package si.dorvatia.cert.parsers.ACNLB;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class ACNLBParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{"ACNLB"};
    }

    @Override
    protected BaseParser parseLegalSubject() { // can only be true if serial number is something else not taxnumber
        if(this.issuerSerialNumber == null) parseIssuerSerialNumber(); // first needs issuerSerialNumber
        // True only for a non-null serial whose length is not ten; a ten-character serial or a
        // missing one gives false.
        setLegalSubject(this.issuerSerialNumber != null && this.issuerSerialNumber.length() != 10);

        return this;
    }

    @Override
    protected BaseParser parseSubjectName() {
        setSubjectName(ParserUtil.getFirst(this.subjectData.get("CN")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectEmail() {
        setSubjectEmail(ParserUtil.getSubjectAltNames(original).isEmpty() ? null : ParserUtil.getFirst(ParserUtil.getSubjectAltNames(original).get(1)));

        return this;
    }

    @Override
    protected BaseParser parseSubjectGivenName() {
        if(this.getSubjectName() != null) setSubjectGivenName(this.getSubjectName().split(" ")[0]);

        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        // Splits at most once, so "First Middle Last" gives given name "First" and surname "Middle
        // Last", and a one-word name sets no surname.
        if(this.getSubjectName() != null && this.getSubjectName().split(" ",2).length > 1) setSubjectSurname(this.getSubjectName().split(" ",2)[1]);

        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() {

        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
        if(this.issuerSerialNumber == null) parseIssuerSerialNumber(); // first needs issuerSerialNumber
        try{
            // A null serial, or one shorter than eight characters, throws here; the catch then
            // leaves the tax number unset.
            String taxNumber = this.issuerSerialNumber.substring(0, 8);

            if (ParserUtil.validateTaxNumber(taxNumber)) {
                setTaxNumber(taxNumber);
            }
        }catch (Exception ignored){}

        return this;
    }

    @Override
    protected BaseParser parseOrganization() {

        return this;
    }

    @Override
    protected BaseParser parseIssuer() {
        // Keeps capture group 1 of a case-insensitive NLB_ISSUER_REGEX search over the issuer DN,
        // and with no match the issuer is not set.
        Matcher m = Pattern.compile(ParserUtil.NLB_ISSUER_REGEX,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS).matcher(this.original.getIssuerX500Principal().toString());

        if(m.find()){
            setIssuer(m.group(1));
        }

        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        // Falls back to the OID attribute when the SERIALNUMBER attribute is absent.
        setIssuerSerialNumber(ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) != null ? ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) : ParserUtil.getFirst(this.subjectData.get("OID")));

        return this;
    }
}
