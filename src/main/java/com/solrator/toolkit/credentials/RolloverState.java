package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.exceptions.UserKeyManagementException;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * The key-management options of a digital identity, kept as text (as profiles and tokens store
 * them): the last event of the Security Manager (EventTime in milliseconds, EventIdentifier in hex,
 * EventIndicator), whether key rollover is allowed (RolloverAllowed, 1 when not given) and the time, in
 * seconds, since which the newest encryption certificate waits to be published (CertificateDate).
 */
final class RolloverState {

    /**
     * Values are kept as strings and parsed only when read, so a bad value fails at its getter,
     * not at setOption.
     */
    private final Map values = new HashMap();

    RolloverState() {
    }

    RolloverState(RolloverState source) {
        // Both keys and values are strings, so copying the entries makes the copy independent of
        // the source.
        values.putAll(source.values);
    }

    void setOption(String name, String value) {
        values.put(name, value);
    }

    Map getValues() {
        return values;
    }

    /** Forgets every option. */
    void reset() {
        values.clear();
    }

    void setEventTime(Date time) {
        // Milliseconds since 1970, stored as decimal text such as "1700000000000".
        values.put("EventTime", Long.toString(time.getTime()));
    }

    void setEventIdentifier(EntrustEventIdentifier identifier) {
        // A null identifier leaves any earlier value in place. setEventIndicator behaves the same
        // way.
        if (identifier != null)
            values.put("EventIdentifier", HexFormat.of().formatHex(identifier.getId()));
    }

    void setEventIndicator(BigInteger indicator) {
        if (indicator != null)
            values.put("EventIndicator", indicator.toString());
    }

    void setRolloverAllowed(boolean allowed) {
        values.put("RolloverAllowed", allowed ? "1" : "0");
    }

    Integer getCertificateDate() throws UserKeyManagementException {
        String value = value("CertificateDate");
        return value == null ? null : Integer.valueOf(number(value).intValue());
    }

    EntrustEventIdentifier getEventIdentifier() throws UserKeyManagementException {
        String value = value("EventIdentifier");
        try {
            return value == null ? null : new EntrustEventIdentifier(HexFormat.of().parseHex(value));
        } catch (IllegalArgumentException e) {
            throw new UserKeyManagementException("The option 'EventIdentifier' is not valid", e);
        }
    }

    BigInteger getEventIndicator() throws UserKeyManagementException {
        String value = value("EventIndicator");
        return value == null ? null : number(value);
    }

    Date getEventTime() throws UserKeyManagementException {
        String value = value("EventTime");
        return value == null ? null : new Date(number(value).longValue());
    }

    boolean isRolloverAllowed() {
        // Only exactly "0" disables rollover. A missing value, or any other value, allows it.
        return !"0".equals(values.get("RolloverAllowed"));
    }

    private String value(String name) {
        return (String) values.get(name);
    }

    private static BigInteger number(String value) throws UserKeyManagementException {
        try {
            // Surrounding spaces are accepted, so " 42 " reads as 42.
            return new BigInteger(value.trim());
        } catch (NumberFormatException e) {
            throw new UserKeyManagementException("The key-management option '" + value + "' is not a number", e);
        }
    }
}
