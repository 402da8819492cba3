/*
 * Plain holder of timestamp service settings; timestamping defaults to on.
 */
package eidas.xades.parameters;

public class TspParameters {
	public String url;
	public String keyStoreFile;
	public String keyStoreType;
	public String keyStorePassword;
	public boolean useTimestamp = true;
}
