/*
 * Downloads and validates the EU list of trusted lists and the trusted lists it points to, and
 * gathers their certificates into a TrustedListsCertificateSource that a getter exposes. Settings
 * come from the given Properties or, when none are given, from lotl.properties on the classpath.
 * The keys read are tl.lotlUrl, tl.lotlUrl.cached, tl.trustStoreFile, tl.trustStoreType,
 * tl.trustStorePassword and tl.ojUrl. The constructor runs the whole refresh synchronously, so
 * creating an instance does network I/O, and any IOException is rethrown as a RuntimeException.
 */
package eidas.tsl;

import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.KeyStoreCertificateSource;
import eu.europa.esig.dss.tsl.cache.CacheCleaner;
import eu.europa.esig.dss.tsl.function.EULOTLOtherTSLPointer;
import eu.europa.esig.dss.tsl.function.OfficialJournalSchemeInformationURI;
import eu.europa.esig.dss.tsl.function.XMLOtherTSLPointer;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TslCertificateSourceClass {

    private final static Logger LOG = LogManager.getLogger();
    /**
     * Each doInit run replaces this, so after a fallback the getter returns the source filled by
     * the second run.
     */
    private TrustedListsCertificateSource tslCertificateSource;

    public TslCertificateSourceClass() {
        this(null);
    }

    public TslCertificateSourceClass(Properties config) {
        try {
            LOG.info("Creating new instance of TslCertificateSourceClass.");
            if (config == null) {
                config = new Properties();
                // A missing resource gives a null stream, which load rejects with a
                // NullPointerException, not an IOException, so the catch below does not handle it.
                try (InputStream in = TslCertificateSourceClass.class.getClassLoader().getResourceAsStream("lotl.properties")) {
                    config.load(in);
                }
            }
            init(config);
        } catch (IOException e) {
            LOG.error("Error creating new instance of TslCertificateSourceClass.", e);
            throw new RuntimeException(e);
        }
    }

    // Falls back to the cached LOTL URL when downloading the primary one failed
    private void init(Properties tslConfig) throws IOException {
        TLValidationJob tslValidationJob = doInit(tslConfig.getProperty("tl.lotlUrl"), tslConfig);
        // Only the first LOTL entry is checked, which matches the single LOTL source set up in
        // doInit. A non-null exception message means that download failed. The outcome of the
        // second run is not checked.
        if(tslValidationJob.getSummary().getLOTLInfos().get(0).getDownloadCacheInfo().getExceptionMessage() != null){
            LOG.error("Error updating lotl: {}, trying alternative LOTL URL {}",tslValidationJob.getSummary().getLOTLInfos().get(0).getDownloadCacheInfo().getExceptionMessage(),tslConfig.getProperty("tl.lotlUrl.cached"));
            doInit(tslConfig.getProperty("tl.lotlUrl.cached"),tslConfig);
        }
    }

    private TLValidationJob doInit(String lotlUrl, Properties tslConfig) throws IOException {
        LOG.info("Init(): Initializing EU Trusted Lists of Certification Service Providers");
        String trustStorePath = tslConfig.getProperty("tl.trustStoreFile");
        String trustStoreType = tslConfig.getProperty("tl.trustStoreType");
        File trustStoreFile;
        // A path that exists on disk is used as is; any other value is treated as a classpath
        // resource name.
        if (new File(trustStorePath).exists()) {
            trustStoreFile = new File(trustStorePath);
        } else {
            trustStoreFile = getTrustStoreFromClasspath(trustStorePath);
        }
        LOG.debug("Init(): Loading trusted lists' signer certificates from {}:{}", trustStoreType, trustStoreFile.getAbsolutePath());

        KeyStoreCertificateSource lotlCertificateSource = new KeyStoreCertificateSource(
                trustStoreFile, trustStoreType, tslConfig.getProperty("tl.trustStorePassword"));

        // A new, empty source is linked to the job below and filled by onlineRefresh.
        tslCertificateSource = new TrustedListsCertificateSource();

        CommonsDataLoader commonsHttpDataLoader = new CommonsDataLoader();

        TLValidationJob tslValidationJob = new TLValidationJob();

        // Wraps the HTTP loader so that downloads go through a file cache, and the cache cleaner
        // is given this same loader.
        FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader(commonsHttpDataLoader);

        tslValidationJob.setOnlineDataLoader(onlineFileLoader);

        CacheCleaner cacheCleaner = new CacheCleaner();
        // With file-system cleaning off, the cleaner leaves downloaded files on disk.
        cacheCleaner.setCleanFileSystem(false);
        cacheCleaner.setDSSFileLoader(onlineFileLoader);

        LOTLSource lotlSource = new LOTLSource();
        lotlSource.setUrl(lotlUrl);
        lotlSource.setCertificateSource(lotlCertificateSource);
        // Pivot support lets the job follow pivot LOTLs. Other-TSL pointers are kept only when
        // they match both the EU LOTL and the XML predicates. Announced signing certificates are
        // checked against the Official Journal URI from tl.ojUrl.
        lotlSource.setPivotSupport(true);
        lotlSource.setLotlPredicate(new EULOTLOtherTSLPointer().and(new XMLOtherTSLPointer()));
        lotlSource.setSigningCertificatesAnnouncementPredicate(new OfficialJournalSchemeInformationURI(tslConfig.getProperty("tl.ojUrl")));

        tslValidationJob.setTrustedListCertificateSource(tslCertificateSource);
        tslValidationJob.setOnlineDataLoader(onlineFileLoader);
        tslValidationJob.setCacheCleaner(cacheCleaner);
        tslValidationJob.setListOfTrustedListSources(lotlSource);
        // Each run creates a new cached thread pool, so trusted list downloads run in parallel;
        // it is shut down once the refresh is done.
        ExecutorService executorService = Executors.newCachedThreadPool();
        tslValidationJob.setExecutorService(executorService);
        // Blocks until downloading, parsing and validation finish, and init then reads the job
        // summary.
        tslValidationJob.onlineRefresh();
        executorService.shutdown();
        return tslValidationJob;
    }

    // Copies a classpath resource into a temporary file so it can be loaded as a keystore
    private File getTrustStoreFromClasspath(String trustStorePath) throws IOException {
        InputStream in = TslCertificateSourceClass.class.getResourceAsStream(trustStorePath);
        // The temp file name prefix is the stream's hash code, so a missing resource, which gives
        // a null stream, fails here with a NullPointerException.
        File tempFile = File.createTempFile(String.valueOf(in.hashCode()), ".tmp");
        FileOutputStream out = new FileOutputStream(tempFile);
        IOUtils.copy(in, out);
        return tempFile;
    }

    public TrustedListsCertificateSource getTslCertificateSource() {
        return tslCertificateSource;
    }
}
