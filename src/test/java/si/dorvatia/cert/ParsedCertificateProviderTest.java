/*
 * Tests ParsedCertificateProvider: certificates built here with chosen issuer and subject names
 * must get the parser of their issuer, or DefaultParser for an unknown issuer. Each parser's
 * fields are checked. Certificate bytes are read as DER or as a Java-serialized certificate, and
 * other serialized objects and garbage are refused. ParserUtil's tax number check is tested on
 * valid, wrong and malformed input.
 */
package si.dorvatia.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import si.dorvatia.cert.parsers.halcomFO.HalcomFOParser;
import si.dorvatia.cert.parsers.postarCA.PostarCAParser;

class ParsedCertificateProviderTest {

    /**
     * The certificate is signed with the subject's own new P-256 key, whatever issuer name it
     * carries. The serial is always 10 and validity runs from now for 86,400,000 ms, one day.
     */
    private static X509Certificate certificate(String issuer, String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        var keyPair = generator.generateKeyPair();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Principal(issuer), BigInteger.TEN,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), new X500Principal(subject), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
    }

    @Test
    void picksTheIssuersParserThroughTheServicesFileElseTheDefault() throws Exception {
        // This call passes DER bytes while the next ones pass the certificate object, so both
        // overloads are covered. The subject carries given name, surname and a tax number in an
        // OID attribute.
        ParsedCertificate halcom = ParsedCertificateProvider.tryToParse(certificate("CN=Halcom CA FO e-signature 1, O=Halcom d.d., C=SI",
                "CN=Janez Novak, GIVENNAME=Janez, SURNAME=Novak, OID.1.3.6.1.4.1.5939.2.2=12345679, C=SI").getEncoded());
        assertInstanceOf(HalcomFOParser.class, halcom);
        assertEquals("Janez Novak", halcom.getSubjectName());
        assertEquals("Novak", halcom.getSubjectSurname());
        assertEquals("12345679", halcom.getTaxNumber());
        // A personal certificate with no organization, so it is not a legal subject.
        assertFalse(halcom.isLegalSubject());

        ParsedCertificate postar = ParsedCertificateProvider.tryToParse(certificate("CN=POSTArCA G2, O=Posta, C=SI",
                "CN=Acme legal entity, O=Acme d.o.o. 12345679, C=SI"));
        assertInstanceOf(PostarCAParser.class, postar);
        assertTrue(postar.isLegalSubject());

        ParsedCertificate other = ParsedCertificateProvider.tryToParse(certificate("CN=Other CA, C=DE",
                "CN=Max Mustermann, EMAILADDRESS=max@example.de, O=Test, C=DE"));
        // An unknown issuer still gets the fields every certificate has, such as serial and email.
        assertInstanceOf(DefaultParser.class, other);
        assertEquals(BigInteger.TEN, other.getSerialNumber());
        assertEquals("max@example.de", other.getSubjectEmail());
    }

    /** A one-word CN, or no OU and organization identifier, leaves those fields unset. */
    @Test
    void partialSubjectsStillParse() throws Exception {
        // For these three issuers a one-word subject CN gives no surname, and with no organization
        // there is no tax number, but each issuer's own parser is still picked.
        for (String issuer : new String[] {"CN=ACNLB, O=NLB, C=SI", "CN=berkom CA, C=SI", "CN=e-Szigno CA, C=HU"}) {
            ParsedCertificate parsed = ParsedCertificateProvider.tryToParse(certificate(issuer, "CN=Janez, C=SI"));
            assertFalse(parsed instanceof DefaultParser, issuer);
            assertNull(parsed.getSubjectSurname(), issuer);
            assertNull(parsed.getTaxNumber(), issuer);
        }
    }

    /**
     * Plain Java serialization, the second input form parseCertificate accepts.
     */
    private static byte[] serialized(Object object) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream o = new ObjectOutputStream(out)) {
            o.writeObject(object);
        }
        return out.toByteArray();
    }

    @Test
    void parsesDerAndSerializedAndRefusesBadBytes() throws Exception {
        X509Certificate cert = certificate("CN=Other CA", "CN=Someone");
        assertEquals(cert, ParsedCertificateProvider.parseCertificate(cert.getEncoded()));
        assertEquals(cert, ParsedCertificateProvider.parseCertificate(serialized(cert)));
        assertInstanceOf(DefaultParser.class, ParsedCertificateProvider.tryToParse(serialized(cert)));
        // A serialized Date is refused, and the cause is InvalidClassException, so the class is
        // rejected while the stream is being read.
        Exception refused = assertThrows(Exception.class, () -> ParsedCertificateProvider.parseCertificate(serialized(new Date())));
        assertInstanceOf(InvalidClassException.class, refused.getCause());
        assertThrows(Exception.class, () -> ParsedCertificateProvider.parseCertificate(new byte[]{1, 2, 3}));
        // For the same bytes parseCertificate throws and tryToParse returns null.
        assertNull(ParsedCertificateProvider.tryToParse(new byte[]{1, 2, 3}));
    }

    @Test
    void validatesTaxNumberControlDigit() {
        // Valid numbers are exactly eight digits with a matching control digit. A wrong last
        // digit, seven digits, a letter or null all give false.
        assertTrue(ParserUtil.validateTaxNumber("12345679"));
        assertFalse(ParserUtil.validateTaxNumber("12345678"));
        assertTrue(ParserUtil.validateTaxNumber("10000020"), "a remainder of 10 counts as 0");
        assertFalse(ParserUtil.validateTaxNumber("1234567"));
        assertFalse(ParserUtil.validateTaxNumber("1234567a"));
        assertFalse(ParserUtil.validateTaxNumber(null));
    }
}
