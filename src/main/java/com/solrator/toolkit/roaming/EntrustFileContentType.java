package com.solrator.toolkit.roaming;

import iaik.asn1.ObjectID;

/**
 * The types of the files a roaming user keeps on the Roaming Server. The identifiers are chosen here,
 * under the arc 1.2.840.113533.7.79.1, and shared with the stand-in Roaming Server.
 */
public final class EntrustFileContentType {

    /**
     * The identifier of each type is this arc plus a suffix from 1 to 7. Client and server read
     * the same constants, so changing a suffix makes the other side see a different file type.
     */
    static final String arc = "1.2.840.113533.7.79.1";

    /** The profile (.epf). */
    public static final ObjectID entrustRoamingProfile = new ObjectID(arc + ".1", "entrustRoamingProfile");
    /** The personal address book (.pab). */
    public static final ObjectID entrustRoamingPAB = new ObjectID(arc + ".2", "entrustRoamingPAB");
    /** The recipient list (.erl). */
    public static final ObjectID entrustRoamingRecipList = new ObjectID(arc + ".3", "entrustRoamingRecipList");
    /** The SLA file (.sla). */
    public static final ObjectID entrustRoamingSLA = new ObjectID(arc + ".4", "entrustRoamingSLA");
    /** The .ckl file. */
    public static final ObjectID entrustRoamingPRV = new ObjectID(arc + ".5", "entrustRoamingPRV");
    /** The .eao file. */
    public static final ObjectID entrustRoamingEOP = new ObjectID(arc + ".6", "entrustRoamingEOP");
    /** The CA address book (.cpb). */
    public static final ObjectID entrustRoamingCAPAB = new ObjectID(arc + ".7", "entrustRoamingCAPAB");

    /**
     * Holds only constants and is never instantiated.
     */
    private EntrustFileContentType() {
    }
}
