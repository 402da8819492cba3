/*
 * Fills certificate fields for the "E-SZIGNO" issuer by reading named attributes from subjectData
 * and the issuer CN from issuerData, and each method returns this for chaining. Both tax numbers
 * are pulled out with TAX_NUMBER_REGEX and kept only when validateTaxNumber accepts capture group
 * 1. parseLegalSubject sets nothing.
 */
package si.dorvatia.cert.parsers.Mikrosec;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class ESZIGNOCA extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{"E-SZIGNO"};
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
        setSubjectGivenName(ParserUtil.getFirst(this.subjectData.get("GIVENNAME")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        setSubjectSurname(ParserUtil.getFirst(this.subjectData.get("SURNAME")));

        return this;
    }

    @Override
    protected BaseParser parseCompanyTaxNumber() {
        // A missing OU becomes an empty string through Objects.toString, so the matcher never sees
        // null and simply finds nothing.
        Matcher m  = Pattern.compile(ParserUtil.TAX_NUMBER_REGEX,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS).matcher(Objects.toString(ParserUtil.getFirst(this.subjectData.get("OU")), ""));
        if(m.find() && ParserUtil.validateTaxNumber(m.group(1))){
            setCompanyTaxNumber(m.group(1));
        }

        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
        Matcher m  = Pattern.compile(ParserUtil.TAX_NUMBER_REGEX,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS).matcher(Objects.toString(ParserUtil.getFirst(this.subjectData.get("OID.2.5.4.97")), ""));
        if(m.find() && ParserUtil.validateTaxNumber(m.group(1))){
            setTaxNumber(m.group(1));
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
        // Uses the subject SERIALNUMBER attribute with no fallback.
        setIssuerSerialNumber(ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")));

        return this;
    }
}
