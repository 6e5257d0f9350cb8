package pl.renrevan.rogermobilekey2;

import android.util.Base64;
import android.util.Log;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * Emulates a card that authenticates with a reader and then serves MAC-protected file reads. A
 * session runs GET CHALLENGE, then EXTERNAL AUTHENTICATE, then INTERNAL AUTHENTICATE, and then
 * READ BINARY. Each step relies on state left by the one before.
 */
public class SimpleSmartCardEmulatorNFC {

    public List<CardFile> cardFiles;

    public static class CardFile {
        public int fid;
        public String data;

        /**
         * A "\0" is appended to the data, so the stored length is one more than the payload.
         * readBinary treats that last character as a terminator and never returns it.
         */
        public CardFile(int fid, String data) {
            this.fid = fid;
            this.data = data + "\0";
        }
    }

    public enum Status {
        ERR_COMMAND_OK("Command OK", 0x9000),
        ERR_INSTRUCTION_NOT_SUPPORTED("Instruction not supported", 0x6D00),
        ERR_WRONG_LE_FIELD("Wrong Le field", 0x6C00),
        ERR_WRONG_LENGTH("Wrong length", 0x6700),
        ERR_FUNCTION_NOT_SUPPORTED("Function not supported", 0x6A81),
        ERR_FILE_NOT_FOUND("File not found", 0x6A82),
        ERR_WRONG_PARAMETER_P1_ANDOR_P2("Wrong parameter P1 and/or P2", 0x6A86),
        ERR_LC_INCONSISTENT_WITH_P1P2("Lc inconsistent with P1 and P2", 0x6A87),
        ERR_NO_PRECISE_DIAGNOSTICS("No precise diagnostics", 0x6F00),
        ERR_EOF_REACHED_BEFORE_LE("EOF reached before Le", 0x6282);

        private final String value;
        private final int code;

        public String value() {
            return value;
        }

        public int code() {
            return code;
        }

        /**
         * Status word as two bytes, high byte first; for example 0x6A82 gives {0x6A, 0x82}.
         */
        public byte[] getBytes() {
            return new byte[] {(byte)((code >> 8) & 0xFF), (byte)(code & 0xFF)};
        }

        Status(String value, int code) {
            this.value = value;
            this.code = code;
        }
    }

    public static class Result {

        public Status status;
        private byte[] apduBytes;

        /**
         * With no payload set, the response is just the two-byte status word.
         */
        public byte[] getApduBytes() {
            return apduBytes != null?apduBytes:status.getBytes();
        }

        /**
         * The wire form is the text "APDU=" followed by the Base64 of the response bytes.
         */
        public byte[] getEncapsulatedApduBytes() {
            byte[] encodedApduBytes;
            if (apduBytes != null) {
                encodedApduBytes = Base64.encode(apduBytes, 0);
            } else {
                encodedApduBytes = Base64.encode(status.getBytes(), 0);
            }
            String encapsulatedApduString = "APDU=" + new String(encodedApduBytes);
            return encapsulatedApduString.getBytes();
        }

        public Result() {
            this.status = Status.ERR_COMMAND_OK;
        }

        public Result(Status s) {
            this.status = s;
            Log.i("SSCE", String.format("Status: %s\n", s.value));
        }
    }

    private byte[] keyBytes = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private byte[] ivEncBytes = new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    private byte[] sessionKey = new byte[16];
    private byte[] rPicc1 = new byte[16];
    private byte[] rPicc2 = new byte[16];
    private byte[] rPcd1 = new byte[16];
    private byte[] rPcd2 = new byte[16];
    private String fileData = "";
    private boolean fileSelected = false;
    private CMac cmac = new CMac(new AESEngine(),128);

    private static final byte OFFSET_CLA = 0x00;
    private static final byte OFFSET_INS = 0x01;
    private static final byte OFFSET_P1 = 0x02;
    private static final byte OFFSET_P2 = 0x03;
    private static final byte OFFSET_LC = 0x04;
    private static final byte OFFSET_CDATA = 0x05;

    private static final byte INS_EXTERNAL_AUTHENTICATE = (byte)0x82;
    private static final byte INS_GET_CHALLENGE = (byte)0x84;
    private static final byte INS_INTERNAL_AUTHENTICATE = (byte)0x88;
    private static final byte INS_SELECT_FILE = (byte)0xA4;
    private static final byte INS_READ_BINARY = (byte)0xB0;
    private static final byte INS_READ_RECORDS = (byte)0xB2;
    private static final byte INS_UPDATE_BINARY = (byte)0xD6;
    private static final byte INS_APPEND_RECORD = (byte)0xE2;


    public SimpleSmartCardEmulatorNFC(List<CardFile> cardFiles, String masterKey) {
        this.cardFiles = cardFiles;

        if (masterKey.length() > 16)
            throw new IllegalArgumentException("Master key cannot exceed 16 chars");

        // A key shorter than 16 characters fills only the leading bytes of keyBytes. The check
        // above counts characters, while the copy uses bytes from the default charset.
        System.arraycopy(masterKey.getBytes(), 0, keyBytes, 0, masterKey.length());

        // If several files have fid 0x3F00, the last one wins.
        for (CardFile cf : cardFiles)
            if ( cf.fid == 0x3F00 ) fileData = cf.data;

        cmac.init(new KeyParameter(sessionKey));
    }

    private Result getResult(Status s) {
        return new Result(s);
    }

    /**
     * Prefixes the value with its length as 8 hex digits; for example "AB" gives "00000002AB".
     */
    public static String addPseudoTlv(String s) {

        return String.format("%08X%s", s.length(), s );
    }

    /**
     * Starts a new session: returns 16 random bytes plus status 9000 (18 bytes in all). It also
     * resets the IV, session key and CMac so nothing carries over from an earlier session.
     */
    private Result getChallenge() {

        Result r = new Result();
        r.apduBytes = new byte[18];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rPicc1);

        System.arraycopy(rPicc1, 0, r.apduBytes, 0, rPicc1.length);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, r.apduBytes, 16, 2);

        //zerowanie poprzednich sesji
        Arrays.fill(ivEncBytes, (byte)0);
        Arrays.fill(sessionKey, (byte)0);
        cmac = new CMac(new AESEngine(),128);
        cmac.init(new KeyParameter(sessionKey));

        return r;
    }

    /**
     * Data is 32 bytes decrypted with AES-CBC under the master key. The second block must equal
     * the challenge rPicc1, and the first block is kept as the reader's random rPcd1.
     */
    private Result externalAuthenticate(byte[] cmdBytes) {

        Result r = new Result();

        byte[] cipherBytes = new byte[32];
        System.arraycopy(cmdBytes, OFFSET_CDATA, cipherBytes, 0, 32);

        byte[] decipheredBytes;

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ivEncBytes));
            decipheredBytes = cipher.doFinal(cipherBytes);
        } catch (Exception e) {
            Log.i("SSCE", e.getMessage());
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }

        // porownaj rPicc1 z drugimi 16B odszyfrowanego bloku 32B
        for (int i = 0; i < 16; i++)
            if ( decipheredBytes[i+16] != rPicc1[i] ) {
                r = getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
                break;
            }

        // r only holds this status if the comparison loop above found a mismatch.
        if (r.status == Status.ERR_NO_PRECISE_DIAGNOSTICS)
            return r;

        System.arraycopy(decipheredBytes, 0, rPcd1, 0, 16);
        // The last ciphertext block becomes the IV for INTERNAL AUTHENTICATE, so the two commands
        // form one CBC chain.
        System.arraycopy(cipherBytes, 16, ivEncBytes, 0, 16);
        r = getResult( Status.ERR_COMMAND_OK );

        return r;
    }

    /**
     * Encrypts the card random rPicc2 followed by the reader random rPcd2, chaining from the IV
     * left by EXTERNAL AUTHENTICATE. It returns 32 bytes plus status 9000 (34 bytes in all).
     */
    private Result internalAuthenticate(byte[] cmdBytes) {

        Result r = new Result();
        byte[] plainBytes = new byte[32]; //pt=r1|r2
        r.apduBytes = new byte[34];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rPicc2);
        System.arraycopy(cmdBytes, OFFSET_CDATA, rPcd2, 0, 16);

        System.arraycopy(rPicc2, 0, plainBytes, 0, 16);
        System.arraycopy(rPcd2, 0, plainBytes, 16, 16);

        SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

        byte[] cipherBytes;

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ivEncBytes));
            cipherBytes = cipher.doFinal(plainBytes);
        } catch (Exception e) {
            Log.i("SSCE", e.getMessage());
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }

        System.arraycopy(cipherBytes, 0, r.apduBytes, 0, 32);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, r.apduBytes, 32, 2);
        // The session key is built from rPcd1[0..3], rPicc2[0..3], rPcd1[12..15] and
        // rPicc2[12..15], in that order.
        System.arraycopy(rPcd1, 0, sessionKey, 0, 4);
        System.arraycopy(rPicc2, 0, sessionKey, 4, 4);
        System.arraycopy(rPcd1, 12, sessionKey, 8, 4);
        System.arraycopy(rPicc2, 12, sessionKey, 12, 4);

        //klucz sesyjny kmac
        cmac.init(new KeyParameter(sessionKey));

        return r;
    }

    private String hexBuf(byte[] buf){
        StringBuilder result = new StringBuilder(2*buf.length);
        for(byte b:buf)
            result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    /**
     * If no file was selected, this falls back to file 0x3F00 and returns false when there is
     * none. fileSelected is never reset to false in this class.
     */
    private boolean GetFileData(){

        boolean result = false;

        if ( fileSelected ) {
            return true;
        } else {
            // default
            for (CardFile cf : cardFiles)
                if ( cf.fid == 0x3F00 ) {
                    fileData = cf.data;
                    result = true;
                }
        }

        return result;
    }

    /**
     * Reads nLength bytes starting at offset and appends the first 8 bytes of an AES-CMAC under
     * the session key.
     */
    private Result readBinary(int offset, byte length) {

        Result r = new Result();

        int nLength = ( length & 0xFF );

        // Le counts the 8 MAC bytes. For example, Le 0x28 (40) returns 32 data bytes, 8 MAC bytes
        // and 2 status bytes, 42 in all. An Le below 8 is used as it is.
        if (nLength >= 8) // zdejmij MAC z dlugosci
            nLength -= 8;

        if ( ! GetFileData() ) {
            r = getResult(Status.ERR_FILE_NOT_FOUND);
        } else if ( fileData == null ) {
            r = getResult(Status.ERR_FILE_NOT_FOUND);
        } else if ( ( offset < ( fileData.length() - 1) ) &&
                ( nLength <= (fileData.length() - 1)) ) {

            // The limit is length-1 so the appended "\0" is never part of the data. For example,
            // "ABCD" is stored as length 5, so offset 0 with length 4 fits exactly.
            if ((offset + nLength) > (fileData.length() - 1)) {
                r = getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
            } else {

                // The byte just past the range is set to 0 in this copy only. It takes part in the
                // MAC but is not sent.
                byte[] fileBytes = fileData.getBytes();
                Log.i("SSCE", String.format("Offset: %d\nLength: %d", offset, nLength));
                // stopper
                fileBytes[offset+nLength]=0;

                r.apduBytes = new byte[nLength + 8 + 2];

                byte[] res = new byte[16];
                // The MAC covers nLength+1 bytes, which includes the stopper byte.
                cmac.update(fileBytes, offset, nLength+1);
                cmac.doFinal(res, 0);

                // IV wewnetrznego CBC w CMac ustawiony na ostatni MAC (lancuch MAC-ow)
                try {
                    // After doFinal, the CBC inside CMac is re-keyed with the last MAC as its IV.
                    // Each MAC therefore chains from the previous one. If reflection fails, the
                    // exception is printed and the read still succeeds without chaining.
                    Field cipherfield = CMac.class.getDeclaredField("cipher");
                    cipherfield.setAccessible(true);
                    CBCBlockCipher bc;
                    try {
                        bc = (CBCBlockCipher) cipherfield.get(cmac);
                        ParametersWithIV piv = new ParametersWithIV(new KeyParameter(sessionKey), res);
                        bc.init(true, piv);

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }

                System.arraycopy(fileBytes, offset, r.apduBytes, 0, nLength);
                System.arraycopy(res, 0, r.apduBytes, nLength, 8); // pierwsze 8B z 16B
                System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, r.apduBytes, nLength + 8, 2);

                Log.i("SSCE", hexBuf(res));
                Log.i("SSCE", hexBuf(r.apduBytes));

            }

        } else {
            r = getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
        }

        return r;
    }

    /**
     * Selects the file given as sfi and, only if that succeeds, reads from offset 0.
     */
    private Result readBinary(byte sfi, byte length) {

        Result r = selectFile( sfi );
        if ( r.status == Status.ERR_COMMAND_OK ) {
            r = readBinary(0, length);
        }
        return r;
    }

    /**
     * fileData is cleared first, so a missing fid leaves it empty and reports not found. When
     * several files match, the last one wins.
     */
    private Result selectFile(int fid) {
        fileData="";

        for (CardFile cf : cardFiles)
            if ( cf.fid == fid )
                fileData = cf.data;

        Result r;

        if ( fileData.length() == 0 ) {
            r = getResult(Status.ERR_FILE_NOT_FOUND);
        } else {
            fileSelected = true;
            r = getResult(Status.ERR_COMMAND_OK);
        }
        return r;
    }

    /**
     * Throws IllegalArgumentException unless the text starts with "APDU=".
     */
    public Result processEncapsulatedApdu(byte [] apdu) {

        byte[] decodedBytes;
        String encapsulatedApduString = new String(apdu);
        if (!encapsulatedApduString.startsWith("APDU=")) {
            throw new IllegalArgumentException("Wrong encapsulation");
        }
        decodedBytes = Base64.decode(encapsulatedApduString.substring(5), 0);
        return processApdu(decodedBytes);
    }

    public Result processApdu(byte [] cmdBytes) {

        Result r;

        // An empty array throws ArrayIndexOutOfBoundsException here.
        if ( cmdBytes[OFFSET_CLA] != 0 )
            // CLA unsupported
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);

        byte ins = cmdBytes[OFFSET_INS];

        switch (ins) {

            case INS_EXTERNAL_AUTHENTICATE:
                Log.i("SSCE", "INS_EXTERNAL_AUTHENTICATE");

                // 37 = 5 header bytes + 32 data bytes, with no Le byte.
                if ( cmdBytes.length != 37 )
                    r = getResult(Status.ERR_WRONG_LENGTH);
                else if ( cmdBytes[OFFSET_P1] != 0x09 )
                    r = getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                else if ( ( cmdBytes[OFFSET_P2] & 0xFF ) != 0x80 )
                    r = getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                else if ( cmdBytes[OFFSET_LC] != 0x20 )
                    r = getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                else r = externalAuthenticate(cmdBytes);

                break;

            case INS_GET_CHALLENGE:
                Log.i("SSCE", "INS_GET_CHALLENGE");

                // The byte at OFFSET_LC acts as Le here and must ask for 16 bytes.
                if ( cmdBytes.length != 5 )
                    r = getResult(Status.ERR_WRONG_LENGTH);
                else if ( cmdBytes[OFFSET_LC] != 0x10 )
                    r = getResult(Status.ERR_WRONG_LE_FIELD);
                else r = getChallenge();
                break;

            case INS_INTERNAL_AUTHENTICATE:
                Log.i("SSCE", "INS_INTERNAL_AUTHENTICATE");

                // 22 = 5 header bytes + 16 data bytes + 1 Le byte. The Le byte at index 21 must
                // ask for 32 bytes.
                if ( cmdBytes.length != 5 + 0x10 + 1 )
                    r = getResult(Status.ERR_WRONG_LENGTH);
                else if ( cmdBytes[OFFSET_P1] != 0x09 )
                    r = getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                else if ( ( cmdBytes[OFFSET_P2] & 0xFF ) != 0x80 )
                    r = getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                else if ( cmdBytes[OFFSET_LC] != 0x10 )
                    r = getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                else if ( cmdBytes[ cmdBytes[OFFSET_LC] + OFFSET_CDATA ] != 0x20 )
                    r = getResult(Status.ERR_WRONG_LE_FIELD);
                else r = internalAuthenticate(cmdBytes);

                break;


            case INS_SELECT_FILE:
                Log.i("SSCE", "INS_SELECT_FILE");

                if ( cmdBytes[OFFSET_P2] != 0 ) {
                    r = getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                } else if ( cmdBytes.length <= OFFSET_LC || ( cmdBytes[OFFSET_LC] == 2 && cmdBytes.length < OFFSET_CDATA + 2 ) ) {
                    // With Lc 2, the two identifier bytes must be present, which means at least 7
                    // bytes in all.
                    r = getResult(Status.ERR_WRONG_LENGTH);
                } else {

                    switch ( cmdBytes[OFFSET_P1] ) {
                        case 0x00 : //Select within the MF by ID: data = 2B hex.
                            // The first data byte is the low byte of the identifier; for example,
                            // data 00 3F selects 0x3F00.
                            if ( cmdBytes[ OFFSET_LC ] == 2 )
                                r = selectFile((((cmdBytes[ OFFSET_CDATA + 1] & 0xFF) << 8) | (cmdBytes[ OFFSET_CDATA ] & 0xFF)));
                            else if ( cmdBytes[ OFFSET_LC ] == 0 ) // zero bytes of data
                                r = selectFile(0x3F00); //MF
                            else
                                r = getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                            break;
                        case 0x01 : //Select child DF
                            r = getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                            break;
                        case 0x02 : //Select EF under the current DF by ID: data = 2B hex.
                            if ( cmdBytes[ OFFSET_LC ] == 2 ) {
                                r = selectFile((((cmdBytes[OFFSET_CDATA + 1] & 0xFF) << 8) | (cmdBytes[OFFSET_CDATA] & 0xFF)));
                            } else
                                r = getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                            break;
                        case 0x03 : //Select parent DF of the current DF: No data field.
                            r = getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                            break;
                        // Accepted without changing the current selection.
                        case 0x04 : //Select by DF name
                            r = getResult(Status.ERR_COMMAND_OK);
                            break;
                        default:
                            r = getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                    }
                }
                break;

            case INS_READ_BINARY:
                Log.i("SSCE", "INS_READ_BINARY");

                if ( cmdBytes.length != 5 )
                    r = getResult(Status.ERR_WRONG_LENGTH);
                else
                    if ( ( cmdBytes[ OFFSET_P1 ] & 0x80 ) == 0 ) {
                        /*
                        The b8 of P1 must be set to 0 and the offset is expressed in 15 bits. The rules for MLE and
                        MCL must be taken into consideration for the 3 byte read binary command (INS XY and an
                        offset of 2 bytes)
                        * */
                        r = readBinary( (( ( cmdBytes[ OFFSET_P1] & 0xFF ) << 8 ) | ( cmdBytes[ OFFSET_P2] & 0xFF ) ), (byte)( cmdBytes[ OFFSET_LC ] & 0xFF) );
                    } else {
                        // P2 is passed as a signed byte, so values of 0x80 and above become
                        // negative identifiers.
                        r = readBinary( cmdBytes[ OFFSET_P2 ], cmdBytes[ OFFSET_LC ] ); //bit8 of P1 set: select file given in P2, then read from offset 0
                    }
                break;

            default:
                r = getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);
        }

        return r;

    }

}
