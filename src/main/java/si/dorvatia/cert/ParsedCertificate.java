/*
 * Certificate fields exposed by parsers found through ServiceLoader, where tryToParse returns the
 * filled parser, or null so the provider tries the next one.
 */
package si.dorvatia.cert;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Date;

public interface ParsedCertificate {

    ParsedCertificate tryToParse(X509Certificate cert);

    BigInteger getSerialNumber();

    String getSubjectName();

    String getSubjectGivenName();

    String getSubjectSurname();

    String getSubjectEmail();

    String getOrganization();

    String getCompanyTaxNumber();

    String getTaxNumber();

    Date getNotBefore();

    Date getNotAfter();

    Principal getIssuerDN();

    String getCity();

    String getCountryShort();

    boolean isLegalSubject();

}
