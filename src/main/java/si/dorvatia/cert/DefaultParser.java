/*
 * Generic parser that reads common subject and issuer DN attributes and the e-mail, leaving tax
 * numbers, the legal-subject flag and the issuer serial unset.
 */
package si.dorvatia.cert;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DefaultParser extends BaseParser {

    @Override
    public ParsedCertificate parseFallback(X509Certificate cert) {
        return super.parseFallback(cert);
    }

    @Override
    protected void initSupportedIssuers() {
        // With no issuer list supported() is false, so tryToParse on this class returns null and
        // only parseFallback parses.
        supportedIssuers = null;
    }

    @Override
    protected BaseParser parseLegalSubject() {
        return this;
    }

    @Override
    protected BaseParser parseSubjectName() {
        setSubjectName(ParserUtil.getFirst(subjectData.get("CN")));
        return this;
    }

    @Override
    protected BaseParser parseSubjectEmail() {
        Matcher m = Pattern.compile("=([^=]+@.+?)[,+]", Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE).matcher(original.getSubjectX500Principal().toString());
        if (m.find()) {
            setSubjectEmail(m.group(1));
        }
        // Otherwise uses the first rfc822Name subject alternative name, leaving null if there is
        // none.
        if (getSubjectEmail() == null) {
            // subject alternative name type 1 is rfc822Name
            setSubjectEmail(ParserUtil.getFirst(ParserUtil.getSubjectAltNames(original).get(1)));
        }
        return this;
    }

    @Override
    protected BaseParser parseSubjectGivenName() {
        if (ParserUtil.getFirst(subjectData.get("GIVENNAME")) != null) {
            setSubjectGivenName(ParserUtil.getFirst(subjectData.get("GIVENNAME")));
        } else if (getSubjectName() != null) {
            // Relies on parseSubjectName having run, so for a CN "First Middle Last" the given
            // name is "First".
            setSubjectGivenName(getSubjectName().split(" ")[0]);
        }
        return this;
    }

    @Override
    protected BaseParser parseSubjectSurname() {
        if (ParserUtil.getFirst(subjectData.get("SURNAME")) != null) {
            setSubjectSurname(ParserUtil.getFirst(subjectData.get("SURNAME")));
        } else if (getSubjectName() != null && getSubjectName().split(" ", 2).length > 1) {
            // Splitting with limit 2 keeps the remainder, so "First Middle Last" gives "Middle
            // Last", and a one-word name leaves the surname null.
            setSubjectSurname(getSubjectName().split(" ", 2)[1]);
        }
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
        // Prefers the first O value and uses the first OU only when the subject has no O.
        setOrganization((ParserUtil.getFirst(subjectData.get("O")) == null ? ParserUtil.getFirst(subjectData.get("OU")) : ParserUtil.getFirst(subjectData.get("O"))));
        return this;
    }

    @Override
    protected BaseParser parseIssuer() {
        setIssuer(ParserUtil.getFirst(issuerData.get("CN")));
        return this;
    }

    @Override
    protected BaseParser parseIssuerSerialNumber() {
        return this;
    }
}
