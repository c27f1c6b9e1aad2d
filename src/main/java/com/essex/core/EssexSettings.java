/*
 * Wraps a JSONObject read from the file at construction. get and getBoolean read it in memory, and
 * every set rewrites the whole file from it. The methods synchronise on the instance, so one
 * change and its save finish before the next.
 */
package com.essex.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * The program's settings, kept in one JSON file and saved on every change.
 */
public class EssexSettings {

	public JSONObject settingsJson = new JSONObject();
	private Path path;

	public EssexSettings(String fileName) {

		path = Paths.get(fileName);

		try {
			settingsJson = new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
		} catch (Exception e) {
			// a missing or unreadable file starts empty
		}
	}

	public synchronized Object get(String key) {
		return settingsJson.opt(key);
	}

	public synchronized Boolean getBoolean(String key) {

		Object value = settingsJson.opt(key);
		// Only a stored JSON boolean counts: the string true gives null.
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public synchronized void set(String key, Object value) {

		// A null value removes the key, as org.json's put does.
		settingsJson.put(key, value);
		save();
	}

	public synchronized void save() {

		try {
			Files.createDirectories(path.getParent());
			// The file is written with an indent of two spaces.
			Files.write(path, settingsJson.toString(2).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			EssexApp.logger.error("Can't save the settings to " + path + ": " + EssexApp.getStackTrace(e));
		}
	}
}
