/*
 * Checks that the provider, given a tl.lotlUrl that cannot be read, loads the local list through
 * tl.lotlUrl.cached, holds exactly the one listed CA, and reports both the LOTL and the trusted
 * list signature checks as passed.
 */
package eidas.tsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miredex.util.TestPki;

import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.spi.tsl.LOTLInfo;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TslCertificateSourceProviderTest {

    /** A first LOTL URL that fails falls back to tl.lotlUrl.cached; the source then holds the listed CA. */
    @Test
    void localLotlGivesTheListedCa(@TempDir Path dir) throws Exception {
        TestPki pki = new TestPki("Ana Novak");
        Properties config = LocalLotl.write(dir, pki.ca, new TestPki("List Signer"));
        // missing.xml is never written, so the first URL fails and only the cached key can
        // succeed.
        config.setProperty("tl.lotlUrl", dir.resolve("missing.xml").toUri().toString());

        // Loading runs inside withCacheIn so the files DSS caches land in the test's temporary
        // directory.
        TrustedListsCertificateSource source = LocalLotl.withCacheIn(dir,
                () -> TslCertificateSourceProvider.getInstance(config).getCurrentInstance().getTslCertificateSource());
        // One certificate: the CA from the trusted list. The list signer sits in the trust store
        // and the pointer, not among the source's trusted certificates.
        assertEquals(1, source.getNumberOfCertificates());
        assertTrue(source.isTrusted(new CertificateToken(pki.ca)));
        LOTLInfo lotl = source.getSummary().getLOTLInfos().get(0);
        // The summary records the URL the LOTL was actually read from, here the cached one.
        assertEquals(config.getProperty("tl.lotlUrl.cached"), lotl.getUrl());
        assertEquals(Indication.TOTAL_PASSED, lotl.getValidationCacheInfo().getIndication());
        assertEquals(Indication.TOTAL_PASSED, lotl.getTLInfos().get(0).getValidationCacheInfo().getIndication());
    }
}
