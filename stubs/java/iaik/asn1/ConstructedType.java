// Stand-in for the missing IAIK class iaik.asn1.ConstructedType: an ASN.1 value made of components.
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class ConstructedType extends ASN1Object {

	protected List<ASN1Object> content = new ArrayList<>();

	protected ConstructedType() {
		constructed = true;
	}

	public void addComponent(ASN1Object component) {
		content.add(component);
	}

	public int countComponents() {
		return content.size();
	}

	public ASN1Object getComponentAt(int index) throws CodingException {
		if (index < 0 || index >= content.size())
			throw new CodingException("No component at index " + index + " of " + asnType);
		return content.get(index);
	}

	public ASN1Object[] getComponents() {
		return content.toArray(new ASN1Object[0]);
	}

	/** The components as an ASN1Object[]. */
	public Object getValue() {
		return getComponents();
	}

	public void setValue(Object value) {
		content = new ArrayList<>(List.of((ASN1Object[]) value));
	}

	protected byte[] encodeValue() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] b : encodedComponents())
			out.writeBytes(b);
		return out.toByteArray();
	}

	List<byte[]> encodedComponents() {
		List<byte[]> list = new ArrayList<>();
		for (ASN1Object c : content)
			list.add(DerCoder.encode(c));
		return list;
	}

	protected void decodeValue(byte[] encoded) throws CodingException {
		content = DerCoder.decodeAll(encoded);
	}
}
