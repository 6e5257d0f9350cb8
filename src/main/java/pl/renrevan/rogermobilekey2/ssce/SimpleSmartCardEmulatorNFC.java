/*
 * Emulates a smart card that answers ISO 7816-style APDU commands. processApdu checks the class
 * byte and dispatches on the instruction byte to handlers for challenge, mutual authentication,
 * file selection and binary reads; processEncapsulatedApdu first unwraps a Base64 "APDU=" text
 * frame. The handlers share mutable state: the master key, a running CBC IV, the random
 * challenges, a session key with its AES-CMAC, the authenticated flag and the selected file's
 * data. The expected order is GET CHALLENGE, EXTERNAL AUTHENTICATE, INTERNAL AUTHENTICATE, then
 * SELECT FILE and READ BINARY. A read returns the data, an 8-byte CMAC and the status word.
 */
package pl.renrevan.rogermobilekey2.ssce;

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
 * <h1>SimpleSmartCardEmulatorNFC</h1>
 * Emulates functionality of the smart card by parsing APDU commands.
 */

public class SimpleSmartCardEmulatorNFC {

    /** Class containing addressed file ID and contents */
    public static class CardFile {
        public int  fid;
        public String data;
        /**
         * The appended NUL makes data.length() one more than the content, so readBinary bounds
         * reads by length()-1 and treats the last char as a terminator.
         */
        public CardFile(int F, String D) { fid = F; data = D + '\0'; }
    }

    /* offsets of the fields in the APDU command */
    private static final byte OFFSET_CLA = 0;
    private static final byte OFFSET_INS = 1;
    private static final byte OFFSET_P1 = 2;
    private static final byte OFFSET_P2 = 3;
    private static final byte OFFSET_LC = 4;
    private static final byte OFFSET_CDATA = 5;

    /* APDU commands to parse */
    private static final byte INS_INTERNAL_AUTHENTICATE = (byte)0x88;
    private static final byte INS_EXTERNAL_AUTHENTICATE = (byte)0x82;
    private static final byte INS_GET_CHALLENGE = (byte) 0x84;
    private static final byte INS_READ_RECORDS = (byte)0xB2;
    private static final byte INS_APPEND_RECORD = (byte)0xE2;
    private static final byte INS_READ_BINARY = (byte)0xB0;
    private static final byte INS_UPDATE_BINARY = (byte)0xD6;
    private static final byte INS_SELECT_FILE = (byte)0xA4;

    /**
     * The constructor copies the key string's bytes over the start of this array; any bytes past
     * the string's length keep their initial values.
     */
    private byte[] keyBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; //  16-byte master key
    /**
     * CBC IV used by both authenticate steps. getChallenge zeroes it, and externalAuthenticate
     * replaces it with the second 16-byte block of the reader's cryptogram.
     */
    private byte[] ivEncBytes = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; //  16-byte initialization vector
    /**
     * Built in internalAuthenticate from 4-byte slices of rPcd1 and rPicc2; it keys the CMAC used
     * by readBinary.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Challenge sent by getChallenge; externalAuthenticate requires the reader to return it
     * encrypted.
     */
    private byte[] rPicc1 = new byte[16];
    private byte[] rPicc2 = new byte[16];
    private byte[] rPcd1 = new byte[16];
    private byte[] rPcd2 = new byte[16];
    /**
     * Set only by a successful externalAuthenticate and cleared by getChallenge; readBinary
     * refuses to run while it is false.
     */
    private boolean authenticated = false;

    private String fileData = ""; //data of currently selected file
    /**
     * Set by selectFile. Once true, GetFileData stops falling back to file 0x3F00.
     */
    private boolean fileSelected = false;
    /**
     * AES-CMAC with a 128-bit tag. readBinary re-seeds its inner CBC cipher, so consecutive MACs
     * chain.
     */
    private CMac cmac = new CMac( new org.spongycastle.crypto.engines.AESEngine(), 128);;

    /** List containing files that will be accessible during reading/writing */
    public List<CardFile> cardFiles;

    /** Status codes that can be returned back by emulator */
    public enum Status {
        ERR_COMMAND_OK("Command OK", 0x9000),
        ERR_INSTRUCTION_NOT_SUPPORTED("Instruction not supported", 0x6d00),
        ERR_WRONG_LE_FIELD("Wrong Le field", 0x6c00),
        ERR_WRONG_LENGTH("Wrong length", 0x6700),
        ERR_FUNCTION_NOT_SUPPORTED("Function not supported",0x6a81),
        ERR_FILE_NOT_FOUND("File not found",0x6a82),
        ERR_WRONG_PARAMETER_P1_ANDOR_P2("Wrong parameter P1 and/or P2",0x6a86),
        ERR_LC_INCONSISTENT_WITH_P1P2("Lc inconsistent with P1 and P2",0x6a87),
        ERR_NO_PRECISE_DIAGNOSTICS("No precise diagnostics",0x6f00),
        ERR_EOF_REACHED_BEFORE_LE("EOF reached before Le",0x6282);

        private final String value;
        private final int code;
        public String value() { return value;}
        public int code() { return code;}
        /**
         * Splits the code big-endian into the two status bytes, e.g. 0x6a82 gives {0x6A, 0x82}.
         */
        public byte[] getBytes() { return new byte[]{ (byte)(code >> 8 & 0xFF), (byte)(code & 0xFF)} ; }
        Status(String value, int code) {
            this.value = value;
            this.code = code;
        }
    }

    /**
     * When apduBytes is null, the response is just the two status bytes; otherwise apduBytes
     * already ends with its own status word.
     */
    public static class Result {
        public Result() { status = Status.ERR_COMMAND_OK; }
        public Result(Status s) { status = s; }

        public byte[] getApduBytes() {
            if(apduBytes != null)
            return apduBytes; else return status.getBytes();
        }

        /**
         * Inverse of processEncapsulatedApdu: the response bytes are Base64-encoded with Android's
         * DEFAULT flags, which add line breaks and a trailing newline, and then prefixed with
         * "APDU=".
         */
        public byte[] getEncapsulatedApduBytes() {
            byte[] apduBytes_;
            if(apduBytes != null)
                apduBytes_    = android.util.Base64.encode(apduBytes,android.util.Base64.DEFAULT);
            else
                apduBytes_   = android.util.Base64.encode(status.getBytes(),android.util.Base64.DEFAULT);

            String s = "APDU="+(new String(apduBytes_));
            return s.getBytes();
        }

        public Status status;
        private byte[] apduBytes;
    }

    /*
    * Constructor.
    *
    * @param F - List of addressed files.
    * @param masterKey - Master Key string, whose length is at most 16.
    */
    public SimpleSmartCardEmulatorNFC(List<CardFile> F,String masterKey) {
        cardFiles = F;

        // The limit is checked on characters, and then that many bytes of the string's
        // default-charset encoding are copied to the front of keyBytes.
        if(masterKey.length() > 16) throw new IllegalArgumentException("Master key cannot exceed 16 chars");

        System.arraycopy(masterKey.getBytes(),0,keyBytes,0,masterKey.length());

        // Preloads the root file 0x3F00 as the default data; with duplicate ids the last one in
        // the list wins.
        for(CardFile f : cardFiles) if(f.fid == 0x3F00) fileData = f.data;

        // Keys the CMAC with the current session key so the object is initialised before any
        // authentication.
        cmac.init(new KeyParameter(sessionKey));
    }

    private Result getResult(Status status){
        return new Result(status);
    }

    /*
    * Prepends a pseudo TLV length header to a string.
    *
    * @param data - input string
    * @return - string with tlv added at the beginning
    */
    public static String addPseudoTlv(String data) {
        // Prefixes the character count as eight uppercase hex digits, e.g. "AB" becomes
        // "00000002AB".
        return  String.format("%08X%s",data.length(),data);
    }

    /*
     * Implements a GET CHALLENGE INS.
     *
     * @return RICC1
     */
    private Result getChallenge() {
        // The response is 18 bytes: 16 random bytes followed by 9000.
        byte[] RndBytes = new byte[16]; //  random challenge 16 bytes
        Result result = new Result();
        result.apduBytes = new byte[18];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(RndBytes);
        System.arraycopy(RndBytes,0,rPicc1,0,rPicc1.length);
        System.arraycopy(RndBytes,0,result.apduBytes,0,RndBytes.length);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(),0,result.apduBytes,16,2);
        //erase iv array
        Arrays.fill(ivEncBytes, (byte)0);

        // Starting a new challenge discards the previous session: IV, session key, CMAC chaining
        // and the authenticated flag are all reset.
        Arrays.fill(sessionKey, (byte)0);
        // A fresh CMac instance ensures no chained state from earlier reads carries into the next
        // session.
        cmac = new CMac( new org.spongycastle.crypto.engines.AESEngine(), 128);
        cmac.init(new KeyParameter(sessionKey));
        authenticated = false;

        return result;
    }

    /*
     * Implements a EXTERNAL AUTHENTICATE.
     *
     * @return code
     */
    private Result externalAuthenticate(byte[] encResponse) {
//decrypt encResponse
        byte[] decResponse = new byte[32];
        // The 32 command-data bytes start after the 5-byte header. Once decrypted, bytes 0-15 hold
        // the reader's random rPcd1 and bytes 16-31 must equal rPicc1.
        System.arraycopy(encResponse,OFFSET_CDATA,decResponse,0,32);

        // Uses AES-CBC without padding under the master key and the IV that getChallenge reset; 32
        // bytes are exactly two blocks.
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            IvParameterSpec iv = new IvParameterSpec(ivEncBytes);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            decResponse = cipher.doFinal(decResponse);
        }catch(Exception e){
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }
//compare if rPicc1 is same as one from response
        for(int i=0;i<16;i++)
            if(decResponse[16+i] != rPicc1[i]) {
                return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
            }
//save rPCD1
        System.arraycopy(decResponse,0,rPcd1,0,16);
//save IV
        System.arraycopy(encResponse,16+OFFSET_CDATA,ivEncBytes,0,16);
        authenticated = true;

        return getResult(Status.ERR_COMMAND_OK);
    }

    /*
     * Implements an INTERNAL AUTHENTICATE.
     *
     * @return code
     */
    private Result internalAuthenticate(byte[] apdu) {

        // The response is 34 bytes: the 32-byte encryption of rPicc2 || rPcd2 under the master key
        // and chained IV, then 9000. ivEncBytes is not advanced here.
        Result result = new Result();
        result.apduBytes = new byte[34];
        byte[] decResponse = new byte[32];

        SecureRandom rand = new SecureRandom();
        rand.nextBytes(rPicc2);

        // rPcd2 is the 16-byte command data, whose length processApdu has already checked.
        System.arraycopy(apdu,OFFSET_CDATA,rPcd2,0,16);

        System.arraycopy(rPicc2,0,decResponse,0,16);
        System.arraycopy(rPcd2,0,decResponse,16,16);

        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/NOPADDING");
            IvParameterSpec iv = new IvParameterSpec(ivEncBytes);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            decResponse = cipher.doFinal(decResponse);
        }catch(Exception e){
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }

        System.arraycopy(decResponse,0,result.apduBytes,0,32);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(),0,result.apduBytes,32,2);

//Calculate and Save Session Key

        System.arraycopy(rPcd1,0,sessionKey,0,4);
        // The session key is rPcd1[0..3] || rPicc2[0..3] || rPcd1[12..15] || rPicc2[12..15], so it
        // depends on both sides' randoms from the two authentication steps.
        System.arraycopy(rPicc2,0,sessionKey,4,4);
        System.arraycopy(rPcd1,12,sessionKey,8,4);
        System.arraycopy(rPicc2,12,sessionKey,12,4);

        // Re-keys the CMAC so later READ BINARY MACs use the new session key.
        cmac.init(new KeyParameter(sessionKey));

        return result;
    }

    /*
    * Converts byte array to hex-encoded string.
     */
    private String hexBuf(byte[] buf) {
        // Writes each byte as two lowercase hex digits, e.g. {0x0A, 0xFF} gives "0aff".
        StringBuilder result = new StringBuilder(buf.length * 2);
        for (byte b : buf) {
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    /*
    * Loads data of file 0x3F00 unless a file was already selected.
    *
    * @return true if file was seen.
    */
    private boolean GetFileData(){

        // Keeps the selected file's data. Otherwise it reloads 0x3F00 and returns false when no
        // such file exists.
        if(fileSelected) return true;

        boolean found = false;
        for(CardFile f : cardFiles)
            if(f.fid == 0x3F00) {
                fileData = f.data;
                found=true;
            }
        return found;
    }

    /*
    * Implements a READ BINARY command.
    *
    * @param offset - offset to read from.
    * @param len - number of bytes to read.
    * @return Result object.
    */
    private Result readBinary(int offset, byte len) {

        Result result = new Result();
        // The Le byte is read unsigned.
        int len_int = (len & 0xFF);

        // For Le of 8 or more, the 8 MAC bytes are taken off; e.g. Le 0x18 (24) reads 16 data
        // bytes and returns 16+8+2 = 26 bytes. Smaller Le values are used as is.
        if(len_int >= 8){
            len_int -= 8;
        }

        // the file is read only after the reader has authenticated
        if(!authenticated) return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);

        if(!GetFileData()) return getResult(Status.ERR_FILE_NOT_FOUND);

        if(fileData == null)
            return getResult(Status.ERR_FILE_NOT_FOUND);

        // Bounds use length()-1 to exclude the NUL that CardFile appends. With content "HELLO"
        // (stored length 6), offset 0 and length 5 pass, while length 6 is rejected.
        if(offset >= fileData.length() - 1 || len_int > fileData.length() - 1)
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);

        if(offset + len_int  > fileData.length() - 1)
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);

        //PADDING M2
        byte plainFileData[] = fileData.getBytes();
        // The byte just after the read range is overwritten with 0, and the MAC covers the data
        // plus that byte (len_int+1 bytes).
        plainFileData[offset + len_int ] = (byte)0x0;
        result.apduBytes = new byte[len_int+8+2];

        //CMAC
        byte [] iv = new byte[16];
        cmac.update(plainFileData, offset, len_int+1);
        // The full 16-byte tag is written into iv; only its first 8 bytes go into the response.
        cmac.doFinal(iv,0);

        // Reaches the CMac's inner CBC cipher by reflection and re-initialises it with the session
        // key and this tag as IV, so the next read's MAC is chained to this one. Reflection errors
        // are only printed, and the read still returns data and MAC.
        Field privateCbcField = null;
        try {
            privateCbcField = CMac.class.getDeclaredField("cipher");
            privateCbcField.setAccessible(true);
            try {
                ((CBCBlockCipher) privateCbcField.get(cmac)).init(true, new ParametersWithIV(new KeyParameter(sessionKey), iv));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        // Response layout: len_int data bytes, 8 MAC bytes, then 9000.
        System.arraycopy(plainFileData, offset, result.apduBytes, 0, len_int );
// MAC
        System.arraycopy(iv,0, result.apduBytes,len_int ,8 );
// Status Bytes
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(),0, result.apduBytes,len_int+8,2);
        return result;
    }

    /*
    * Implements a READ BINARY command.
    *
    * @param fid - file id to select.
    * @param len - number of bytes to read.
    * @return Result object.
    */
    private Result readBinary(byte fid, byte len) {

        // Used when P1's high bit is set: P2 names the file, which is selected and then read from
        // offset 0.
        Result fileSelectResult = selectFile(fid);
        if(fileSelectResult.status != Status.ERR_COMMAND_OK)
            return fileSelectResult;

        return readBinary(0, len);
    }

    /*
    * Selects a file.
    *
    * @param fid - file id to select.
    * @return Result object.
    */
    private Result selectFile(int fid){

        // Clearing first means an unmatched id leaves fileData empty. A file built by CardFile's
        // constructor always has at least its NUL, so an empty string means no match. With
        // duplicate ids the last match wins.
        fileData="";
        for(CardFile f : cardFiles)
            if(f.fid == fid) fileData  = f.data;

        if(fileData.length() == 0)
            return getResult(Status.ERR_FILE_NOT_FOUND);

        fileSelected = true;

        return getResult(Status.ERR_COMMAND_OK);
    }

    /** Processes APDU commands that are in encapsulated form.
     *
     * @param encApdu - input encapsulated apdu command array.
     * @return - Result of APDU processing.
     * @throws IllegalArgumentException if apdu array doesn't start with "APDU=" substring.
     */
    public Result processEncapsulatedApdu(byte[] encApdu) {

        // The bytes are decoded with the default charset. After the 5-character "APDU=" prefix,
        // Base64 DEFAULT decoding accepts the line breaks that getEncapsulatedApduBytes adds.
        String apduSubStr = new String(encApdu);
        if(!apduSubStr.startsWith("APDU="))
            throw new IllegalArgumentException("Wrong encapsulation");

        byte[] apdu = android.util.Base64.decode(apduSubStr.substring(5),android.util.Base64.DEFAULT);
        return processApdu(apdu);
    }

    /** Processes APDU commands.
     *
     * @param apdu - apdu command array.
     * @return - Result of APDU processing.
     */
    public Result processApdu(byte[] apdu) {

        /* check CLA */

        if (apdu[OFFSET_CLA] == 0x44) {return getResult(Status.ERR_COMMAND_OK);}
        // A CLA of 0x44 is answered with 9000 without further parsing; any other CLA except 0x00
        // is rejected.
        if (apdu[OFFSET_CLA] != 0x00) return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);

        switch (apdu[OFFSET_INS]) {
            case INS_INTERNAL_AUTHENTICATE:
                // 22 bytes are the 5-byte header, 16 data bytes and one Le byte.
                if (apdu.length != 22)
                    return getResult(Status.ERR_WRONG_LENGTH);

                if (apdu[OFFSET_P1] != 0x09)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);

                if ((apdu[OFFSET_P2] & 0xFF) != 0x80)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);

                if (apdu[OFFSET_LC] != 0x10)
                    return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);

                // Le sits right after the data, at index 5+16 = 21, and must request the 32-byte
                // cryptogram.
                byte LE = apdu[OFFSET_CDATA+apdu[OFFSET_LC]];
                if (LE != 0x20)
                    return getResult(Status.ERR_WRONG_LE_FIELD);

                return internalAuthenticate(apdu);

            case INS_EXTERNAL_AUTHENTICATE:
                // 37 bytes are the 5-byte header plus 32 data bytes, with no Le.
                if (apdu.length != 37)
                    return getResult(Status.ERR_WRONG_LENGTH);

                if (apdu[OFFSET_P1] != 0x09)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);

                if ((apdu[OFFSET_P2] & 0xFF) != 0x80)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);

                if (apdu[OFFSET_LC] != 0x20)
                    return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);

                return externalAuthenticate(apdu);

            case INS_GET_CHALLENGE:
                if (apdu.length != 5)
                    return getResult(Status.ERR_WRONG_LENGTH);

                // With no data, index 4 holds Le, which must ask for the 16-byte challenge.
                if (apdu[OFFSET_LC] != 0x10)
                    return getResult(Status.ERR_WRONG_LE_FIELD);

                return getChallenge();

            case INS_SELECT_FILE:

                if (apdu[OFFSET_P2] != 0x0)
                    return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);

                // Guards against reading Lc or the two id bytes past the end of the array.
                if (apdu.length <= OFFSET_LC || (apdu[OFFSET_LC] == 2 && apdu.length < OFFSET_CDATA + 2))
                    return getResult(Status.ERR_WRONG_LENGTH);

                switch(apdu[OFFSET_P1]) {
                    case 0: /*short ids ignored*/
                        if(apdu[OFFSET_LC] == 2) {
                            // The first data byte is the low byte, e.g. data 00 3F gives (0x3F <<
                            // 8) | 0x00 = 0x3F00.
                            int fid_single = ((apdu[OFFSET_CDATA+1]&0xFF)<<8) | (apdu[OFFSET_CDATA] & 0xFF);
                            return selectFile(fid_single);
                        }

                        if(apdu[OFFSET_LC] == 0) {
                            // An empty Lc selects the root file.
                            return selectFile(0x3F00);
                        }

                        return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);

                    case 1:
                        return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                    case 2:

                        if (apdu[OFFSET_LC] != 2)
                            return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);

                        int fid = ((apdu[OFFSET_CDATA+1]&0xFF)<<8) | (apdu[OFFSET_CDATA] & 0xFF);
                        return selectFile(fid);
                    case 3:
                        return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                    case 4:
                        // Selection by name (P1 = 4) is acknowledged without changing the selected
                        // file.
                        return getResult(Status.ERR_COMMAND_OK);
                    default:
                        return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                }

            case INS_READ_BINARY:

                // Exactly the header plus Le; index 4 is Le here.
                if (apdu.length != OFFSET_CDATA)
                    return getResult(Status.ERR_WRONG_LENGTH);

                if((apdu[OFFSET_P1] & 0x80) == 0)
                {
                    // With P1's high bit clear, P1 and P2 form the offset, e.g. P1 0x01 and P2
                    // 0x10 give 0x0110 = 272.
                    int offset = ((apdu[OFFSET_P1] & 0xFF) << 8) | (apdu[OFFSET_P2]&0xFF);
                    return readBinary(offset, (byte)(apdu[OFFSET_LC]&0xFF));
                } else {
                    return readBinary(apdu[OFFSET_P2], apdu[OFFSET_LC]);
                }
            default:
                // Logs the unknown instruction together with the raw command bytes.
                Log.e("STATUS",Status.ERR_INSTRUCTION_NOT_SUPPORTED.value() + " " + Arrays.toString(apdu));
                return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);
        }
    }

}
