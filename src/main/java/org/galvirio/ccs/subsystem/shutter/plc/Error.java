/*
 * Reports PLC errors as a bit-mask int after the sequence number, where bit n stands for the
 * PLCError with ordinal n. The set is kept in an EnumSet, which is copied in on construction and
 * copied out by getErrors.
 */
package org.galvirio.ccs.subsystem.shutter.plc;

import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.Set;

import org.galvirio.ccs.subsystem.shutter.common.PLCError;

/**
 * Errors detected by the PLC, sent as one bit for each.
 */
public class Error extends MsgToCCS {

    private final EnumSet<PLCError> errors = EnumSet.noneOf(PLCError.class);

    public Error(final int sequence, final Set<PLCError> errors) {
        super(sequence);
        this.errors.addAll(errors);
    }

    public Error(final ByteBuffer data) {
        super(data);
        // Bits with no matching PLCError are dropped. For example, a mask of 3 sets bits 0 and 1,
        // which gives AXIS_DISABLED and HOME_LIMIT.
        final int bits = data.getInt();
        for (PLCError e : PLCError.values()) {
            if ((bits & (1 << e.ordinal())) != 0) {
                errors.add(e);
            }
        }
    }

    public Set<PLCError> getErrors() {
        return EnumSet.copyOf(errors);
    }

    @Override
    public void encode(final ByteBuffer data) {
        super.encode(data);
        int bits = 0;
        for (PLCError e : errors) {
            // Each error's bit comes from its ordinal, so reordering PLCError would change the
            // meaning of the wire value.
            bits |= 1 << e.ordinal();
        }
        data.putInt(bits);
    }

    @Override
    public String toString() {
        return "Error{" + super.toString() + ", errors=" + errors + '}';
    }
}
