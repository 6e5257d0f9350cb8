/*
 * Plain data holder for one stored key record. The constructors copy each argument into the public
 * field of the same name, and the getters and setters read and write those fields directly with no
 * checks. Every field is public, so other code can read or change them without the accessors. All
 * fields but defaultKey and secretType are strings, including the dates and the deleted marker, so
 * any parsing or comparison happens in the callers.
 */
package pl.renrevan.rogermobilekey2.model;

public class Key {
    /**
     * No field has a default other than Java's: null for strings and 0 for the two ints.
     */
    public String name;
    public String value;
    public String memo;
    public String owner;
    /**
     * creationDate, validFrom and validTo are plain strings; nothing here parses them or checks
     * that validFrom precedes validTo.
     */
    public String creationDate;
    public String validFrom;
    public String validTo;
    public String deviceID;
    public String rekver;
    public String data;
    public String pinenable;
    public String twistin;
    public String typeOfKey;
    public String comment;
    /**
     * Stored as an int, unlike the surrounding string fields; setDefaultKey writes it unchanged.
     */
    public int defaultKey;
    /**
     * encryptionPassword, encryptedData and encryptedSessionsKey are stored as given; this class
     * does not encrypt or decrypt anything.
     */
    public String encryptionPassword;
    public String imei;
    public String encryptedData;
    public String macAddress;
    public String phoneNumber;
    public String encryptedSessionsKey;
    /**
     * Held as text rather than a boolean, and read back through isDeleted.
     */
    public String deleted;
    /**
     * fuse4 through fuse10 are opaque strings that pass only through the constructors and their
     * own accessors.
     */
    public String fuse4;
    public String fuse5;
    public String fuse6;
    public String fuse7;
    public String fuse8;
    public String fuse9;
    public String fuse10;
    /**
     * Set only by the first constructor or setSecretType; keys built with the second constructor
     * hold 0.
     */
    public int secretType;

    // Constructor version with secrettype field
    public Key(String name, String value, String memo, String owner, String creationDate, String validFrom, String validTo, String deviceID, String rekver, String data, String pinenable, String twistin, String typeOfKey, String comment, int defaultKey, String encryptionPassword, String imei, String encryptedData, String macAddress, String phoneNumber, String encryptedSessionsKey, String deleted, String fuse4, String fuse5, String fuse6, String fuse7, String fuse8, String fuse9, String fuse10, int secretType) {
        // Arguments are positional and most share the String type, so swapping two in a call still
        // compiles but stores values under the wrong fields.
        this.name = name;
        this.value = value;
        this.memo = memo;
        this.owner = owner;
        this.creationDate = creationDate;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.deviceID = deviceID;
        this.rekver = rekver;
        this.data = data;
        this.pinenable = pinenable;
        this.twistin = twistin;
        this.typeOfKey = typeOfKey;
        this.comment = comment;
        this.defaultKey = defaultKey;
        this.encryptionPassword = encryptionPassword;
        this.imei = imei;
        this.encryptedData = encryptedData;
        this.macAddress = macAddress;
        this.phoneNumber = phoneNumber;
        this.encryptedSessionsKey = encryptedSessionsKey;
        this.deleted = deleted;
        this.fuse4 = fuse4;
        this.fuse5 = fuse5;
        this.fuse6 = fuse6;
        this.fuse7 = fuse7;
        this.fuse8 = fuse8;
        this.fuse9 = fuse9;
        this.fuse10 = fuse10;
        this.secretType = secretType;
    }
    
    // Constructor version without secrettype field
    public Key(String name, String value, String memo, String owner, String creationDate, String validFrom, String validTo, String deviceID, String rekver, String data, String pinenable, String twistin, String typeOfKey, String comment, int defaultKey, String encryptionPassword, String imei, String encryptedData, String macAddress, String phoneNumber, String encryptedSessionsKey, String deleted, String fuse4, String fuse5, String fuse6, String fuse7, String fuse8, String fuse9, String fuse10) {
        // Matches the first constructor except that secretType is never assigned, leaving it at 0.
        this.name = name;
        this.value = value;
        this.memo = memo;
        this.owner = owner;
        this.creationDate = creationDate;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.deviceID = deviceID;
        this.rekver = rekver;
        this.data = data;
        this.pinenable = pinenable;
        this.twistin = twistin;
        this.typeOfKey = typeOfKey;
        this.comment = comment;
        this.defaultKey = defaultKey;
        this.encryptionPassword = encryptionPassword;
        this.imei = imei;
        this.encryptedData = encryptedData;
        this.macAddress = macAddress;
        this.phoneNumber = phoneNumber;
        this.encryptedSessionsKey = encryptedSessionsKey;
        this.deleted = deleted;
        this.fuse4 = fuse4;
        this.fuse5 = fuse5;
        this.fuse6 = fuse6;
        this.fuse7 = fuse7;
        this.fuse8 = fuse8;
        this.fuse9 = fuse9;
        this.fuse10 = fuse10;
    }

    /**
     * Each accessor below returns or replaces the field reference with no validation, null check
     * or conversion.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTypeOfKey() {
        return typeOfKey;
    }

    public void setTypeOfKey(String typeOfKey) {
        this.typeOfKey = typeOfKey;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getRekver() {
        return rekver;
    }

    public void setRekver(String rekver) {
        this.rekver = rekver;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPinenable() {
        return pinenable;
    }

    public void setPinenable(String pinenable) {
        this.pinenable = pinenable;
    }

    public String getTwistin() {
        return twistin;
    }

    public void setTwistin(String twistin) {
        this.twistin = twistin;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    /**
     * Accepts any int, including negatives, and stores it as is.
     */
    public void setDefaultKey(int defaultKeyID) {
        this.defaultKey = defaultKeyID;
    }

    public String getEncryptionPassword() {
        return encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getEncryptedData() {
        return encryptedData;
    }

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEncryptedSessionsKey() {
        return encryptedSessionsKey;
    }

    public void setEncryptedSessionsKey(String encryptedSessionsKey) {
        this.encryptedSessionsKey = encryptedSessionsKey;
    }

    /**
     * Despite the name this returns the stored string, which may be null, so callers compare its
     * text instead of testing a boolean.
     */
    public String isDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getFuse4() {
        return fuse4;
    }

    public void setFuse4(String fuse4) {
        this.fuse4 = fuse4;
    }

    public String getFuse5() {
        return fuse5;
    }

    public void setFuse5(String fuse5) {
        this.fuse5 = fuse5;
    }

    public String getFuse6() {
        return fuse6;
    }

    public void setFuse6(String fuse6) {
        this.fuse6 = fuse6;
    }

    public String getFuse7() {
        return fuse7;
    }

    public void setFuse7(String fuse7) {
        this.fuse7 = fuse7;
    }

    public String getFuse8() {
        return fuse8;
    }

    public void setFuse8(String fuse8) {
        this.fuse8 = fuse8;
    }

    public String getFuse9() {
        return fuse9;
    }

    public void setFuse9(String fuse9) {
        this.fuse9 = fuse9;
    }

    public String getFuse10() {
        return fuse10;
    }

    public void setFuse10(String fuse10) {
        this.fuse10 = fuse10;
    }

    /**
     * Returns 0 for records made by the second constructor unless setSecretType was called
     * afterwards.
     */
    public int getSecretType() {
        return secretType;
    }

    public void setSecretType(int secretType) {
        this.secretType = secretType;
    }
}
