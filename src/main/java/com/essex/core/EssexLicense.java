/*
 * Keeps one shared instance whose activated flag is set by doActivation when a key is entered and
 * by checkValidate from the stored key. Both ask the server over HTTP through ask, which takes its
 * base address from the serverUrl setting when one is stored. A key the server calls valid is
 * stored in the settings, and a server that can't be reached counts as a refusal.
 */
package com.essex.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the vendor's server whether a licence key is valid and which version is the latest. The
 * copy is activated only by the server's last yes, held in memory.
 */
public class EssexLicense {

	private static String serverUrlProp = "serverUrl";
	private static String workingKeyProp = "licenseKey";

	private static EssexLicense instance;
	/**
	 * Volatile, so a value written on one thread is seen by the others.
	 */
	private volatile boolean activated = false;

	public static synchronized EssexLicense getInstance() {

		if (instance == null)
			instance = new EssexLicense();

		return instance;
	}

	public boolean doActivation(String key) {

		try {
			// A refused key is not stored, so whatever key was kept before stays the working key.
			if (isKeyValid(key)) {
				EssexApp.settings.set(workingKeyProp, key);
				activated = true;
				return true;
			}
		} catch (IOException e) {
			EssexApp.logger.error("Licence server can't be reached: " + e);
		}

		return false;
	}

	public void checkValidate() {

		boolean valid = false;
		String key = getWorkingKey();

		// With no stored key the server isn't asked, and the copy stays unactivated.
		if (key != null) {
			try {
				valid = isKeyValid(key);
			} catch (IOException e) {
				EssexApp.logger.error("Licence server can't be reached: " + e);
			}
		}

		// Set on every check, so a key that was valid but is now refused, or a server now out of
		// reach, deactivates the copy.
		activated = valid;
		EssexApp.logger.debug("Licence activated: " + activated);
	}

	public boolean isActivated() {
		return activated;
	}

	public String getWorkingKey() {
		return (String) EssexApp.settings.get(workingKeyProp);
	}

	public String getLatestVersion() throws IOException {

		String version = ask("/version");
		return version.isEmpty() ? null : version;
	}

	private boolean isKeyValid(String key) throws IOException {
		// Only a trimmed body of exactly valid counts; the key is URL-encoded into the query.
		return "valid".equals(ask("/license?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)));
	}

	private String ask(String request) throws IOException {

		Object serverUrl = EssexApp.settings.get(serverUrlProp);
		URL url = new URL((serverUrl == null ? "http://app-vendor.example" : serverUrl) + request);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Five seconds to connect and five to read, so a silent server fails the check instead of
		// holding it.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("Licence server answered " + connection.getResponseCode() + " to " + url);

		try (InputStream body = connection.getInputStream()) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
	}
}
