/*
 * Static helpers for the certificate parsers. They turn a DN into attribute maps, group subject
 * alternative names by type, pull a company name and 8-digit tax number from DN text, and test a
 * tax number's check digit.
 */
package si.dorvatia.cert;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import si.dorvatia.logging.VepLogger;
import si.dorvatia.logging.VepLoggerFactory;

public final class ParserUtil {

    private ParserUtil() {
    }

    private static final VepLogger LOG = VepLoggerFactory.getLogger(ParserUtil.class);

    /**
     * Matches an O or OU value ending in eight digits before a comma or the end, with group 1 as
     * the text before the digits and group 2 as the digits.
     */
    private static final String COMPANY_DATA_REGEX = "(?:OU=|O=)(.*?)(\\d{8})(?:,|$)";
    public static final String NLB_ISSUER_REGEX = "(?:O=)(.*?NLB)";
    public static final String TAX_NUMBER_REGEX = "(\\d{8})";

    public static String extractCompanyTaxNumber(String base) {
        Matcher m = Pattern.compile(COMPANY_DATA_REGEX, Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE).matcher(base);
        // Only the first match is tried, and its digits are returned only when the check digit is
        // valid.
        if (m.find() && validateTaxNumber(m.group(2))) {
            return m.group(2);
        }
        return null;
    }

    public static String extractOrganization(String base) {
        Matcher m = Pattern.compile(COMPANY_DATA_REGEX, Pattern.UNICODE_CHARACTER_CLASS | Pattern.CASE_INSENSITIVE).matcher(base);
        if (m.find()) {
            // Keeps the text before any plus, then trims and drops one trailing dash, so
            // "O=Example Ltd - 12345678" gives "Example Ltd".
            return m.group(1).split("\\+")[0].trim().replaceAll("-$", "").trim();
        }
        return null;
    }

    /**
     * Validates the control digit of an 8-digit tax number.
     *
     * @param taxNumber for which validation is executed.
     * @return true if validation is successful, else false.
     */
    public static boolean validateTaxNumber(String taxNumber) {

        boolean result = false;
        // A null or wrongly sized input fails, and non-digit text fails through the caught parse
        // error.
        if (taxNumber != null && taxNumber.trim().length() == 8) {

            try {
                long d = Long.parseLong(taxNumber);
                int control = (int) d % 10;
                int sum = 0;
                // Weights 2 to 8 apply to digits from the second-last leftwards, and the check
                // digit is (11 - sum mod 11) mod 11 mod 10, so remainders 0 and 1 both need 0. For
                // "12345679" the sum is 14+18+20+20+18+14+8 = 112, and 112 mod 11 = 2, giving 11 -
                // 2 = 9, which matches; only the result after i = 8 counts.
                for (int i = 2; i <= 8; ++i) {
                    d /= 10;
                    sum += (int) ((d % 10) * i);
                    result = ((11 - sum % 11) % 11) % 10 == control;
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static HashMap<String, List<String>> extractValues(String dn) {
        // trying to parse X500 distinguished name values to minimize different notation anomalies

        var result = new HashMap<String, List<String>>();
        try {
            LdapName ldapDN = new LdapName(dn);
            for (Rdn rdn : ldapDN.getRdns()) {
                Attributes attr = rdn.toAttributes();
                NamingEnumeration<String> ids = attr.getIDs();
                while (ids.hasMore()) {
                    String id = ids.next();
                    // Keys are upper-cased so "cn" and "CN" share a list. LdapName lists RDNs
                    // rightmost first, so values are stored in reverse DN order and getFirst
                    // returns the rightmost one.
                    List<String> list = result.get(id.toUpperCase()) == null ? new ArrayList<>() : result.get(id.toUpperCase());
                    // Only an attribute's first value is kept, and byte[] values are decoded with
                    // the default charset.
                    Object attribute = attr.get(id).get(0);
                    if (attribute instanceof String stringAttribute) {
                        list.add(stringAttribute);
                    } else if (attribute instanceof byte[] byteArrayAttribute) {
                        list.add(new String(byteArrayAttribute));
                    } else {
                        LOG.warn("Unknown attribute type for attribute with id : {}", id);
                    }
                    result.put(id.toUpperCase(), list);

                }
            }
        } catch (NamingException e) {
            // An unparseable DN yields what was gathered before the error, which is an empty map
            // when the constructor rejects it.
            LOG.error("Invalid DN : ", e);
        }
        return result;
    }

    public static ArrayList<List<String>> getSubjectAltNames(X509Certificate cert) {
        // one list per general name type (0-8), indexed by that type

        var result = new ArrayList<List<String>>(9);
        for (int i = 0; i < 9; i++) {
            result.add(i, new ArrayList<>());
        }

        try {
            Collection<?> altNames = cert.getSubjectAlternativeNames();
            if (altNames == null) {
                return result;
            }
            for (var altName : altNames) {
                var n = (List<?>) altName;
                // Each entry is a type and a value, and the type picks the list, so an rfc822Name
                // of type 1 goes to index 1. Byte values are decoded with the default charset, and
                // any failure is swallowed, keeping what was already collected.
                result.get(((Integer) n.get(0))).add(n.get(1).getClass() == String.class ? (String) n.get(1) : new String((byte[]) n.get(1)));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String getFirst(List<String> list) {
        return list == null ? null : list.isEmpty() ? null : list.get(0);
    }
}
