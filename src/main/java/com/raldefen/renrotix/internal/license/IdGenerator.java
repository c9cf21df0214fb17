package com.raldefen.renrotix.internal.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies this installation. A random id is created on first use and kept in a file in the
 * user's home, so it stays the same across runs and workspaces. If the file cannot be written, an
 * id derived from the user and host names is used instead, which is stable as well.
 */
public class IdGenerator {

	private static final Logger logger = LoggerFactory.getLogger(IdGenerator.class);

	private static final File ID_FILE = new File(System.getProperty("user.home"), ".renrotix-installation-id");

	private IdGenerator() {
	}

	public static synchronized String getInstallationId() {
		try {
			if (ID_FILE.isFile()) {
				String id = Files.readString(ID_FILE.toPath(), StandardCharsets.UTF_8).trim();
				if (!id.isEmpty()) {
					return id;
				}
			}
			String id = UUID.randomUUID().toString();
			Files.writeString(ID_FILE.toPath(), id, StandardCharsets.UTF_8);
			return id;
		} catch (IOException | RuntimeException e) {
			logger.error("Cannot read or store the installation id in " + ID_FILE + ", deriving it instead", e);
			return UUID.nameUUIDFromBytes((System.getProperty("user.name") + "@" + getHostName())
					.getBytes(StandardCharsets.UTF_8)).toString();
		}
	}

	private static String getHostName() {
		try {
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}
}
