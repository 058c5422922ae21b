package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;

import java.math.BigInteger;
import java.util.Date;

/**
 * The info type describing the user's key management state at the Security Manager:
 * EventInfo ::= SEQUENCE { state State, csSyncNumber INTEGER, eventIndicator INTEGER,
 * rolloverAllowed BOOLEAN, eventReason [0] EventReason OPTIONAL, eventTime [1] GeneralizedTime OPTIONAL,
 * newCAName [2] SEQUENCE OF GeneralName OPTIONAL }.
 */
public class EntrustEventInfo {

	/**
	 * Arc .3 of the shared info type arc.
	 */
	public static final ObjectID oid = new ObjectID(EntrustClientInfo.arc + ".3", "EntrustEventInfo");

	private EntrustState state;
	private BigInteger csSyncNumber;
	private BigInteger eventIndicator;
	private boolean rolloverAllowed;
	private EntrustEventReason eventReason;
	private Date eventTime;
	private GeneralName[] newCAName;

	public EntrustEventInfo(ASN1Object obj) throws CodingException {
		// The first four components are mandatory and read by position. The tagged fields follow
		// from index 4.
		state = new EntrustState(obj.getComponentAt(0));
		csSyncNumber = (BigInteger) obj.getComponentAt(1).getValue();
		eventIndicator = (BigInteger) obj.getComponentAt(2).getValue();
		// BOOLEAN's value is unboxed here.
		rolloverAllowed = (Boolean) obj.getComponentAt(3).getValue();
		for (int i = 4; i < obj.countComponents(); i++) {
			ASN1Object c = obj.getComponentAt(i);
			ASN1Object v = (ASN1Object) c.getValue();
			// Tags other than 0, 1 and 2 are ignored.
			switch (c.getAsnType().getTag()) {
			case 0:
				eventReason = new EntrustEventReason(v);
				break;
			case 1:
				eventTime = ((GeneralizedTime) v).getDate();
				break;
			case 2:
				// An empty name sequence gives an empty array, not null.
				newCAName = new GeneralName[v.countComponents()];
				for (int j = 0; j < newCAName.length; j++)
					newCAName[j] = new GeneralName(v.getComponentAt(j));
				break;
			}
		}
	}

	public EntrustState getState() {
		return state;
	}

	public BigInteger getCsSyncNumber() {
		return csSyncNumber;
	}

	public BigInteger getEventIndicator() {
		return eventIndicator;
	}

	public boolean getRolloverAllowed() {
		return rolloverAllowed;
	}

	/** The reason of the last event, null if none is given. */
	public EntrustEventReason getEventReason() {
		return eventReason;
	}

	/** The time of the last event, null if none is given. */
	public Date getEventTime() {
		return eventTime;
	}

	/** The names of the Security Manager the user was exported to, null if none are given. */
	public GeneralName[] getNewCAName() {
		return newCAName;
	}

	/**
	 * Mandatory fields come first, then tags 0 to 2 in order. Null optional fields are left out.
	 */
	public ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(state.toASN1Object());
		seq.addComponent(new INTEGER(csSyncNumber));
		seq.addComponent(new INTEGER(eventIndicator));
		seq.addComponent(new BOOLEAN(rolloverAllowed));
		if (eventReason != null)
			seq.addComponent(new CON_SPEC(0, eventReason.toASN1Object()));
		if (eventTime != null)
			seq.addComponent(new CON_SPEC(1, new GeneralizedTime(eventTime)));
		if (newCAName != null) {
			SEQUENCE names = new SEQUENCE();
			for (int i = 0; i < newCAName.length; i++)
				names.addComponent(newCAName[i].toASN1Object());
			seq.addComponent(new CON_SPEC(2, names));
		}
		return seq;
	}
}
