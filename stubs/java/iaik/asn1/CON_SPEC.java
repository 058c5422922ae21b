// Stand-in for the missing IAIK class iaik.asn1.CON_SPEC: a context-specific tagged value, explicitly tagged
// (the whole inner encoding inside) or implicitly tagged (the tag replaces the inner one). A decoded CON_SPEC
// keeps its content octets; forceImplicitlyTagged reads them as the given type.
package iaik.asn1;

import java.util.List;

public class CON_SPEC extends ASN1Object {

	private ASN1Object value;
	private boolean implicit;
	private byte[] raw;

	public CON_SPEC(int tag, ASN1Object value) {
		this(tag, value, false);
	}

	public CON_SPEC(int tag, ASN1Object value, boolean implicit) {
		asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC);
		this.value = value;
		this.implicit = implicit;
		constructed = !implicit || value.isConstructed();
	}

	CON_SPEC(int tag) {
		asnType = new ASN(tag, "CONTEXT SPECIFIC", ASN.CONTEXT_SPECIFIC);
	}

	/** Reads the content octets as a value of the given universal type (implicit tagging). */
	public void forceImplicitlyTagged(ASN type) throws CodingException {
		if (raw == null) {
			if (implicit)
				return;
			raw = DerCoder.encode(value);
		}
		Class<? extends ASN1Object> c = ASN.implementation(type.getTag());
		ASN1Object obj;
		try {
			obj = c != null ? c.getDeclaredConstructor().newInstance() : new RawObject(type);
		} catch (ReflectiveOperationException e) {
			throw new CodingException("Cannot create " + type + ": " + e);
		}
		obj.constructed = constructed;
		obj.decodeValue(raw);
		value = obj;
		implicit = true;
		raw = null;
	}

	/** The tagged ASN1Object (for a decoded implicit tag: null until forceImplicitlyTagged). */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = (ASN1Object) value;
		raw = null;
		constructed = !implicit || this.value.isConstructed();
	}

	protected byte[] encodeValue() {
		if (raw != null)
			return raw;
		return implicit ? value.encodeValue() : DerCoder.encode(value);
	}

	protected void decodeValue(byte[] content) throws CodingException {
		raw = content;
		value = null;
		implicit = true;
		if (constructed) {
			try {
				List<ASN1Object> inner = DerCoder.decodeAll(content);
				if (inner.size() == 1) {
					value = inner.get(0);
					implicit = false;
					raw = null;
				}
			} catch (CodingException | RuntimeException e) {
				// not an explicit tag: left to forceImplicitlyTagged
			}
		}
	}
}
