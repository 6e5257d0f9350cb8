/*
 * Runs the client side of a challenge-response exchange: getReady yields the opening text and
 * processData handles each reply. Replies starting with DONE or ERROR become statuses. Any other
 * reply is taken as a Base64 challenge, which is doubled into a 16-byte IV and used to encrypt a
 * 16-byte packet with AES/CBC and no padding; the packet is built from the identifier parsed in
 * the constructor and encrypted under the zero-padded key. ivEncBytes is shared state:
 * validateChallengePass writes it and encodeAuthPacket reads it, so doAuthentication runs them in
 * that order.
 */
package pl.renrevan.rogermobilekey2.ssce;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Roger MobileKey 2
 * --------------
 * Class implements Roger LS authentication protocol.
 */
@SuppressWarnings("ALL")
public class RogerLSAuth {

    /**
     * Status values to be returned on each call
     */
    public enum Status {
        ERR_SUCCESS("Operation succeded", 0x0000),
        ERR_INVALID_LENGTH("Invalid length", 0x0001),
        ERR_INVALID_FORMAT("Invalid format", 0x0002),
        ERR_INVALID_CHALLENGE_PASS("Not a valid challenge password", 0x0003),
        ERR_CIPHER_FAILED("Ciphering error", 0x0004),
        ERR_DONE_MESSAGE_RECEIVED("Authentication completed succesfully", 0x0005),
        ERR_READY_TO_SEND("Ready to start authentication process", 0x0006),
        ERR_PROTOCOL_MISMATCH("A different type of protocol is set on remote device", 0x0007),
        ERR_AUTHENTICATION_DISABLED("Authentication is disabled on remote device", 0x0008),
        ERR_UNKNOWN_ERROR_CODE("Unknown error code received from remote device", 0x0009),
        ERR_UNKNOWN_ERROR_FORMAT("Unknown error format received from remote device", 0x000A);

        private final String value;
        private final int code;
        public String value() { return this.value; }
        public int code() { return this.code; }

        Status(String value, int code) {
            this.value = value;
            this.code = code;
        }
    }

    /**
     * Result class wraps packet bytes encoded to Base64 and status code enum
     */
    public static class Result {
        public Status status;
        private byte[] packetBytes = new byte[]{};

        private byte[] getEncodedPacketBytes() {
            return packetBytes != null ? Base64.getEncoder().encode(packetBytes) : new byte[]{};
        }

        public byte[] getPacketBytes() {
            return status == Status.ERR_SUCCESS ? getEncodedPacketBytes() : packetBytes;
        }

        public Result() {
            status = Status.ERR_SUCCESS;
        }

        public Result(Status status) {
            this.status = status;
        }
    }


    /**
     * constants
     */
    private static final byte PROTOCOL_VERSION = 0x01;
    private static final byte CHALLENGE_PASS_LENGTH = 8;
    private static final byte KEY_MAX_LENGTH = 16;
    private static final byte IDENTIFIER_MAX_LENGTH = 8;
    private static final byte PACKET_LENGTH = 16;

    /**
     * key and identifier data set in constructor
     */
    private byte[] keyBytes = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Stays null when the identifier fails the constructor's pattern, and doAuthentication checks
     * this field to reject that case.
     */
    private byte[] identifierTypeBytes;
    private byte[] identifierClassBytes;
    private byte[] identifierValueBytes;
    /**
     * Number of hex digits in the identifier value, 1 to 15. A 16-digit value is stored as 0 so
     * the count fits the low bits of the packet's first byte.
     */
    private byte identifierValueLength = 0;

    /**
     * dynamic variables
     */
    private byte[] ivEncBytes;

    /**
     * message prefix
     */
    private static final String DONE_MESSAGE = "DONE";
    private static final String READY_MESSAGE = "READY 2";

    /**
     * Constructor
     * @param identifier identifier string
     * @param key ble key
     */
    public RogerLSAuth(String identifier, String key) {
        if (key.length() > KEY_MAX_LENGTH) {
            throw new IllegalArgumentException("Master key cannot exceed " + KEY_MAX_LENGTH + " chars");
        }
        // The length check counts chars, and only key.length() bytes of key.getBytes() are copied.
        // The key therefore fills the start of a 16-byte AES-128 key and the rest stays zero;
        // "abc" gives 61 62 63 followed by thirteen zero bytes.
        System.arraycopy(key.getBytes(), 0, keyBytes, 0, key.length());

        final String REGEX = "^([a-fA-F0-9]{4})/([a-fA-F0-9]{4})/([a-fA-F0-9]{1,16})$";
        final Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(identifier);

        // On a mismatch the identifier fields stay null and the object is still built. The failure
        // only shows later, as ERR_INVALID_FORMAT.
        if (!matcher.find()) {
            return;
        }

        identifierTypeBytes = hexStringToByteArray(matcher.group(1));
        identifierClassBytes = hexStringToByteArray(matcher.group(2));
        String identifierValue = matcher.group(3);
        // Example: "0001/0002/ABC" gives type 00 01, class 00 02 and value length 3. The odd value
        // is padded to "ABC0" so it converts as whole bytes AB C0.
        identifierValueLength = (byte) identifierValue.length();
        if (identifierValueLength == 16) {
            identifierValueLength = 0;
        } else {
            if ((identifierValueLength % 2) != 0) {
                identifierValue += "0";
            }
        }
        identifierValueBytes = hexStringToByteArray(identifierValue);
    }

    /**
     * convert hex string to byte array
     * @param s hex string
     * @return result bytes array
     */
    public static byte[] hexStringToByteArray(String s) {
        // Expects an even-length string of hex digits, which the constructor guarantees. Each pair
        // becomes one byte, so "0A1f" gives 0A 1F.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * encrypt packet bytes with AES/CBC ciphering
     * @param data form data to be encoded
     * @return encoded packet bytes
     */
    private RogerLSAuth.Result encodeAuthPacket(byte[] data) {
        byte[] encodedData = new byte[0];
        byte[] key = keyBytes;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        try {
            // Without padding, the input length must be a multiple of 16. The packet is exactly
            // one 16-byte block, so the ciphertext is also 16 bytes, or 24 characters once
            // Base64-encoded.
            cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivEncBytes));

            encodedData = cipher.doFinal(data);
        } catch (Exception exc) {
            return new RogerLSAuth.Result(Status.ERR_CIPHER_FAILED);
        }

        RogerLSAuth.Result result = new RogerLSAuth.Result(Status.ERR_SUCCESS);
        result.packetBytes = new byte[encodedData.length];
        System.arraycopy(encodedData, 0, result.packetBytes, 0, encodedData.length);

        return result;
    }

    /**
     * prepare BLE auth packet
     * @return packet bytes
     */
    private byte[] prepareAuthPacket() {
        // Layout: byte 0 holds 0x40 with the digit count in its low bits, bytes 1-2 hold the type
        // and bytes 3-4 the class. Up to eight value bytes follow, ending by byte 12. Unused bytes
        // up to 14 stay zero and byte 15 is the checksum.
        byte[] authPacket = new byte[PACKET_LENGTH];
        System.arraycopy(identifierTypeBytes, 0, authPacket, 1, identifierTypeBytes.length);
        System.arraycopy(identifierClassBytes, 0, authPacket, 1 + identifierTypeBytes.length, identifierTypeBytes.length);
        System.arraycopy(identifierValueBytes, 0, authPacket, 1 + identifierTypeBytes.length + identifierClassBytes.length, identifierValueBytes.length);

        authPacket[0] = (byte)(0x40 | identifierValueLength);

        // The checksum is the low eight bits of the sum of bytes 0 to 14; adding signed bytes and
        // applying % 256 before the cast keeps the same low bits. For "0001/0002/ABC" the signed
        // sum 67+1+2-85-64 is -79, stored as 0xB1, which equals the unsigned sum 433 mod 256.
        int packetChecksum = 0;
        for (int i = 0; i < PACKET_LENGTH - 1; i++) {
            packetChecksum += authPacket[i];
        }
        authPacket[PACKET_LENGTH - 1] = (byte)(packetChecksum % 256);

        return authPacket;
    }

    /**
     * extract and validate challenge pass [IVE1|IVE2]
     * @param data [IVE1|IVE2] data
     * @return status code
     */
    private RogerLSAuth.Result validateChallengePass(byte[] data) {
        byte[] decodedData = Base64.getDecoder().decode(data);
        // Eight bytes are 12 Base64 characters. Any other decoded length is rejected before
        // ivEncBytes is touched, so an earlier IV survives.
        if (decodedData.length != CHALLENGE_PASS_LENGTH) {
            return new RogerLSAuth.Result(Status.ERR_INVALID_LENGTH);
        }

        ivEncBytes = new byte[2 * CHALLENGE_PASS_LENGTH];
        System.arraycopy(decodedData, 0, ivEncBytes, 0, CHALLENGE_PASS_LENGTH);
        System.arraycopy(decodedData, 0, ivEncBytes, CHALLENGE_PASS_LENGTH, CHALLENGE_PASS_LENGTH);

        return new RogerLSAuth.Result(Status.ERR_SUCCESS);
    }

    private RogerLSAuth.Result doAuthentication(byte[] data){
        // The challenge is validated and stored before the identifier is checked. A reply with a
        // good challenge therefore updates the IV even when the result is ERR_INVALID_FORMAT.
        RogerLSAuth.Result encOperationResult = validateChallengePass(data);
        if (encOperationResult.status != Status.ERR_SUCCESS) {
            return encOperationResult;
        }

        // an identifier that did not match leaves nothing to authenticate with
        if (identifierTypeBytes == null) {
            return new RogerLSAuth.Result(Status.ERR_INVALID_FORMAT);
        }

        byte[] packetBytes = prepareAuthPacket();

        return encodeAuthPacket(packetBytes);
    }

    /**
     * parse data received from remote device
     * @param data received bytes
     */
    public RogerLSAuth.Result processData(byte[] data) {
        String received = new String(data);

        if (received.startsWith(DONE_MESSAGE)) {
            return new RogerLSAuth.Result(Status.ERR_DONE_MESSAGE_RECEIVED);
        }

        if (received.startsWith("ERROR")) {
            final String REGEX = "^ERROR ([0-9A-Fa-f]+)$";
            final Pattern PATTERN = Pattern.compile(REGEX);
            Matcher matcher = PATTERN.matcher(received);
            if (!matcher.find()) {
                return new RogerLSAuth.Result(Status.ERR_UNKNOWN_ERROR_FORMAT);
            }

            int receivedErrCode = Integer.parseInt(matcher.group(1), 16);

            // All statuses are searched, including local ones, so "ERROR 4" yields
            // ERR_CIPHER_FAILED and "ERROR 7" yields ERR_PROTOCOL_MISMATCH.
            for (Status status : Status.values()) {
                if (status.code() == receivedErrCode) {
                    return new RogerLSAuth.Result(status);
                }
            }

            return new RogerLSAuth.Result(Status.ERR_UNKNOWN_ERROR_CODE);
        }

        // Any reply that is neither DONE nor ERROR is passed on as raw bytes, which
        // validateChallengePass decodes as Base64.
        return doAuthentication(data);
    }

    /**
     * get ready message
     * @return ready message
     */
    public RogerLSAuth.Result getReady() {
        // The status is not ERR_SUCCESS, so getPacketBytes returns this text unencoded.
        RogerLSAuth.Result rslt = new RogerLSAuth.Result(Status.ERR_READY_TO_SEND);
        rslt.packetBytes = READY_MESSAGE.getBytes();
        return rslt;
    }
}
