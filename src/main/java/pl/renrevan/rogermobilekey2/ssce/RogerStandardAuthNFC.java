/*
 * Emulates a small card that answers ISO 7816-4 style APDU commands, so a reader can write a
 * challenge and read back an encrypted authentication packet. Two 16-byte card files exist: 0x01
 * holds the challenge and 0x02 the packet. processData maps DONE and ERROR text to statuses and
 * hands anything else to processApdu, which checks the header and dispatches to selectFile,
 * readBinary or updateBinary. These share fileData, the selected file's buffer, and ivEncBytes,
 * which is set when the challenge is written and used when file 0x02 is read by SFI. The challenge
 * write must therefore come first.
 */
package pl.renrevan.rogermobilekey2.ssce;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.renrevan.rogermobilekey2.R;
import pl.renrevan.rogermobilekey2.activities.KeyNdefActivity;

/**
 * Roger MobileKey 2
 * --------------
 * Class implements Roger Standard authentication over NFC APDU commands.
 */
@SuppressWarnings("ALL")
public class RogerStandardAuthNFC {

    /**
     * APDU field offsets and instruction codes
     */
    private static final byte OFFSET_CLA = 0;
    private static final byte OFFSET_INS = 1;
    private static final byte OFFSET_P1 = 2;
    private static final byte OFFSET_P2 = 3;
    private static final byte OFFSET_LC = 4;
    private static final byte OFFSET_CDATA = 5;
    /**
     * Only SELECT FILE, READ BINARY and UPDATE BINARY are handled. Every other instruction code
     * listed here answers 0x6D00.
     */
    private static final byte INS_GET_CHALLENGE = (byte) 0x84;
    private static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    private static final byte INS_INTERNAL_AUTHENTICATE = (byte) 0x88;
    private static final byte INS_SELECT_FILE = (byte) 0xa4;
    private static final byte INS_READ_BINARY = (byte) 0xb0;
    private static final byte INS_READ_RECORDS = (byte) 0xb2;
    private static final byte INS_WRITE_BINARY = (byte) 0xd0;
    private static final byte INS_UPDATE_BINARY = (byte) 0xd6;
    private static final byte INS_APPEND_RECORD = (byte) 0xe2;
    /**
     * APDU response status words and remote device messages
     */
    public enum Status {
        /**
         * Codes of 0x6xxx and 0x9000 are status words sent back to the reader. The codes below
         * 0x0100 are returned only from processData's DONE and ERROR handling.
         */
        ERR_COMMAND_OK("Command OK", 0x9000),
        ERR_INSTRUCTION_NOT_SUPPORTED("Instruction not supported", 0x6D00),
        ERR_WRONG_LE_FIELD("Wrong Le field", 0x6C00),
        ERR_WRONG_LENGTH("Wrong length", 0x6700),
        ERR_FUNCTION_NOT_SUPPORTED("Function not supported", 0x6A81),
        ERR_FILE_NOT_FOUND("File not found", 0x6A82),
        ERR_WRONG_PARAMETER_P1_ANDOR_P2("Wrong parameter P1 and/or P2", 0x6A86),
        ERR_LC_INCONSISTENT_WITH_P1P2("Lc inconsistent with P1 and P2", 0x6A87),
        ERR_NO_PRECISE_DIAGNOSTICS("No precise diagnostics",0x6F00),
        ERR_EOF_REACHED_BEFORE_LE("EOF reached before Le", 0x6282),
        ERR_DONE_MESSAGE_RECEIVED("Authentication completed succesfully", 0x0005),
        ERR_READY_TO_SEND("Ready to start authentication process", 0x0006),
        ERR_PROTOCOL_MISMATCH("A different type of protocol is set on remote device", 0x0007),
        ERR_AUTHENTICATION_DISABLED("Authentication is disabled on remote device", 0x0008),
        ERR_UNKNOWN_ERROR_CODE("Unknown error code received from remote device", 0x0009),
        ERR_UNKNOWN_ERROR_FORMAT("Unknown error format received from remote device", 0x000A);

        private final String value;
        private final int code;
        public String value() { return this.value; }
        public byte[] getBytes() {
            // Splits the code into a big-endian status word, so ERR_FILE_NOT_FOUND (0x6A82)
            // becomes 6A 82 and ERR_COMMAND_OK becomes 90 00.
            return new byte[] {(byte)(this.code >> 8 & 0xff), (byte)(this.code & 0xff)};
        }

        Status(String value, int code) {
            this.value = value;
            this.code = code;
        }
    }

    /**
     * Result class wraps APDU response bytes and status code enum
     */
    public static class Result {
        public Status status;
        private byte[] apduBytes;
        private byte[] packetBytes = new byte[]{};

        public byte[] getApduBytes() {
            // A successful read fills apduBytes with data plus 90 00. Every other result falls
            // back to the bare two-byte status word.
            return apduBytes != null ? apduBytes : status.getBytes();
        }

        public byte[] getPacketBytes() {
            // Only ERR_COMMAND_OK yields the APDU bytes here. For any other status packetBytes is
            // returned, which nothing in this class fills, so it is empty.
            return status == Status.ERR_COMMAND_OK ? getApduBytes() : packetBytes;
        }

        Result() {
            status = Status.ERR_COMMAND_OK;
        }

        Result(Status status) {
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
     * File identifiers of the two card files. A select APDU must give them low byte first, for
     * example 01 00 for the challenge file.
     */
    private static final byte CHALLENGE_VALUE_FID = 0x01;
    private static final byte AUTHENTICATION_PACKET_FID = 0x02;

    /**
     * key and identifier data set in constructor
     */
    private byte[] keyBytes = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * These start empty rather than null, so a bad identifier still lets prepareAuthPacket run. It
     * then produces a packet holding only the 0x40 header and its checksum.
     */
    private byte[] identifierTypeBytes = new byte[]{};
    private byte[] identifierClassBytes = new byte[]{};
    private byte[] identifierValueBytes = new byte[]{};
    private byte identifierValueLength = 0;

    /**
     * dynamic variables
     */
    private byte[] ivEncBytes;
    /**
     * Set by the first successful selectFile and never cleared in this class. After that,
     * GetFileData stops looking for a default file.
     */
    private boolean fileSelected = false;

    /**
     * Card file with its file identifier and data
     */
    public static class CardFile {
        /**
         * data is shared by reference with fileData on selection, so writes through updateBinary
         * change the card file itself.
         */
        private int fid = 0x0000;
        private byte[] data;

        public CardFile(int fid, byte[] data) {
            this.fid = fid;
            this.data = data;
        }
    }

    /**
     * available card files
     */
    private List<CardFile> cardFiles = new ArrayList<>();

    /**
     * Buffer that offset-form reads and writes act on. After an SFI read of file 0x02 it holds the
     * freshly encrypted packet, or null, instead of the card file's array until the next select.
     */
    private byte[] fileData;

    /**
     * Constructor
     * @param identifier identifier string
     * @param key ble key
     */
    public RogerStandardAuthNFC(String identifier, String key) {
        // Both files start as 16 zero bytes. No 0x3f00 file is added, so the loop below leaves
        // fileData null.
        cardFiles.add(new CardFile(CHALLENGE_VALUE_FID, new byte[PACKET_LENGTH]));
        cardFiles.add(new CardFile(AUTHENTICATION_PACKET_FID, new byte[PACKET_LENGTH]));

        if (key.length() > KEY_MAX_LENGTH) {
            throw new IllegalArgumentException("Master key cannot exceed " + KEY_MAX_LENGTH + " chars");
        }

        for (CardFile curFile : cardFiles) {
            if (curFile.fid == 0x3f00) {
                fileData = curFile.data;
            }
        }

        // Only key.length() bytes of key.getBytes() are copied into the zeroed 16-byte array. It
        // becomes an AES-128 key with the unused tail bytes left zero.
        System.arraycopy(key.getBytes(), 0, keyBytes, 0, key.length());

        final String REGEX = "^([a-fA-F0-9]{4})/([a-fA-F0-9]{4})/([a-fA-F0-9]{1,16})$";
        final Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(identifier);

        // On a mismatch, a snackbar on the current KeyNdefActivity instance shows an error and the
        // identifier arrays stay empty.
        if (!matcher.find()) {
            KeyNdefActivity.getInstance().showSnackbar(KeyNdefActivity.getInstance().getResources().getString(R.string.error_code_006), true);
            return;
        }

        identifierTypeBytes = hexStringToByteArray(matcher.group(1));
        identifierClassBytes = hexStringToByteArray(matcher.group(2));
        String identifierValue = matcher.group(3);
        // The value length counts hex digits, and 16 digits are stored as 0 so the count fits the
        // low bits of byte 0. An odd count is padded with "0", so "ABC" becomes bytes AB C0 with
        // length 3.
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
     * Create a result for the given status
     *
     * @return result carrying the status
     */
    private Result getResult(Status status) {
        return new Result(status);
    }

    private String hexBuf(byte[] data) {
        // Writes two lowercase hex digits per byte, so 00 A4 becomes "00a4". Masking with 0xff
        // passes the unsigned value 0 to 255.
        StringBuilder sb = new StringBuilder(2*data.length);

        for(byte v : data){
            sb.append(String.format("%02x", v&0xff));
        }

        return sb.toString();
    }

    /**
     * convert hex string to byte array
     * @param s hex string
     * @return result bytes array
     */
    private static byte[] hexStringToByteArray(String s) {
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
     * @return encoded packet bytes, or null on failure
     */
    private byte[] encodeAuthPacket(byte[] data) {
        byte[] encodedData = null;
        byte[] key = keyBytes;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher;

        try {
            cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            // ivEncBytes is null until a challenge is written, and the IV constructor then throws.
            // That and any cipher error are caught, so the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivEncBytes));

            encodedData = cipher.doFinal(data);
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return encodedData;
    }

    /**
     * prepare auth packet
     * @return packet bytes
     */
    private byte[] prepareAuthPacket() {
        // Byte 0 is 0x40 with the value digit count in its low bits, bytes 1-2 hold the type,
        // bytes 3-4 the class, then up to eight value bytes. Byte 15 is the low eight bits of the
        // sum of bytes 0 to 14.
        byte[] authPacket = new byte[PACKET_LENGTH];
        System.arraycopy(identifierTypeBytes, 0, authPacket, 1, identifierTypeBytes.length);
        System.arraycopy(identifierClassBytes, 0, authPacket, 1 + identifierTypeBytes.length, identifierTypeBytes.length);
        System.arraycopy(identifierValueBytes, 0, authPacket, 1 + identifierTypeBytes.length + identifierClassBytes.length, identifierValueBytes.length);

        authPacket[0] = (byte)(0x40 | identifierValueLength);

        // Example with empty identifier arrays: bytes 0 to 14 sum to 0x40, so byte 15 is also
        // 0x40.
        int packetChecksum = 0;
        for (int i = 0; i < PACKET_LENGTH - 1; i++) {
            packetChecksum += authPacket[i];
        }
        authPacket[PACKET_LENGTH - 1] = (byte)(packetChecksum % 256);

        return authPacket;
    }

    private boolean GetFileData() {
        // Once any file has been selected, fileData is used as it is, even if a later failed
        // select left it null. Otherwise it looks for a 0x3f00 file, which the constructor never
        // adds, so it returns false.
        if (fileSelected) {
            return true;
        } else {
            boolean existing_file = false;

            for (CardFile curFile : cardFiles) {
                if (curFile.fid == 0x3f00) {
                    fileData = curFile.data;
                    existing_file = true;
                }
            }

            return existing_file;
        }
    }

    /**
     * INS_READ_BINARY
     *
     * @param readOffset offset index
     * @param readLength read length
     * @return apdu response
     */
    private Result readBinary(int readOffset, byte readLength) {
        Result response = new Result();
        // Le is read as unsigned, 0 to 255. Le 0 at a valid offset passes every check and returns
        // just 90 00.
        int le = readLength & 0xff;

        if (!GetFileData()) {
            return getResult(Status.ERR_FILE_NOT_FOUND);
        }

        if (fileData == null) {
            return getResult(Status.ERR_FILE_NOT_FOUND);
        }

        // Offset must be 0 to 15 and offset plus Le at most the file length. For a 16-byte file,
        // offset 4 with Le 8 returns bytes 4 to 11, while offset 10 with Le 8 gives 0x6282.
        if (readOffset < 0 || readOffset >= fileData.length || le > fileData.length) {
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
        }

        if (readOffset + le > fileData.length) {
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
        }

        response.apduBytes = new byte[le + 2];
        System.arraycopy(fileData, readOffset, response.apduBytes, 0, le);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, response.apduBytes, le, 2);

        return response;
    }

    /**
     * INS_READ_BINARY(SFI)
     *
     * @param sfiEf         short file identifier
     * @param sfiReadOffset offset index
     * @param sfiReadLength read length
     * @return apdu response
     */
    private Result readBinary(byte sfiEf, byte sfiReadOffset, byte sfiReadLength) {
        // selectFile replaces fileData and sets fileSelected, so the offset form below reads from
        // the file named by the SFI.
        Result selectFileResponse = selectFile(sfiEf);
        if (selectFileResponse.status != Status.ERR_COMMAND_OK) {
            return selectFileResponse;
        }

        // The packet is rebuilt and encrypted with the current IV on every SFI read of file 0x02,
        // replacing fileData. A null result then answers 0x6A82.
        if (sfiEf == AUTHENTICATION_PACKET_FID) {
            fileData = encodeAuthPacket(prepareAuthPacket());
        }

        // The offset arrives as a signed byte, so P2 above 0x7F turns negative here and is
        // rejected as 0x6282.
        return readBinary(sfiReadOffset, sfiReadLength);
    }

    /**
     * INS_UPDATE_BINARY
     *
     * @param updateOffset offset index
     * @param updateData   update data
     * @return apdu response
     */
    private Result updateBinary(int updateOffset, byte[] updateData) {
        if (!GetFileData()) {
            return getResult(Status.ERR_FILE_NOT_FOUND);
        }

        if (fileData == null) {
            return getResult(Status.ERR_FILE_NOT_FOUND);
        }

        // The write must fit inside the file: for a 16-byte file, an 8-byte write is allowed at
        // offsets 0 to 8.
        if (updateOffset < 0 || updateOffset > fileData.length - updateData.length) {
            return getResult(Status.ERR_WRONG_LENGTH);
        }

        System.arraycopy(updateData, 0, fileData, updateOffset, updateData.length);

        return new Result();
    }

    /**
     * INS_UPDATE_BINARY(SFI)
     *
     * @param sfiEf          short file identifier
     * @param sfiUpdateOffset update offset index
     * @param sfiUpdateData   update data
     * @return apdu response
     */

    private Result updateBinary(byte sfiEf, byte sfiUpdateOffset, byte[] sfiUpdateData) {
        Result selectFileResponse = selectFile(sfiEf);
        if (selectFileResponse.status != Status.ERR_COMMAND_OK) {
            return selectFileResponse;
        }

        // sfiUpdateOffset is a signed byte, so P2 above 0x7F is negative and answers 0x6700.
        if (sfiUpdateOffset < 0 || sfiUpdateOffset > fileData.length - sfiUpdateData.length) {
            return getResult(Status.ERR_WRONG_LENGTH);
        }

        if (sfiEf == CHALLENGE_VALUE_FID) {
            // The challenge must be exactly 8 bytes, because the 16-byte AES IV is built from it.
            // Any other length leaves ivEncBytes unchanged.
            if (sfiUpdateData.length != CHALLENGE_PASS_LENGTH) {
                return getResult(Status.ERR_WRONG_LENGTH);
            }
            // the challenge value is repeated twice to form the IV
            ivEncBytes = new byte[2 * sfiUpdateData.length];
            System.arraycopy(sfiUpdateData, 0, ivEncBytes, 0, sfiUpdateData.length);
            System.arraycopy(sfiUpdateData, 0, ivEncBytes, CHALLENGE_PASS_LENGTH, sfiUpdateData.length);
        }

        // The challenge is also written into file 0x01's own array, so a later read of that file
        // returns it.
        System.arraycopy(sfiUpdateData, 0, fileData, sfiUpdateOffset, sfiUpdateData.length);

        return selectFileResponse;
    }

    private Result selectFile(int fid) {
        // Clearing first means an unknown FID leaves nothing selected. fileSelected keeps its
        // earlier value, so later offset reads see a null fileData and answer 0x6A82.
        fileData = null;
        for (CardFile curFile : cardFiles) {
            if (curFile.fid == fid) {
                fileData = curFile.data;
            }
        }

        if (fileData == null) {
            return getResult(Status.ERR_FILE_NOT_FOUND);
        }

        fileSelected = true;

        return getResult(Status.ERR_COMMAND_OK);
    }

    /**
     * parse data received from remote device
     * @param data received bytes
     */
    public RogerStandardAuthNFC.Result processData(byte[] data) {
        String received = new String(data);
        // Every incoming buffer is logged in hex under the tag "RSA" before it is parsed.
        Log.i("RSA", hexBuf(data));

        // A valid APDU starts with CLA 0x00, so its decoded string can never begin with DONE or
        // ERROR.
        if (received.startsWith("DONE")) {
            return new RogerStandardAuthNFC.Result(Status.ERR_DONE_MESSAGE_RECEIVED);
        }

        if (received.startsWith("ERROR")) {
            final String REGEX = "^ERROR ([0-9A-Fa-f]+)$";
            final Pattern PATTERN = Pattern.compile(REGEX);
            Matcher matcher = PATTERN.matcher(received);
            if (!matcher.find()) {
                return new RogerStandardAuthNFC.Result(Status.ERR_UNKNOWN_ERROR_FORMAT);
            }

            int receivedErrCode = Integer.parseInt(matcher.group(1), 16);

            // Status words are searched too, so "ERROR 6A82" returns ERR_FILE_NOT_FOUND and "ERROR
            // 5" returns ERR_DONE_MESSAGE_RECEIVED.
            for (Status status : Status.values()) {
                if (status.code == receivedErrCode) {
                    return new RogerStandardAuthNFC.Result(status);
                }
            }

            return new RogerStandardAuthNFC.Result(Status.ERR_UNKNOWN_ERROR_CODE);
        }

        return processApdu(data);
    }

    /**
     * Process APDU command
     *
     * @param apdu command bytes
     * @return response apdu
     */
    public Result processApdu(byte[] apdu) {
        // At least CLA, INS, P1 and P2 are needed before any field is read.
        if (apdu.length <= OFFSET_P2) {
            return getResult(Status.ERR_WRONG_LENGTH);
        }

        /** cla must be 0! */
        if (apdu[OFFSET_CLA] != 0) {
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }

        switch (apdu[OFFSET_INS]) {
            case INS_GET_CHALLENGE:
            case INS_INTERNAL_AUTHENTICATE:
            case INS_READ_RECORDS:
                return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);

            /**
             * SELECT FILE command
             */
            case INS_SELECT_FILE: {

                // Example: 00 A4 00 00 02 01 00 selects the challenge file, since the FID is read
                // low byte first. 00 A4 00 00 00 asks for 0x3f00, which does not exist, and gives
                // 0x6A82.
                if (apdu[OFFSET_P2] != 0) {
                    /** P2 must be 0 */
                    return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                }

                switch (apdu[OFFSET_P1]) {
                    /** P1 == 0 */
                    case 0x00:
                        if (apdu.length <= OFFSET_LC) {
                            return getResult(Status.ERR_WRONG_LENGTH);
                        }
                        if (apdu[OFFSET_LC] == 2) {
                            if (apdu.length < OFFSET_CDATA + 2) {
                                return getResult(Status.ERR_WRONG_LENGTH);
                            }
                            final int fid = (apdu[OFFSET_CDATA + 1] & 0xff) << 8 | apdu[OFFSET_CDATA] & 0xff;
                            return selectFile(fid);
                        } else if (apdu[OFFSET_LC] == 0) {
                            final int fid = 0x3f00;
                            return selectFile(fid);
                        } else {
                            return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                        }


                       /** P1 = 4 */
                    case 0x04:
                        // P1 4 is accepted with 90 00 without reading any data or changing the
                        // selection.
                        return getResult(Status.ERR_COMMAND_OK);
                    /** P1 = 3 */
                    case 0x03:
                        return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);

                    /** P1 = 2 */
                    case 0x02:
                        if (apdu.length <= OFFSET_LC) {
                            // P1 2 requires Lc 2 and reads the FID the same way as P1 0.
                            return getResult(Status.ERR_WRONG_LENGTH);
                        }
                        if (apdu[OFFSET_LC] != 2) {
                            return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                        } else if (apdu.length < OFFSET_CDATA + 2) {
                            return getResult(Status.ERR_WRONG_LENGTH);
                        } else {
                            final int fid = (apdu[OFFSET_CDATA + 1] & 0xff) << 8 | apdu[OFFSET_CDATA] & 0xff;
                            return selectFile(fid);

                        }
                    /** P1 = 1 */
                    case 0x01:
                        return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                }

                // Any other P1 value also answers 0x6A81.
                return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                 }

            /**
             * READ BINARY command
             * if the MSB of P1 is 0, P1 and P2 give the offset, otherwise the lower 5 bits of P1 give the SFI
             */
            case INS_READ_BINARY:
                // Exactly five bytes are expected: CLA, INS, P1, P2 and Le, with Le in the
                // position named OFFSET_LC. Example: 00 B0 82 00 10 reads all 16 bytes of the
                // encrypted packet from SFI 2.
                if (apdu.length != 5) {
                    return getResult(Status.ERR_WRONG_LENGTH);
                }
                if ((apdu[OFFSET_P1] & 0x80) == 0x00) {
                    // P1 and P2 indicate the offset
                    final int readOffset = (
                            (apdu[OFFSET_P1] & 0x7f) << 8 |
                            apdu[OFFSET_P2] & 0xff
                    );
                    final byte le = (byte) (apdu[OFFSET_LC] & 0xff);
                    return readBinary(readOffset, le);
                } else {
                    // the lower 5 bits of P1 indicate the SFI
                    return readBinary((byte) (apdu[OFFSET_P1] & 0x1f), apdu[OFFSET_P2], apdu[OFFSET_LC]);
                }

            /**
             * update binary command
             * Lc=<number of bytes to write> <data to write>
             * if the MSB bit of P1 is equal to 0, then the specified offset doesn't refer to any specific SFI
             */
            case INS_UPDATE_BINARY:
                // Lc bytes of data must follow the five-byte header. Any bytes after them are
                // ignored.
                if (apdu.length <= OFFSET_LC || apdu.length < OFFSET_CDATA + (apdu[OFFSET_LC] & 0xff)) {
                    return getResult(Status.ERR_WRONG_LENGTH);
                }
                final byte[] data = new byte[apdu[OFFSET_LC] & 0xff];
                System.arraycopy(apdu, OFFSET_CDATA, data, 0, data.length);

                // Example: 00 D6 81 00 08 followed by eight challenge bytes writes SFI 1 at offset
                // 0 and builds the IV.
                if ((apdu[OFFSET_P1] & 0x80) == 0x80) {
                    /** the lower 5 bits of P1 indicate the SFI */
                    return updateBinary((byte) (apdu[OFFSET_P1] & (byte) 0x1f), apdu[OFFSET_P2], data);
                } else {
                    /** P1 indicates the offset */
                    final int offset = (apdu[OFFSET_P1] & 0x7f) << 8 | apdu[OFFSET_P2] & 0xff;
                    return updateBinary(offset, data);
                }

            case INS_WRITE_BINARY:
            case INS_APPEND_RECORD:
                return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);

            case INS_EXTERNAL_AUTHENTICATE: {
                return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);
            }
        }

        // An instruction byte not listed in the switch answers 0x6D00.
        return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);
    }
}
