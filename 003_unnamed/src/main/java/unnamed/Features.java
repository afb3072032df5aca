package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The account signed in: its user name, its sign-in token, whether the phone keeps them for the
 * next start ("remember me"), and the features the server offers it. What is kept lives in the
 * preference "Account" (UTF user, UTF token, boolean feature).
 */
public final class Features {
	private static String user = "";
	private static String token = "";
	private static boolean remembered;
	private static boolean featureOn;

	/** Reads the kept account from the preferences; the older stores kept nothing that is still read. */
	public static void loadAccount(boolean fromPrefs) {
		// Without fromPrefs nothing is read and the fields keep their values.
		DataInput input = fromPrefs ? UrlUtil.openInput("Account") : null;
		try {
			if (input != null) {
				user = input.readUTF();
				token = input.readUTF();
				featureOn = input.readBoolean();
				// If a read fails midway, fields read before it keep their new values and
				// remembered stays as it was.
				remembered = true;
			}
		} catch (IOException e) {
			ErrorLog.log("LOGIN", e);
		}
	}

	/** Writes the account to the preferences, if it is to be kept, and writes them out if asked. */
	public static void saveAccount(boolean flush) {
		Storage storage = AppSession.getInstance().getStorage();
		byte[] record = null;
		// When the account isn't to be kept, the record stays null and null is saved in its place.
		if (remembered && !OptionsScreen.isNotifyFeatures()) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				// Must stay in loadAccount's order: UTF user, UTF token, boolean.
				out.writeUTF(user);
				out.writeUTF(token);
				out.writeBoolean(featureOn);
				out.close();
				record = bytes.toByteArray();
			} catch (IOException e) {
				ErrorLog.log("LOGIN", e);
			}
		}
		storage.saveRecord("Account", record);
		if (flush) {
			storage.flush();
		}
	}

	/** A sign-in the server took: the account, its token and whether to keep them. */
	public static void signedIn(String userName, String authToken, boolean remember, boolean feature) {
		user = userName;
		token = authToken;
		remembered = remember;
		featureOn = feature;
		// Requests queued from now on carry the new token.
		Context.setAuthToken(authToken);
		saveAccount(true);
	}

	/** The user name kept on the phone, or "". */
	public static String getRememberedUser() {
		return remembered ? user : "";
	}

	public static String getToken() {
		return token;
	}

	public static String getUser() {
		return user;
	}

	/** The domain of an account of a hosted domain: what follows the @. */
	public static String getHost() {
		int at = user.indexOf('@');
		return at < 0 ? "" : user.substring(at + 1);
	}

	/** Whether the account is of the service's own domain, served at the plain server URL. */
	public static boolean isCustomHost() {
		String host = getHost();
		return "gmail.com".equals(host) || "googlemail.com".equals(host);
	}

	/** Whether the server offers the account the feature of option 230. */
	public static boolean isFeatureOn() {
		return featureOn;
	}

	/** The settings changed: when the phone is to keep nothing, the account is forgotten now. */
	public static void refresh() {
		// This only forgets the account; turning the option back off doesn't keep it again.
		if (OptionsScreen.isNotifyFeatures()) {
			remembered = false;
			saveAccount(true);
		}
	}
}
