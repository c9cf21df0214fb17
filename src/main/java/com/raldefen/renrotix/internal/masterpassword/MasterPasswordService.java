/*
 * Singleton that owns the master password. It keeps a random salt and an encrypted known sample
 * string in SettingsService, and checks a typed password by decrypting that sample and comparing
 * it. init picks at startup between asking for the existing password and setting a new one. The
 * held PasswordEncryptor, null until setNewMasterPassword or initMasterPassword runs, serves all
 * encrypt and decrypt calls. resetMasterPassword replaces salt and sample, then clears saved
 * secrets through ConnectionService.
 */
package com.raldefen.renrotix.internal.masterpassword;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.renrotix.internal.connection.ConnectionService;
import com.raldefen.renrotix.internal.settings.SettingsService;
import com.raldefen.renrotix.internal.utils.Utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class MasterPasswordService {
	/**
	 * Plaintext of the verification value. Changing it makes every stored sample fail to match, so
	 * existing master passwords would no longer verify.
	 */
	private static String SAMPLE_PASSWORD = "sample password";

	public static MasterPasswordService INSTANCE = new MasterPasswordService();

	private SettingsService settings = SettingsService.INSTANCE;
	/**
	 * Null until a password is set or verified. The encrypt and decrypt methods below throw
	 * NullPointerException before that.
	 */
	private PasswordEncryptor masterPassword = null;

	private MasterPasswordService() {
	}

	public boolean init() {
		if (isMasterPasswordSet()) {
			String title = "Enter Master Password";
			String message = "Enter master password to decrypt the saved connection passwords/oauth tokens";
			EnterMasterPasswordDialog dialog = new EnterMasterPasswordDialog(Utils.getMainShell(), title, message, null);
			// Repeats until a correct password or a non-OK result. A wrong entry builds a new
			// dialog because the error text is only applied when the dialog area is created.
			while (true) {
				if (!Utils.isOk(dialog.open())) {
					break;
				}
				if (isMasterPasswordCorrect(dialog.getPassword())) {
					initMasterPassword(dialog.getPassword());
					return true;
				} else {
					dialog = new EnterMasterPasswordDialog(Utils.getMainShell(), title, message,
							"Invalid Password. Please try again.");
				}
			}

			return false;
		} else {
			// Not optional, so the dialog has no Cancel and refuses to close without a non-blank
			// password; getPassword is non-null here unless the process exits.
			SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(Utils.getMainShell(), false);
			dialog.open();
			setNewMasterPassword(dialog.getPassword());
		}
		return true;
	}

	public void setNewMasterPassword(String newPassword) {
		// A fresh salt gives a new key even for the same password, so anything encrypted under the
		// previous key can no longer be decrypted.
		String salt = generateSalt();
		settings.setPasswordSalt(salt);
		masterPassword = new PasswordEncryptor(newPassword, salt);
		// Salt and sample are both stored; isMasterPasswordSet needs both to be non-blank.
		settings.setSamplePassword(masterPassword.encrypt(SAMPLE_PASSWORD));
	}

	public boolean isMasterPasswordCorrect(String password) {
		if (StringUtils.isBlank(password)) {
			return false;
		}

		try {
			// A wrong password usually makes decryption throw, which the catch turns into false.
			// If it decrypts to other text instead, equals fails.
			PasswordEncryptor tempPasswordEncryptor = new PasswordEncryptor(password, settings.getPasswordSalt());
			String samplePwd = tempPasswordEncryptor.decrypt(settings.getSamplePassword());
			if (samplePwd.equals(SAMPLE_PASSWORD)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public void initMasterPassword(String password) {
		this.masterPassword = new PasswordEncryptor(password, settings.getPasswordSalt());
	}

	private String generateSalt() {
		SecureRandom random = new SecureRandom();
		// 32 random bytes become a 64-character hex string, whose 64 character bytes
		// PasswordEncryptor uses as the PBKDF2 salt.
		byte bytes[] = new byte[32];
		random.nextBytes(bytes);
		return Dtils.bytesToHex(bytes);
	}

	public boolean isMasterPasswordSet() {
		// If either value is missing, the password counts as not set and init asks for a new one.
		if (StringUtils.isBlank(settings.getPasswordSalt()) || StringUtils.isBlank(settings.getSamplePassword())) {
			return false;
		} else {
			return true;
		}
	}

	public String encrypt(String text) {
		return masterPassword.encrypt(text);
	}

	public byte[] encrypt(byte[] bytes) {
		return masterPassword.encrypt(bytes);
	}

	public String decrypt(String cipherText) {
		return masterPassword.decrypt(cipherText);
	}

	public byte[] decrypt(byte[] bytes) {
		return masterPassword.decrypt(bytes);
	}

	public void resetMasterPassword() {
		// Declining leaves key, settings and secrets unchanged.
		if (!Utils.openQuestion("Reset Master Password",
				"If you reset master password, all currently saved encrypted secrets will be nullified "
						+ "and they will need to be entered again as and when they are required.\n\n"
						+ "Are you sure you want to reset Master password?")) {
			return;
		}

		SetMasterPasswordDialog dialog = new SetMasterPasswordDialog(Utils.getMainShell(), true);
		if (!Utils.isOk(dialog.open())) {
			return;
		}

		// The new key is set before secrets are cleared. A cancel above returns earlier and keeps
		// both the old key and the old secrets.
		setNewMasterPassword(dialog.getPassword());

		// Clear all secrets already saved
		ConnectionService.INSTANCE.clearSecrets();
	}

}
