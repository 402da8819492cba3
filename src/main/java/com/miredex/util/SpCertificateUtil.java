/*
 * Turns encoded certificate bytes into X.509 certificate objects with the platform
 * CertificateFactory, and derives a short display name from an X.500 principal.
 */
package com.miredex.util;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import lombok.NonNull;

public class SpCertificateUtil {
	
	/**
	 * Keeps input order, so the first byte array becomes element 0; an empty list gives an empty
	 * array, and the first entry that fails to parse throws, so no array is returned.
	 */
	public static Certificate[] toX509CertificateChain(
			List<byte[]> certificateChainBytes)
					throws CertificateException {

		List<Certificate> certificateChain = new ArrayList<>();

		for (byte[] certificateBytes : certificateChainBytes) {

			certificateChain.add(toX509Certificate(certificateBytes));

		}

		return certificateChain.toArray(new Certificate[0]);

	}

	public static X509Certificate toX509Certificate(byte[] certificateBytes)
			throws CertificateException {

		// Create X.509 instance
		CertificateFactory certificateFactory = CertificateFactory.getInstance(
				"X509");

		// Return X.509 certificate
		return (X509Certificate)(certificateFactory.generateCertificate(
				new ByteArrayInputStream(certificateBytes)));

	}
	
	/**
	 * Returns the first CN value in LdapName RDN order, which runs from the last RDN of the string
	 * to the first: for "CN=Leaf,OU=Unit,CN=Root" it returns "Root". The ID match is
	 * case-sensitive. Without any CN it returns the full principal name, and an unparsable name
	 * gives "[INVALID NAME]".
	 */
	public static String getFriendlyName(
	        @NonNull X500Principal principal) {
		
		LdapName ldapDN = null;
		try {
			ldapDN = new LdapName(
		        		principal.getName());
		} catch (InvalidNameException e) {
			return "[INVALID NAME]";
		}

		for(Rdn rdn: ldapDN.getRdns()) {
			
			NamingEnumeration<? extends Attribute> attributes = 
					rdn.toAttributes().getAll();

			while (attributes.hasMoreElements()) {
			    Attribute attr = attributes.nextElement();
			    if(attr.getID().equals(
			    		"CN")) {
			    	try {
						return (String) attr.get();
					} catch (NamingException e) {
						// Ignored; continue with the remaining attributes
					}
			    }
			}

		}
		
		return principal.getName();

	}

}
