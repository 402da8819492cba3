/*
 * Fills certificate fields for the "POSTArCA" issuer from three sources: subject attributes in
 * subjectData, the raw subject DN string and certificate extensions. The legal-subject flag,
 * company tax number and organization are read from the DN text. The personal tax number comes
 * from an extension, falling back to the organizationIdentifier attribute. The issuer comes from
 * the issuer OU rather than its CN, and each method returns this for chaining.
 */
package si.dorvatia.cert.parsers.postarCA;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.dorvatia.cert.BaseParser;
import si.dorvatia.cert.ParserUtil;

public class PostarCAParser extends BaseParser {

    @Override
    protected void initSupportedIssuers() {
        this.supportedIssuers = new String[]{"POSTArCA"};
    }

    @Override
    protected BaseParser parseLegalSubject() {
        // A case-insensitive substring test on the whole subject DN, so any DN containing "legal
        // entity" in any letter case counts.
        setLegalSubject(this.original.getSubjectX500Principal().toString().toLowerCase().contains("legal entity"));

        return this;
    }

    @Override
    protected BaseParser parseSubjectName() {
        setSubjectName(ParserUtil.getFirst(this.subjectData.get("CN")));

        return this;
    }

    @Override
    protected BaseParser parseSubjectEmail() {
        // getSubjectAltNames is called twice. An empty result gives a null email, otherwise the
        // first value of the entry at 1 is used.
        setSubjectEmail(ParserUtil.getSubjectAltNames(original).isEmpty() ? null : ParserUtil.getFirst(ParserUtil.getSubjectAltNames(original).get(1)));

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
        String taxNumber = ParserUtil.extractCompanyTaxNumber(this.original.getSubjectX500Principal().toString());
        if(taxNumber != null){
            setCompanyTaxNumber(taxNumber);
        }

        return this;
    }

    @Override
    protected BaseParser parseTaxNumber() {
        if(this.original.getExtensionValue("1.3.6.1.4.1.15284.10.2.1") != null){
            // getExtensionValue returns the DER-encoded bytes, so the decoded String still holds
            // the encoding's leading bytes. Only its last eight characters are kept and checked
            // with validateTaxNumber.
            String ext = new String(this.original.getExtensionValue("1.3.6.1.4.1.15284.10.2.1"));
            String result = ext.substring(ext.length()-8);
            if(ParserUtil.validateTaxNumber(result)){
                setTaxNumber(result);
            }
        }else if(ParserUtil.getFirst(this.subjectData.get("OID.2.5.4.97")) != null){
            Matcher m  = Pattern.compile(ParserUtil.TAX_NUMBER_REGEX,Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CHARACTER_CLASS).matcher(ParserUtil.getFirst(this.subjectData.get("OID.2.5.4.97")));
            if(m.find() && ParserUtil.validateTaxNumber(m.group(1))){
                setTaxNumber(m.group(1));
            }
        }

        return this;
    }

    @Override
    protected BaseParser parseOrganization() {
        String organization = ParserUtil.extractOrganization(this.original.getSubjectX500Principal().toString());
        if(organization != null){
            setOrganization(organization);
        }

        return this;
    }

    @Override
    protected BaseParser parseIssuer() {
        setIssuer(ParserUtil.getFirst(this.issuerData.get("OU")));

        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        setIssuerSerialNumber(ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) != null ? ParserUtil.getFirst(this.subjectData.get("SERIALNUMBER")) : ParserUtil.getFirst(this.subjectData.get("OID")));

        return this;
    }
}
