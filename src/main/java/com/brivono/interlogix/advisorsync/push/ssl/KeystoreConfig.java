package com.brivono.interlogix.advisorsync.push.ssl;

import java.io.InputStream;

/**
 * KeyStore configuration.
 */
public class KeystoreConfig {
	/** KeyStore file stream. */
	private InputStream keyStream = null;
	/** KeyStore password. */
	private String password = null;
	/** Key password. */
	private String keyPassword = null;
	
	/**
	 * @return the keyStream
	 */
	public InputStream getKeyStream() {
		return keyStream;
	}
	
	/**
	 * @param keyStream the keyStream to set
	 */
	public void setKeyStream(InputStream keyStream) {
		this.keyStream = keyStream;
	}
	
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * @param keyPassword the keyPassword to set
	 */
	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
	
	
	/**
	 * @return the keyPassword
	 */
	public String getKeyPassword() {
		return keyPassword;
	}
}
