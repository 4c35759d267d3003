/*
 * Turns any object into one JSON string for printing. Protobuf messages and builders go through
 * one shared, compact JsonFormat printer, and every other object goes through one shared Gson
 * instance. A printer failure is rethrown as IllegalArgumentException, so callers handle no
 * checked exception.
 */
package com.vmware.nsx.pace.simulator;

import com.google.gson.Gson;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

/**
 * Renders objects as JSON for the log: protobuf messages through JsonFormat, anything else
 * through Gson.
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();
    private static final JsonFormat.Printer PRINTER = JsonFormat.printer().omittingInsignificantWhitespace();

    private GsonUtil() {
    }

    public static String toJson(Object object) {
        if (object instanceof MessageOrBuilder) {
            try {
                return PRINTER.print((MessageOrBuilder) object);
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return GSON.toJson(object);
    }
}
