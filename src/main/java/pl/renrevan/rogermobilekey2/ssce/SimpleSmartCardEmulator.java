/*
 * Emulates a card that is driven by APDU byte arrays, either raw or wrapped as "APDU=" plus
 * Base64. Each command is sent by its instruction byte to a handler for challenge, mutual
 * authentication, file selection or binary read, and each handler returns a Result that holds
 * response bytes or only a status word. Authentication must run in order: GET CHALLENGE stores a
 * random card nonce and resets the CBC IV, EXTERNAL AUTHENTICATE checks the reader's encrypted
 * echo of that nonce, and INTERNAL AUTHENTICATE encrypts a fresh nonce pair and derives the
 * session key. READ BINARY returns file bytes followed by an 8-byte AES-CMAC under that key, and
 * each MAC is chained into the next. Nonces, IV, session key, file data and flags are instance
 * fields that all handlers share and that persist between calls.
 */
package pl.renrevan.rogermobilekey2.ssce;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

/**
 * Emulates a smart card with AES mutual authentication and CMAC protected file reads
 */
public class SimpleSmartCardEmulator {

    /** APDU CLA  */
    private static final byte OFFSET_CLA = 0x00;
    /** APDU INS  */
    private static final byte OFFSET_INS = 0x01;
    /** APDU P1  */
    private static final byte OFFSET_P1 = 0x02;
    /** APDU P2  */
    private static final byte OFFSET_P2 = 0x03;
    /** APDU LC  */
    private static final byte OFFSET_LC = 0x04;
    /** APDU DATA */
    private static final byte OFFSET_CDATA = 0x05;

    /** APDU INS EXTERNAL AUTHENTICATE  */
    private static final byte INS_EXTERNAL_AUTHENTICATE = (byte) 0x82;
    /** APDU INS GET CHALLENGE  */
    private static final byte INS_GET_CHALLENGE = (byte) 0x84;
    /** APDU INS INTERNAL AUTHENTICATE  */
    private static final byte INS_INTERNAL_AUTHENTICATE = (byte) 0x88;
    /** APDU INS SELECT FILE  */
    private static final byte INS_SELECT_FILE = (byte) 0xA4;
    /** APDU INS READ BINARY  */
    private static final byte INS_READ_BINARY = (byte) 0xB0;
    /** APDU INS READ RECORDS  */
    private static final byte INS_READ_RECORDS = (byte) 0xB2;
    /** APDU INS APPEND RECORD  */
    private static final byte INS_APPEND_RECORD = (byte) 0xE2;
    /** APDU INS UPDATE BINARY  */
    private static final byte INS_UPDATE_BINARY = (byte) 0xD6;

    /**
     * Each constant pairs readable text with a two-byte status word that is appended to or sent in
     * place of response data.
     */
    public enum Status {
        /** Command OK */
        ERR_COMMAND_OK("Command OK",(short)0x9000),
        /** Instruction not supported */
        ERR_INSTRUCTION_NOT_SUPPORTED("Instruction not supported",(short)0x6D00),
        /** Le field was wrong format or not specified */
        ERR_WRONG_LE_FIELD("Wrong Le field",(short)0x6C00),
        /** LEN field of the APDU is wrong */
        ERR_WRONG_LENGTH("Wrong length",(short)0x6700),
        /** Requested function not supported */
        ERR_FUNCTION_NOT_SUPPORTED("Function not supported",(short)0x6A81),
        /** Selected file not found */
        ERR_FILE_NOT_FOUND("File not found",(short)0x6A82),
        /** Wrong value of P1 and/or P2 */
        ERR_WRONG_PARAMETER_P1_ANDOR_P2("Wrong parameter P1 and/or P2",(short)0x6A86),
        /** Lc field inconsistent with P1/P2 */
        ERR_LC_INCONSISTENT_WITH_P1P2("Lc inconsistent with P1 and P2",(short)0x6A87),
        /** Authentication failure or unsupported class */
        ERR_NO_PRECISE_DIAGNOSTICS("No precise diagnostics",(short)0x6F00),
        /** End of file or record reached before reading Le bytes */
        ERR_EOF_REACHED_BEFORE_LE("EOF reached before Le",(short)0x6282);

        private final String value;
        private final short code;
        public String value(){return value;}
        public short code(){return code;}
        public byte[] getBytes()
        {
            // Splits the code big-endian, so 0x9000 becomes {0x90, 0x00}.
            byte[] bytes = {(byte)((code>>8) & 0xff),(byte)(code & 0xff)};
            return bytes;
        }
        Status (String value,short code) {
            this.value = value;
            this.code = code;
        }
    }

    /**
     * AES-128 master key used for both authentication ciphers; the constructor copies the key
     * string into its leading bytes and leaves the remaining bytes zero.
     */
    private byte[] keyBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
    /**
     * CBC IV for the authentication ciphers: GET CHALLENGE zeroes it, and EXTERNAL AUTHENTICATE
     * replaces it with the last ciphertext block from the reader, which INTERNAL AUTHENTICATE then
     * encrypts with.
     */
    private byte[] ivEncBytes = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, };
    /**
     * Filled by internalAuthenticate from four-byte slices of rPcd1 and rPicc2; it keys the CMAC
     * that readBinary uses.
     */
    private byte[] sessionKey = new byte[16];
    /**
     * Card nonce from GET CHALLENGE; the reader must return it as the second decrypted block of
     * EXTERNAL AUTHENTICATE.
     */
    private byte[] rPicc1 = new byte[16];
    private byte[] rPicc2 = new byte[16];
    /**
     * First decrypted block of EXTERNAL AUTHENTICATE, taken as the reader's nonce and later mixed
     * into the session key.
     */
    private byte[] rPcd1 = new byte[16];
    private byte[] rPcd2 = new byte[16];
    /**
     * Data of the current file, including the trailing NUL that CardFile adds.
     */
    private String fileData = "";
    private boolean fileSelected = false;
    private boolean authenticated = false;
    /**
     * AES-CMAC with a 128-bit output, of which readBinary sends only the first 8 bytes.
     */
    private CMac cmac = new CMac(new AESEngine(),128);
    public List<CardFile> cardFiles;
    public SimpleSmartCardEmulator(List<CardFile> cardfiles,String masterKey){
        cardFiles = cardfiles;
        if( masterKey.length() > 16)
            throw new IllegalArgumentException("Master key cannot exceed 16 chars");
        // Throws IllegalArgumentException for keys longer than 16 characters, so the copy fits; a
        // 5-character key fills bytes 0 to 4 and leaves 11 zero bytes.
        System.arraycopy(masterKey.getBytes(), 0, keyBytes, 0, masterKey.length());

        // Preloads file 0x3F00 as the default data; if several files carry that id, the last one
        // wins.
        for(CardFile cardFile : cardFiles)
            if(cardFile.fid == 0x3F00)
                fileData=cardFile.data;

        cmac.init(new KeyParameter(sessionKey));
    }

    private Result getResult(Status status)
    {
        return new Result(status);
    }

    /**
     * Appending a NUL makes every data string at least one character long, and readBinary treats
     * that last character as the terminator it includes in the MAC.
     */
    public static class CardFile{
        public CardFile(short fid,String data){
            this.fid = fid;
            this.data = data + (char)0x00;
        }
        public short fid;
        public String data;
    }

    public class Result
    {
        private byte[] apduBytes;
        public Status status;
        public byte[] getApduBytes() { return apduBytes; }
        /**
         * Base64-encodes the response bytes, or only the status word when there are none, so a
         * bare 0x9000 becomes "APDU=kAA=".
         */
        public byte[] getEncapsulatedApduBytes(){
            byte[] temp;
            if(apduBytes!=null)
                temp = Base64.getEncoder().encode(apduBytes);
            else
                temp = Base64.getEncoder().encode(status.getBytes());
            String str = "APDU=" +new String(temp);
            return str.getBytes();
        }
        /**
         * Defaults to success so that handlers only need to fill apduBytes.
         */
        public Result()
        {
            status = Status.ERR_COMMAND_OK;
        }
        public Result(Status s){
            this.status = s;
        }
    }

    /**
     * Prefixes the character count as eight uppercase hex digits, so "abc" becomes "00000003abc".
     */
    public  String addPseudoTlv(String dataToWrap)
    {
        return String.format("%08X",dataToWrap.length()) + dataToWrap;
    }

    /**
     * Response is 16 random bytes followed by 9000, 18 bytes in total.
     */
    private Result getChallenge(){
        Result result = new Result();
        result.apduBytes = new byte[18];
        Random _rand;
        _rand = new SecureRandom();
        _rand.nextBytes(rPicc1);
        System.arraycopy(rPicc1,0,result.apduBytes,0,rPicc1.length);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, result.apduBytes, 16, 2);
        // Restarting the handshake also restarts the CBC chain and clears any earlier
        // authentication.
        Arrays.fill(ivEncBytes, (byte) 0);
        authenticated = false;
        return result;
    }

    /**
     * Decrypts 32 bytes with the master key and the current IV; a mismatch with rPicc1 or any
     * cipher exception yields 6F00 and leaves the authenticated flag unchanged.
     */
    private Result externalAuthenticate(byte[] apdu) {
            byte[] temp = new byte[32];
            // processApdu has already checked the 37-byte length, so exactly 32 data bytes follow
            // the header.
            System.arraycopy(apdu, OFFSET_CDATA, temp, 0, 32);
            byte[] decryptedBuffer;
            Cipher cipher;
            SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");
            try {
                cipher = Cipher.getInstance("AES/CBC/NOPADDING");
                cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(ivEncBytes));
                decryptedBuffer = cipher.doFinal(temp);
                for (int i = 0; i < 16; i++)
                    if (decryptedBuffer[i + 16] != rPicc1[i]) {
                        return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
                    }
            } catch (Exception exception) {
                return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
            }
            System.arraycopy(decryptedBuffer, 0, rPcd1, 0, 16);
            // Keeps the last ciphertext block as the next IV, so the following encryption
            // continues the same CBC chain.
            System.arraycopy(temp, 16, this.ivEncBytes, 0, 16);
            authenticated = true;
            return getResult(Status.ERR_COMMAND_OK);
    }

    /**
     * Encrypts rPicc2 followed by the reader's 16-byte nonce with the master key under the chained
     * IV, and returns 32 bytes of ciphertext plus 9000.
     */
    private Result internalAuthenticate(byte[] apdu) {
        Result result = new Result();
        byte[] temp = new byte[32],decryptedBuffer = null;
        result.apduBytes = new byte[34];
        Cipher cipher;
        Random _rand;

        _rand = new SecureRandom();
        _rand.nextBytes(rPicc2);
        System.arraycopy(apdu, OFFSET_CDATA, rPcd2, 0, 16);
        System.arraycopy(rPicc2,0,temp,0,16);
        System.arraycopy(rPcd2,0,temp,16,16);
        SecretKeySpec keyspec = new SecretKeySpec(keyBytes, "AES");
        try {
            cipher=Cipher.getInstance("AES/CBC/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(ivEncBytes));
            decryptedBuffer=cipher.doFinal(temp);
        } catch (Exception exception) {
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }
        System.arraycopy(decryptedBuffer,0,result.apduBytes,0,32);

        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, result.apduBytes, 32, 2);

        // The session key is bytes 0-3 of rPcd1, bytes 0-3 of rPicc2, bytes 12-15 of rPcd1 and
        // bytes 12-15 of rPicc2, in that order.
        System.arraycopy(rPcd1,0,sessionKey,0,4);
        System.arraycopy(rPicc2,0,sessionKey,4,4);
        System.arraycopy(rPcd1,12,sessionKey,8,4);
        System.arraycopy(rPicc2,12,sessionKey,12,4);
        // Re-keys the CMAC so that later reads are MACed under the new session key.
        cmac.init(new KeyParameter(sessionKey));
        return result;
    }
    /**
     * Lowercase hex, two digits per byte, so 0xAB becomes "ab".
     */
    private String hexBuf (byte[] buf)
    {
        StringBuilder result = new StringBuilder(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            result.append(String.format("%02x", buf[i] & 0xFF));
        }
        return result.toString();
    }

    /**
     * When no file has been selected, falls back to file 0x3F00 and reports false if there is
     * none; once a file is selected, returns true without reloading.
     */
    private boolean GetFileData(){
        if(fileSelected)
            return  true;

        boolean result = false;
        for(CardFile cardFile : cardFiles)
            if(cardFile.fid == 0x3F00) {
                fileData = cardFile.data;
                result = true;
            }
        return result;
    }
    /**
     * Only the authenticated flag is checked before reading; the response is _len data bytes, an
     * 8-byte MAC and 9000.
     */
    private Result readBinary(short offset,byte le) {
        Result result = new Result();
        int _len = (int)le&0xff;
        byte[] dmac;

        // the file is read only after the reader has authenticated
        if(!authenticated)
            return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        if(!GetFileData())
            return getResult(Status.ERR_FILE_NOT_FOUND);
        if(fileData==null)
            return getResult(Status.ERR_FILE_NOT_FOUND);
        // Limits use the length without the NUL: for data "ABCD" (stored length 5), offset 0 with
        // Le 4 passes because 0+4 is not above 4, while Le 5 fails with 6282.
        if(offset >= fileData.length() - 1 || _len > fileData.length() - 1)
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
        if( (offset + _len) > (fileData.length() - 1) )
            return getResult(Status.ERR_EOF_REACHED_BEFORE_LE);
        byte[] fileBytes = fileData.getBytes();
        // The MAC covers the requested bytes plus one terminating zero byte at offset+_len.
        fileBytes[offset+_len]=(byte)(0);
        result.apduBytes= new byte[2+_len+8];
        dmac=new byte[16];
        cmac.update(fileBytes,offset,_len+1);
        cmac.doFinal(dmac,0);
        // Chain the next MAC on this one by using it as IV of the CMac's internal cipher
        try {
            // Uses reflection to re-initialise the CMac's internal CBC cipher with this MAC as its
            // IV, so the next MAC depends on this one; if the field is missing or inaccessible,
            // the stack trace is printed and the read still succeeds without chaining.
            final Field cipher = cmac.getClass().getDeclaredField("cipher");
            cipher.setAccessible(true);
            try {
                CBCBlockCipher cbcBlockCipher=(CBCBlockCipher)cipher.get(cmac);
                cbcBlockCipher.init(true,new ParametersWithIV(new KeyParameter(sessionKey),dmac));
            }
            catch (IllegalAccessException e){
                e.printStackTrace();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Response layout: data at 0, the first 8 MAC bytes at _len, and the status at _len+8.
        System.arraycopy(fileBytes, offset, result.apduBytes, 0, _len);
        System.arraycopy(dmac,0,result.apduBytes,_len,8);
        System.arraycopy(Status.ERR_COMMAND_OK.getBytes(), 0, result.apduBytes, _len+8, 2);
        return result;
    }

    /**
     * Same lowercase hex output as hexBuf, built from a lookup table.
     */
    private String asHex(byte[] buf)
    {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] chars = new char[buf.length * 2];
        for (int j = 0; j < buf.length; j++) {
            int v = buf[j] & 0xFF;
            chars[j * 2] = hexArray[v >>> 4];
            chars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(chars);
    }
    private Result readBinary(byte sfi,byte le) {
        Result result;
        // The short file identifier, 0 to 31, is used directly as the file id; the read then
        // starts at offset 0 of that file.
        result = selectFile((short)sfi);
        if(result.status!=Status.ERR_COMMAND_OK)
            return result;
        return readBinary((short)0,le);
    }

    /*
    * 00 A4 00 00 00 -> select default file 0x3F00
    * 00 A4 00 00 02 <lo> <hi> -> select file by id
    * 00 A4 02 00 02 <lo> <hi> -> select file by id
    */
    private Result selectFile(short fid){
        // Clearing first means a failed selection leaves empty data, so a later read reports EOF
        // instead of returning the previous file.
        fileData ="";
        // With duplicate ids, the last matching file is selected.
        for(CardFile cardFile : cardFiles){
            if(cardFile.fid == fid)
                 fileData=cardFile.data ;
        }
        // Because CardFile always appends a NUL, empty data here means that no file matched.
        if(fileData.length()==0)
            return getResult(Status.ERR_FILE_NOT_FOUND);
        fileSelected=true;
        return getResult(Status.ERR_COMMAND_OK);

    }
    public Result processEncapsulatedApdu(byte[] encapsulatedApdu){
        Result result=new Result();
        String str = new String(encapsulatedApdu);
        if(!str.startsWith("APDU="))
        {
            throw new IllegalArgumentException("Wrong encapsulation");
        }

       // An invalid Base64 payload makes the decoder throw IllegalArgumentException.
       byte[] apdu = Base64.getDecoder().decode(str.substring("APDU=".length()));
       return processApdu(apdu);
    }
    public  Result processApdu(byte[] apdu) {
        // Only class byte 0x00 is accepted; any other class returns 6F00.
        switch (apdu[OFFSET_CLA]){
            case (byte)0x00:
                break;
            default:
                return getResult(Status.ERR_NO_PRECISE_DIAGNOSTICS);
        }
        switch (apdu[OFFSET_INS]){
            case INS_EXTERNAL_AUTHENTICATE:
            {
                // 0x25 is a 5-byte header plus 32 bytes of ciphertext.
                if(apdu.length!=0x25)
                    return getResult(Status.ERR_WRONG_LENGTH);
                if (apdu[OFFSET_P1] != 0x09)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                if (apdu[OFFSET_P2] != 0x00)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                if (apdu[OFFSET_LC] != 0x20)
                    return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                return externalAuthenticate(apdu);
            }
            case INS_INTERNAL_AUTHENTICATE:{
                // 0x16 is a 5-byte header, a 16-byte nonce and one Le byte.
                if(apdu.length!=0x16)
                    return getResult(Status.ERR_WRONG_LENGTH);
                if (apdu[OFFSET_P1] != 0x09)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                if (apdu[OFFSET_P2] != 0x00)
                    return getResult(Status.ERR_WRONG_PARAMETER_P1_ANDOR_P2);
                if (apdu[OFFSET_LC] != 0x10)
                    return getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                // The Le byte after the data (index 21) must request 0x20, the 32 response bytes.
                if(apdu[OFFSET_LC+apdu[OFFSET_LC]+1] != 0x20)
                    return getResult(Status.ERR_WRONG_LE_FIELD);
                return internalAuthenticate(apdu);
            }
            case INS_GET_CHALLENGE: {
                // The byte in the Lc position acts as Le here and must ask for the 16-byte
                // challenge.
                if(apdu.length!=0x5)
                    return getResult(Status.ERR_WRONG_LENGTH);
                if(apdu[OFFSET_LC]!=16)
                    return getResult(Status.ERR_WRONG_LE_FIELD);
                return getChallenge();
            }

            case INS_SELECT_FILE:{
                if (apdu[OFFSET_P2] != 0x00)
                    return getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                switch (apdu[OFFSET_P1])
                {
                    case 0x00:
                        if (apdu[OFFSET_LC ] == 0x02)
                        {
                            // The file id is sent low byte first, so data bytes 00 3F select
                            // 0x3F00.
                            short _fid = (short) ((((int)apdu[OFFSET_CDATA+1])&0xff)<< 8);
                            _fid |= (short) (((int)(apdu[OFFSET_CDATA ])&0xff));
                            return selectFile(_fid);
                        }
                        // An empty data field selects the default file 0x3F00.
                        if (apdu[OFFSET_LC ] == 0x00) {
                            short _fid = (short) 0x3F00;
                            return selectFile(_fid);
                        }
                        return  getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);
                    case 0x02:
                        if (apdu[OFFSET_LC ] == 0x02)
                        {
                            short _fid = (short) ((((int)(apdu[OFFSET_CDATA+1]))&0xff)<< 8);
                            _fid |= (short) (((int)(apdu[OFFSET_CDATA ]))&0xff);
                            return selectFile(_fid);
                        }
                        return  getResult(Status.ERR_LC_INCONSISTENT_WITH_P1P2);

                    case 0x01:return  getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                    case 0x03:return  getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                    // P1 0x04 reports success without changing the selection.
                    case 0x04:return  getResult(Status.ERR_COMMAND_OK);
                    default: return  getResult(Status.ERR_FUNCTION_NOT_SUPPORTED);
                }

            }

            case INS_READ_BINARY: {
                if(apdu.length!=5)
                    return getResult(Status.ERR_WRONG_LENGTH);
                // When bit 7 of P1 is set, its low five bits are a short file identifier and the
                // read starts at offset 0.
                if((apdu[OFFSET_P1] & 0x80) != 0) // If this bit P1 is set
                    return readBinary((byte)(apdu[OFFSET_P1] & 0x1F),apdu[OFFSET_P2+1]);
                else
                {
                    // Otherwise P1 and P2 form a 15-bit offset, so P1 0x01 with P2 0x20 gives
                    // offset 0x0120, which is 288.
                    short sNumber = (short) ((apdu[OFFSET_P1]&0xff)<<8);
                    sNumber|=(short) (apdu[OFFSET_P2]&0xff);
                    return readBinary(sNumber,(byte)(apdu[OFFSET_P2+1]&0xff));
                }

            }
            // These instruction codes are recognised, but they are answered like any unknown
            // instruction, with 6D00.
            case INS_UPDATE_BINARY:
            case INS_READ_RECORDS:
            case INS_APPEND_RECORD:
            default:
                return getResult(Status.ERR_INSTRUCTION_NOT_SUPPORTED);
        }
    }
}
