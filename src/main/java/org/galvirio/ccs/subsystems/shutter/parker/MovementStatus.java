/*
 * Names the integer status codes for blade movement and turns any code into a readable message for
 * logs or status reports.
 */
package org.galvirio.ccs.subsystems.shutter.parker;

public class MovementStatus {
   
    /**
     * The codes run contiguously from 0 to 11, with 0 meaning success and every other value naming
     * a limit, position, Hall-sensor, memory or parameter condition.
     */
    public static final int STS_NORMAL              = 0;
    public static final int STS_POS_EOT_LIMIT       = 1;
    public static final int STS_NEG_EOT_LIMIT       = 2;
    public static final int STS_POS_SOFT_LIMIT      = 3;
    public static final int STS_NEG_SOFT_LIMIT      = 4;
    public static final int STS_EXCS_POSN_ERROR     = 5;
    public static final int STS_UNKN_MOVE_TRUNC     = 6;
    public static final int STS_MSSG_PGM_VBLES      = 7;
    public static final int STS_EXCESS_HALL_TRAN    = 8;
    public static final int STS_UNEQL_HALL_TRAN     = 9;
    public static final int STS_INSUFF_VBLE_MEM     = 10;
    public static final int STS_INSUFF_USER_PARM    = 11;
    
    /**
     * The message is chosen by exact match on the constant, e.g. message(5) returns "Excess
     * position error" and message(0) returns "Success".
     */
    public static String message(int code) {
        switch (code) {
            case STS_NORMAL:
                return "Success";
            case STS_POS_EOT_LIMIT:
                return "Positive EOT limit reached";
            case STS_NEG_EOT_LIMIT:
                return "Negative EOT limit reached";
            case STS_POS_SOFT_LIMIT:
                return "Positive soft limit reached";
            case STS_NEG_SOFT_LIMIT:
                return "Negative soft limit reached";
            case STS_EXCS_POSN_ERROR:
                return "Excess position error";
            case STS_UNKN_MOVE_TRUNC:
                return "Unidentified move truncation";
            case STS_MSSG_PGM_VBLES:
                return "Expected program variables not found";
            case STS_EXCESS_HALL_TRAN:
                return "Too many Hall transitions";
            case STS_UNEQL_HALL_TRAN:
                return "Hall transition and capture count mismatch";
            case STS_INSUFF_VBLE_MEM:
                return "Insufficient memory for requested captures";
            case STS_INSUFF_USER_PARM:
                return "Insufficient user parameters";
            default:
                // Any code outside 0 to 11, negative ones included, still yields a message that
                // carries the number, e.g. message(12) gives "Unknown status code: 12", so callers
                // never receive null.
                return "Unknown status code: " + code;
        }
    }
}
