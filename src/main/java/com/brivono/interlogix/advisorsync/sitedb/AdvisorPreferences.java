/*
 * Stores app and panel settings in the private SETTINGS preferences file and mirrors most of them
 * into the SiteDetails row of the current site. Each setter writes through one shared editor and
 * commits at once. Then, when the AIOSerialNo key holds a non-empty serial, it copies the value as
 * text into the matching SiteDetails column, keyed by that serial. Getters read the preferences
 * only, with a fixed default per key. The strong password and PIN are AES-encrypted with a key
 * built from the class name and kept as Base64, while SiteDetails gets the plain value. A few
 * members use AppGlobals fields or return fixed values instead of preferences.
 */
package com.brivono.interlogix.advisorsync.sitedb;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.brivono.interlogix.advisorsync.Globals.AdvisorApp;
import com.brivono.interlogix.advisorsync.Globals.AppGlobals;
import com.brivono.interlogix.advisorsync.logging.DebugLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdvisorPreferences {

    // shared preferences
    public SharedPreferences p;
    // editor for shared preferences
    private SharedPreferences.Editor e;
    /**
     * AES key rebuilt by initKey before each encrypt or decrypt; it stays null if SHA-1 is
     * unavailable on the first call.
     */
    SecretKeySpec sk;
    private AdvisorDatabase dbHelper;
    /**
     * Built once in the constructor and used by every setter for its SiteDetails mirror write.
     */
    private SiteDetailsDao sitedb;

    /**
     * Preferences come from the given context, but the database singleton is opened with the
     * application context, so constructing this opens, or on first use creates, the database.
     */
    public AdvisorPreferences(Context c) {
        p = c.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        e = p.edit();

        dbHelper = AdvisorDatabase.getInstance(AdvisorApp.getAppContext());
        sitedb = dbHelper.getSiteDetailsTable();

    }

    public String getBtMac() {
        return p.getString("btmac", "");
    }

    /**
     * Reads the Base64 text under StrongPass, decodes it, decrypts it with the class key and an IV
     * equal to the key bytes, and reads the plaintext as UTF-8. Every failure returns the fixed
     * fallback password. A bad Base64 string (IllegalArgumentException) and the general catch
     * return it directly; the other listed exceptions fall through to the final return.
     */
    public String getStrongPassword() {
        initKey();
        String enPwd = "";
        String dePwd = "";
        String defaultPwd = "DEFAULT_PASSWORD_PLACEHOLDER";
        dePwd = p.getString("StrongPass", enPwd);

        // A null from the store returns the fallback at once; an absent key instead yields the
        // empty string, which goes on to decryption.
        if (dePwd == null) {
            return defaultPwd;
        } else
            enPwd = dePwd;
        try {
            // The IV reuses the 16 key bytes, so the round trip works only because
            // setStrongPassword derives the same key and IV through initKey.
            IvParameterSpec iv = new IvParameterSpec(sk.getEncoded());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);

            byte[] decodedValue = Base64.decode(enPwd.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            dePwd = new String(decryptedVal, "UTF-8");
            return dePwd;
        } catch (IllegalArgumentException e1) {
            return defaultPwd;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
            return defaultPwd;
        }
        return defaultPwd;
    }

    /**
     * Derives a 128-bit AES key from the bytes of getClass().toString(), which for this class is
     * "class " plus its full name. The bytes are hashed with SHA-1, giving 20 bytes, and cut to
     * the first 16. The result is the same on every call, so a value encrypted by one instance
     * decrypts in another. If SHA-1 is missing, sk keeps its previous value.
     */
    public void initKey() {
        byte[] key = getClass().toString().getBytes();
        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            sk = new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e1) {

            e1.printStackTrace();
        }

    }

    /**
     * Decrypts the Pin entry the same way getStrongPassword decrypts StrongPass. Here every
     * failure, including a null store value, returns the empty string.
     */
    public String getPin() {
        initKey();
        String enPin = "";
        String dePin = "";
        dePin = p.getString("Pin", enPin);
        if (dePin == null) {
            return "";
        } else
            enPin = dePin;
        try {
            IvParameterSpec iv = new IvParameterSpec(sk.getEncoded());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);

            byte[] decodedValue = Base64.decode(enPin.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = cipher.doFinal(decodedValue);
            dePin = new String(decryptedVal, "UTF-8");
            return dePin;
        } catch (IllegalArgumentException e1) {
            return "";
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return "";
    }

    public String getLocalIp() {
        return p.getString("localip", "");
    }

    public String getImei() {
        return p.getString("imei", "");
    }

    public String getPanelVersion() {
        // Defaults to the text "0" rather than empty when no version is stored.
        return p.getString("AIOpanelversion", "0");
    }

    public String getSiteName() {
        return p.getString("SiteName", "");
    }

    public String getAppUpgradeStatus() {
        return p.getString("appupgradestatus", "");
    }

    public String getAiSerialNo() {
        // Reads currentAIOSerialNo, a different key from AIOSerialNo, which getAiSerialNoValue
        // reads and the setters use for mirroring.
        return p.getString("currentAIOSerialNo", "");
    }

    public void clearAll() {
        // Removes every key in SETTINGS, including both serial keys, so later setters stop
        // mirroring to SiteDetails until a serial is stored again.
        p.edit().clear().commit();
    }

    // Every stored setting goes, so the next launch is a first run: the agreement, then registration.
    public void setUninstalled(boolean uninstalled) {
        if (uninstalled) {
            clearAll();
        }
    }

    // The stored sites and their sensor and event settings go.
    public void setDataCleared(boolean cleared) {
        if (cleared) {
            for (String table : new String[]{"SiteDetails", "Sensors", "EventSettings"}) {
                // A delete with a null where clause removes every row of each table; the tables
                // themselves stay.
                dbHelper.getWritableDatabase().delete(table, null, null);
            }
        }
    }

    /**
     * Shows the pattern of most setters below: commit first, then mirror only when a serial is
     * stored, with the serial as the row key. Column names differ from preference keys (Mode goes
     * to MobileAppMode). Ints and booleans are mirrored as decimal or "true"/"false" text, so
     * setMode(2) writes "2".
     */
    public void setMode(int mode) {
        e.putInt("Mode", mode);
        e.commit();
        // The check covers both a null and an empty serial; the serial is re-read for each test
        // and for the call.
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileAppMode", String.valueOf(mode), getAiSerialNoValue());
        }

    }

    public void setIp(String ip) {
        e.putString("IP", ip);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelIP", ip, getAiSerialNoValue());
        }

    }

    /**
     * isFirstRun defaults to true, so an empty store also counts as a first run.
     */
    public void setFirstRun(boolean firstRun) {
        e.putBoolean("isFirstRun", firstRun);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("FirstRun", String.valueOf(firstRun), getAiSerialNoValue());
        }
    }

    public boolean isFirstRun() {
        return p.getBoolean("isFirstRun", true);
    }

    public void setBackground(int background) {
        e.putInt("Background", background);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileBackgroundImage", String.valueOf(background), getAiSerialNoValue());
        }

    }

    public void setCode(String code) {
        e.putString("code", code);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelRegistrationCode", code, getAiSerialNoValue());
        }

    }

    public void setDollar(boolean dollar) {
        e.putBoolean("dollar", dollar);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("CheckDollar", String.valueOf(dollar), getAiSerialNoValue());
        }
    }

    public boolean isDollar() {
        return p.getBoolean("dollar", false);
    }

    /**
     * Uses key PingIP, which is not the pingip key of setPing, because preference keys are
     * case-sensitive. The two mirror to PanelExternalIP and Ping respectively.
     */
    public void setPingIp(String ip) {
        e.putString("PingIP", ip);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelExternalIP", ip, getAiSerialNoValue());
        }
    }

    public void setEula(boolean stream) {
        e.putBoolean("isEULA", stream);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("EULA", String.valueOf(stream), getAiSerialNoValue());
        }

    }

    public boolean isEula() {
        // Defaults to true when nothing is stored, as isFirstRun does.
        return p.getBoolean("isEULA", true);
    }

    public String getIp() {
        return p.getString("IP", "");
    }

    public void setStreamFormat(String stream) {
        e.putString("StreamFormat", stream);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("CameraStreamingFormat", stream, getAiSerialNoValue());
        }

    }

    public void setAutoKeyfob(boolean autoKeyfob) {
        e.putBoolean("AutoKeyfob", autoKeyfob);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileAutoKeyfob", String.valueOf(autoKeyfob), getAiSerialNoValue());
        }

    }

    public String getCode() {
        return p.getString("code", "");
    }

    public void setResolutionType(String type) {
        e.putString("ResolutionType", type);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("CameraResolutionType", type, getAiSerialNoValue());
        }

    }

    public void setKeyfob(boolean keyfob) {
        e.putBoolean("Keyfob", keyfob);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileKeyfob", String.valueOf(keyfob), getAiSerialNoValue());
        }

    }

    public String getPingIp() {
        return p.getString("PingIP", "");
    }

    public void setMac(String mac) {
        e.putString("MAC", mac);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelMACID", mac, getAiSerialNoValue());
        }

    }

    /**
     * Stored under sensorSettingsGlobal, the key isSensorSettingsGlobal reads, and mirrored to the
     * SensorNotification column.
     */
    public void setSensorNotification(boolean sensorNotification) {
        e.putBoolean("sensorSettingsGlobal", sensorNotification);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("SensorNotification", String.valueOf(sensorNotification), getAiSerialNoValue());
        }

    }

    public String getStreamFormat() {
        // Falls back to "ASF" when no format is stored; getResolutionType falls back to "MEDIUM"
        // the same way.
        return p.getString("StreamFormat", "ASF");
    }

    public void setBtName(String name) {
        e.putString("BT_NAME", name);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelBTName", name, getAiSerialNoValue());
        }

    }

    public void setCellular(boolean cellular) {
        e.putBoolean("Cellular", cellular);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileCellularMode", String.valueOf(cellular), getAiSerialNoValue());
        }

    }

    public String getResolutionType() {
        return p.getString("ResolutionType", "MEDIUM");
    }

    public void setMsisdn(String msisdn) {
        e.putString("MSISDN", msisdn);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileMSISDN", msisdn, getAiSerialNoValue());
        }

    }

    public void setRemote(boolean remote) {
        e.putBoolean("Remote", remote);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileRemote", String.valueOf(remote), getAiSerialNoValue());
        }

    }

    public String getMac() {
        return p.getString("MAC", "");
    }

    /**
     * Sets both serial keys: AIOSerialNo, which gates and keys the mirror writes, and
     * currentAIOSerialNo through setCurrentAiSerialNo. Passing an empty string turns mirroring off
     * for later setters.
     */
    public void setAiSerialNo(String serialNo) {

        e.putString("AIOSerialNo", serialNo);
        e.commit();
        setCurrentAiSerialNo(serialNo);
    }

    /**
     * Unlike most setters, this one writes only the preference and mirrors nothing to SiteDetails.
     */
    public void setSms(boolean sms) {
        e.putBoolean("SMS", sms);
        e.commit();

    }

    public String getBtName() {
        return p.getString("BT_NAME", "");
    }

    public void setLaunch(String launch) {
        e.putString("launch", launch);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("Launch", launch, getAiSerialNoValue());
        }

    }

    public int getMode() {
        // Mode defaults to 0 and Background, read by getBackground, to 1.
        return p.getInt("Mode", 0);
    }

    public void setEthMac(String mac) {
        e.putString("eth0_mac", mac);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileEthMac", mac, getAiSerialNoValue());
        }

    }

    public int getBackground() {
        return p.getInt("Background", 1);
    }

    public void setWlanMac(String mac) {
        e.putString("wlan0_mac", mac);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelWirelessMACID", mac, getAiSerialNoValue());
        }

    }

    public String getMsisdn() {
        return p.getString("MSISDN", "");
    }

    public void setPing(String ip) {
        e.putString("pingip", ip);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("Ping", ip, getAiSerialNoValue());
        }

    }

    public String getDdns() {
        // Returns the DDNS entry, or the empty string when it is absent.
        return p.getString("DDNS", "");
    }

    public void setTag(String tag) {
        e.putString("tag", tag);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PushNotificationTag", tag, getAiSerialNoValue());
        }

    }

    /**
     * Returns the serial that selects the SiteDetails row for mirroring, or the empty string when
     * none has been stored.
     */
    public String getAiSerialNoValue() {
        return p.getString("AIOSerialNo", "");
    }

    public void setBtMac(String mac) {
        e.putString("btmac", mac);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelBTMACID", mac, getAiSerialNoValue());
        }

    }

    public String getLaunch() {
        return p.getString("launch", "");
    }

    /**
     * Encrypts the platform-default bytes of pwd with the class key and key-equal IV, stores the
     * Base64 text under StrongPass, and mirrors the plain text to PanelStrongPassword. Any listed
     * crypto exception is printed and leaves both stores unchanged. A null pwd, or a null sk from
     * initKey, throws NullPointerException to the caller.
     */
    public void setStrongPassword(String pwd) {
        initKey();
        try {
            IvParameterSpec iv = new IvParameterSpec(sk.getEncoded());

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
            byte[] plain = pwd.getBytes();
            byte[] encryptedVal = cipher.doFinal(plain);
            // Base64.DEFAULT inserts line breaks, which the getters' Base64.DEFAULT decode
            // accepts.
            String encryptedString = Base64.encodeToString(encryptedVal, Base64.DEFAULT);
            e.putString("StrongPass", encryptedString);
            e.commit();
            if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
                sitedb.updateValue("PanelStrongPassword", pwd, getAiSerialNoValue());
            }
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Works like setStrongPassword, for the Pin key and the PanelPinNo column.
     */
    public void setPin(String pwd) {
        initKey();
        try {

            IvParameterSpec iv = new IvParameterSpec(sk.getEncoded());
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, sk, iv);
            byte[] plain = pwd.getBytes();
            // Logs the byte arrays' default toString, a type tag and identity hash, not their
            // contents.
            DebugLog.logInfo("", plain.toString());
            byte[] encryptedVal = cipher.doFinal(plain);
            DebugLog.logInfo("", encryptedVal.toString());
            String encryptedString = Base64.encodeToString(encryptedVal, Base64.DEFAULT);

            e.putString("Pin", encryptedString);
            e.commit();
            if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
                sitedb.updateValue("PanelPinNo", pwd, getAiSerialNoValue());
            }

        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (NoSuchPaddingException e1) {
            e1.printStackTrace();
        } catch (IllegalBlockSizeException e1) {
            e1.printStackTrace();
        } catch (BadPaddingException e1) {
            e1.printStackTrace();
        } catch (InvalidAlgorithmParameterException e1) {
            e1.printStackTrace();
        }

    }

    public boolean isAutoKeyfob() {
        // Defaults to false; isKeyfob below defaults to true.
        return p.getBoolean("AutoKeyfob", false);
    }

    public void setLocalIp(String ip) {
        e.putString("localip", ip);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelLocalIP", ip, getAiSerialNoValue());
        }
    }

    public boolean isKeyfob() {
        return p.getBoolean("Keyfob", true);
    }

    public void setImei(String imei) {
        e.putString("imei", imei);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("MobileIMEI", imei, getAiSerialNoValue());
        }
    }

    public boolean isSensorSettingsGlobal() {
        // Defaults to false, unlike the Remote, Cellular and SMS flags, which default to true.
        return p.getBoolean("sensorSettingsGlobal", false);
    }

    public void setPanelVersion(String version) {
        e.putString("AIOpanelversion", version);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("PanelVersion", version, getAiSerialNoValue());
        }
    }

    public boolean isCellular() {
        return p.getBoolean("Cellular", true);
    }

    public void setSiteName(String name) {
        // Logs the name before storing and mirroring it.
        DebugLog.logInfo("saveAIOpanelSiteName", "Advisorpref " + name);
        e.putString("SiteName", name);
        e.commit();
        if (getAiSerialNoValue() != null && !getAiSerialNoValue().isEmpty()) {
            sitedb.updateValue("SiteName", name, getAiSerialNoValue());
        }
    }

    public boolean isRemote() {
        return p.getBoolean("Remote", true);
    }

    /**
     * Writes only the preference, with no SiteDetails mirror.
     */
    public void setAppUpgradeStatus(String name) {
        e.putString("appupgradestatus", name);
        e.commit();
    }

    public boolean isSms() {
        return p.getBoolean("SMS", true);
    }

    public String getEthMac() {
        return p.getString("eth0_mac", "");
    }

    /**
     * Writes only the key getAiSerialNo reads; it does not change which SiteDetails row the
     * setters update.
     */
    public void setCurrentAiSerialNo(String serialNo) {
        e.putString("currentAIOSerialNo", serialNo);
        e.commit();

    }

    public String getWlanMac() {
        return p.getString("wlan0_mac", "");
    }

    public String getPing() {
        return p.getString("pingip", "");
    }

    public String getTag() {
        return p.getString("tag", "");
    }

    // The last command, the exit and the session are kept in AppGlobals, where the app reads them.
    public void setLastCommand(String command) {
        AppGlobals.lastCommand = command;
    }

    // No setting keeps the app connected in the background: leaving it logs out.
    public boolean isStayConnected() {
        return false;
    }

    public void setUserExited(boolean exited) {
        AppGlobals.exitFromMenu = exited;
    }

    public void setSavedSession(String session) {
        AppGlobals.sessionId = session;
    }

    // No dollar response is kept: the dealer check saves AppGlobals.dollarCame instead.
    public String getDollarResponse() {
        return "";
    }

    // Bluetooth is the keyfob mode's link; the network is the remote (Wi-Fi) or cellular mode's.
    public boolean isBluetoothEnabled() {
        return isKeyfob();
    }

    /**
     * Both defaults are true, so an empty store reports the network as enabled. It is false only
     * when Remote and Cellular are both stored as false.
     */
    public boolean isNetworkEnabled() {
        return isRemote() || isCellular();
    }

}
