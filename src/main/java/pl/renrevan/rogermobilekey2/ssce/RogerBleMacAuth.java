/*
 * Turns text replies from a remote device into Status values and builds the opening ready packet.
 * Every outcome is wrapped in a Result. processData decodes the bytes with the platform default
 * charset and checks prefixes in order: DONE, then ERROR followed by a hex code. Anything else
 * counts as an unknown format. No state is kept between calls, so processData and getReady can be
 * called in any order.
 */
package pl.renrevan.rogermobilekey2.ssce;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Roger MobileKey 2
 * --------------
 * Class implements Roger BLE Mac authentication protocol.
 */
@SuppressWarnings("ALL")
public class RogerBleMacAuth {

    /**
     * Status values to be returned on each call
     */
    public enum Status {
        ERR_SUCCESS("Operation succeded", 0x0000),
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
            // Only ERR_SUCCESS output is Base64-encoded. Every other status returns the raw bytes,
            // so the ready packet from getReady comes back as plain ASCII text.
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
     * message prefix
     */
    private static final String DONE_MESSAGE = "DONE";
    private static final String READY_MESSAGE = "READY 3";


    /**
     * parse data received from remote device
     * @param data received bytes
     */
    public RogerBleMacAuth.Result processData(byte[] data) {
        String received = new String(data);

        if (received.startsWith(DONE_MESSAGE)) {
            return new RogerBleMacAuth.Result(Status.ERR_DONE_MESSAGE_RECEIVED);
        }

        if (received.startsWith("ERROR")) {
            // The pattern demands exactly one space and only hex digits up to the end. "ERROR 08"
            // matches, while "ERROR 0x08" or "ERROR 08 extra" gives ERR_UNKNOWN_ERROR_FORMAT.
            final String REGEX = "^ERROR ([0-9A-Fa-f]+)$";
            final Pattern PATTERN = Pattern.compile(REGEX);
            Matcher matcher = PATTERN.matcher(received);
            if (!matcher.find()) {
                return new RogerBleMacAuth.Result(Status.ERR_UNKNOWN_ERROR_FORMAT);
            }

            int receivedErrCode = Integer.parseInt(matcher.group(1), 16);

            // Every Status is searched. "ERROR 08" parses to 8 and returns
            // ERR_AUTHENTICATION_DISABLED, while "ERROR 1F" parses to 31, matches none and falls
            // through to ERR_UNKNOWN_ERROR_CODE.
            for (Status status : Status.values()) {
                if (status.code() == receivedErrCode) {
                    return new RogerBleMacAuth.Result(status);
                }
            }

            return new RogerBleMacAuth.Result(Status.ERR_UNKNOWN_ERROR_CODE);
        }

        return new RogerBleMacAuth.Result(Status.ERR_UNKNOWN_ERROR_FORMAT);
    }

    /**
     * get ready message
     * @return ready message
     */
    public RogerBleMacAuth.Result getReady() {
        RogerBleMacAuth.Result rslt = new RogerBleMacAuth.Result(Status.ERR_READY_TO_SEND);
        rslt.packetBytes = READY_MESSAGE.getBytes();
        return rslt;
    }
}
