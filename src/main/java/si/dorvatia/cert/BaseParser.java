/*
 * Turns an X509Certificate into a ParsedCertificate by filling this object's own fields.
 * tryToParse stores the certificate, asks the subclass for its issuer strings, and builds
 * upper-cased attribute maps of the subject and issuer DNs. It runs the fixed parse chain only
 * when the issuer DN contains one of those strings, while parseFallback runs the chain without
 * that check. The chain sets serial, dates, issuer principal, locality and country here and hands
 * the remaining fields to subclass hooks, each returning this. Each call overwrites the shared
 * fields, so an instance describes only the last certificate it was given.
 */
package si.dorvatia.cert;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import si.dorvatia.logging.VepLogger;
import si.dorvatia.logging.VepLoggerFactory;

public abstract class BaseParser implements ParsedCertificate {

    private final static VepLogger LOG = VepLoggerFactory.getLogger(BaseParser.class);
    public final static String X500_DN_FORMAT = "RFC1779";
    protected X509Certificate original;
    protected String[] supportedIssuers;
    /**
     * Subject DN attributes keyed by upper-cased type, each holding that type's values, rebuilt by
     * init on every parse.
     */
    public HashMap<String, List<String>> subjectData;
    protected HashMap<String, List<String>> issuerData;

    private BigInteger serialNumber;
    private String subjectName, subjectEmail, organization;
    private boolean legalSubject;
    private String companyTaxNumber, taxNumber, issuer;
    protected String issuerSerialNumber;
    private String subjectGivenName, subjectSurname;
    private Date notBefore, notAfter;
    private Principal issuerDN;
    private String city, countryShort;

    @Override
    public String toString() {
        // Reads both attribute maps, so it needs tryToParse or parseFallback to have run first.
        return "BaseParser(" + Arrays.deepToString(supportedIssuers) + ", " + subjectData.toString() + ", " + issuerData.toString() + ", " + serialNumber + ", " + subjectName + ", " + subjectEmail + ", " + organization + ", " + legalSubject + ", " + companyTaxNumber + ", " + taxNumber + ", " + issuer + ", " + issuerSerialNumber + ", " + subjectGivenName + ", " + subjectSurname + ", " + notBefore + ", " + notAfter + ", " + issuerDN + ", " + city + ", " + countryShort + ")";
    }

    /**
     * Does a case-insensitive substring match of each entry against the issuer principal's string
     * form, so an entry "test ca" matches an issuer "CN=Test CA 1, O=Example". A null array gives
     * false, so a subclass whose initSupportedIssuers sets null never parses through tryToParse.
     */
    private boolean supported(String[] supportedIssuers) {
        LOG.debug("Looking for any of: {}, in {}", Arrays.toString(supportedIssuers).toUpperCase(), original.getIssuerX500Principal().toString().toUpperCase());
        if (supportedIssuers != null && original != null) {
            for (String issuer : supportedIssuers) {
                if (original.getIssuerX500Principal().toString().toUpperCase().contains(issuer.toUpperCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns this same object, filled in, when the issuer matches; null tells the caller to try
     * another parser.
     */
    public ParsedCertificate tryToParse(X509Certificate cert) {
        original = cert;
        // init has to follow the assignment because both attribute maps are read from the new
        // certificate.
        init();
        if (supported(supportedIssuers)) {
            return parse();
        }
        return null;
    }

    /**
     * Works like tryToParse without the issuer check, so it always runs the chain and returns
     * this.
     */
    protected ParsedCertificate parseFallback(X509Certificate cert) {
        original = cert;
        init();
        return parse();
    }

    private void init() {
        // Subclasses set supportedIssuers here, on every parse and before supported() reads it.
        initSupportedIssuers();
        initSubjectData();
        initIssuerData();
    }

    protected abstract void initSupportedIssuers();

    private void initSubjectData() {
        // Built from the principal's string form; ParserUtil.extractValues decides key casing and
        // value order.
        subjectData = ParserUtil.extractValues(original.getSubjectX500Principal().toString());
    }

    private void initIssuerData() {
        issuerData = ParserUtil.extractValues(original.getIssuerX500Principal().toString());
    }

    /**
     * Order matters because the base steps run first and a hook may read values set by an earlier
     * one, as DefaultParser derives given name and surname from the subject name. The last step's
     * return value, this parser, becomes the ParsedCertificate.
     */
    private ParsedCertificate parse() {
        return parseSerialNumber()
                .parseNotBefore()
                .parseNotAfter()
                .parseIssuerDN()
                .parseCity()
                .parseCountryShort()
                .parseLegalSubject()
                .parseSubjectName()
                .parseSubjectEmail()
                .parseSubjectGivenName()
                .parseSubjectSurname()
                .parseCompanyTaxNumber()
                .parseTaxNumber()
                .parseOrganization()
                .parseIssuer()
                .parseIssuerSerialNumber();
    }

    private BaseParser parseSerialNumber() {
        setSerialNumber(original.getSerialNumber());
        return this;
    }

    private BaseParser parseNotBefore() {
        setNotBefore(original.getNotBefore());
        return this;
    }

    private BaseParser parseNotAfter() {
        setNotAfter(original.getNotAfter());
        return this;
    }

    private BaseParser parseIssuerDN() {
        setIssuerDN(original.getIssuerX500Principal());
        return this;
    }

    private BaseParser parseCity() {
        LOG.debug(subjectData.toString());
        // First L value, or null when the subject has no locality.
        setCity(ParserUtil.getFirst(subjectData.get("L")));
        return this;
    }

    private BaseParser parseCountryShort() {
        // First C value as written in the subject DN, or null.
        setCountryShort(ParserUtil.getFirst(subjectData.get("C")));
        return this;
    }

    /**
     * These hooks run in the order fixed by parse(); each sets its field through the matching
     * protected setter and returns the parser to continue the chain.
     */
    protected abstract BaseParser parseLegalSubject();

    protected abstract BaseParser parseSubjectName();

    protected abstract BaseParser parseSubjectEmail();

    protected abstract BaseParser parseSubjectGivenName();

    protected abstract BaseParser parseSubjectSurname();

    protected abstract BaseParser parseCompanyTaxNumber();

    protected abstract BaseParser parseTaxNumber();

    protected abstract BaseParser parseOrganization();

    protected abstract BaseParser parseIssuer();

    protected abstract BaseParser parseIssuerSerialNumber();

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubjectGivenName() {
        return subjectGivenName;
    }

    public String getSubjectSurname() {
        return subjectSurname;
    }

    public String getSubjectEmail() {
        return subjectEmail;
    }

    public String getOrganization() {
        return organization;
    }

    public String getCompanyTaxNumber() {
        return companyTaxNumber;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public Principal getIssuerDN() {
        return issuerDN;
    }

    public String getCity() {
        return city;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public boolean isLegalSubject() {
        return legalSubject;
    }

    /**
     * Setters for fields the base steps fill are private, and setters for fields the subclass
     * hooks fill are protected.
     */
    private void setSerialNumber(BigInteger serialNumber) {
        this.serialNumber = serialNumber;
    }

    protected void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    protected void setSubjectEmail(String subjectEmail) {
        this.subjectEmail = subjectEmail;
    }

    protected void setOrganization(String organization) {
        this.organization = organization;
    }

    protected void setLegalSubject(boolean legalSubject) {
        this.legalSubject = legalSubject;
    }

    protected void setCompanyTaxNumber(String companyTaxNumber) {
        this.companyTaxNumber = companyTaxNumber;
    }

    protected void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    protected void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    protected void setIssuerSerialNumber(String issuerSerialNumber) {
        this.issuerSerialNumber = issuerSerialNumber;
    }

    protected void setSubjectGivenName(String subjectGivenName) {
        this.subjectGivenName = subjectGivenName;
    }

    protected void setSubjectSurname(String subjectSurname) {
        this.subjectSurname = subjectSurname;
    }

    private void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    private void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    private void setIssuerDN(Principal issuerDN) {
        this.issuerDN = issuerDN;
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setCountryShort(String countryShort) {
        this.countryShort = countryShort;
    }
}
