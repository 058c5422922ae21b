// Stand-in for the missing IAIK class iaik.asn1.SET: the ASN.1 SET (OF) type; DER puts the component
// encodings in ascending order.
package iaik.asn1;

import java.util.Arrays;
import java.util.List;

public class SET extends ConstructedType {

	public SET() {
		asnType = ASN.SET;
	}

	List<byte[]> encodedComponents() {
		List<byte[]> list = super.encodedComponents();
		list.sort(Arrays::compareUnsigned);
		return list;
	}
}
