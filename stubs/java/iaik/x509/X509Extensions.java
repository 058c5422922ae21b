// Stand-in for the missing IAIK class iaik.x509.X509Extensions: the Extensions SEQUENCE of certificates and
// CRLs. Each extension value is turned into the V3Extension class registered for its identifier: the
// library's iaik.x509.extensions classes, iaik.x509.extensions.netscape.NetscapeComment, and any class
// given to register (for example from the static initializer of an extension class).
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class X509Extensions {

	private static final Map<String, String> IMPLEMENTATIONS = new HashMap<>();

	static {
		IMPLEMENTATIONS.put("2.5.29.14", "iaik.x509.extensions.SubjectKeyIdentifier");
		IMPLEMENTATIONS.put("2.5.29.15", "iaik.x509.extensions.KeyUsage");
		IMPLEMENTATIONS.put("2.5.29.16", "iaik.x509.extensions.PrivateKeyUsagePeriod");
		IMPLEMENTATIONS.put("2.5.29.19", "iaik.x509.extensions.BasicConstraints");
		IMPLEMENTATIONS.put("2.5.29.32", "iaik.x509.extensions.CertificatePolicies");
		IMPLEMENTATIONS.put("2.5.29.35", "iaik.x509.extensions.AuthorityKeyIdentifier");
		IMPLEMENTATIONS.put("2.5.29.37", "iaik.x509.extensions.ExtendedKeyUsage");
		IMPLEMENTATIONS.put("2.16.840.1.113730.1.13", "iaik.x509.extensions.netscape.NetscapeComment");
	}

	/** oid -> {critical flag, DER of the value} */
	private final Map<ObjectID, Object[]> extensions = new LinkedHashMap<>();

	public X509Extensions() {
	}

	/** Decodes Extensions ::= SEQUENCE OF SEQUENCE { extnID, critical BOOLEAN DEFAULT FALSE, extnValue OCTET STRING }. */
	public X509Extensions(ASN1Object obj) throws X509ExtensionException {
		try {
			for (int i = 0; i < obj.countComponents(); i++) {
				ASN1Object ext = obj.getComponentAt(i);
				int n = ext.countComponents();
				boolean critical = n == 3 && (Boolean) ((BOOLEAN) ext.getComponentAt(1)).getValue();
				byte[] value = (byte[]) ((OCTET_STRING) ext.getComponentAt(n - 1)).getValue();
				extensions.put((ObjectID) ext.getComponentAt(0), new Object[] { critical, value });
			}
		} catch (CodingException | ClassCastException e) {
			throw new X509ExtensionException("Bad extensions: " + e);
		}
	}

	public static synchronized void register(ObjectID oid, Class<? extends V3Extension> implementation) {
		IMPLEMENTATIONS.put(oid.getID(), implementation.getName());
	}

	/** The dotted identifiers of the critical extensions. */
	public Set<String> getCriticalExtensionOIDs() {
		return oids(true);
	}

	private Set<String> oids(boolean critical) {
		Set<String> set = new LinkedHashSet<>();
		for (Map.Entry<ObjectID, Object[]> e : extensions.entrySet())
			if ((Boolean) e.getValue()[0] == critical)
				set.add(e.getKey().getID());
		return set;
	}

	/** The extension with this identifier, null if there is none. */
	public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
		Object[] e = extensions.get(oid);
		if (e == null)
			return null;
		String className;
		synchronized (X509Extensions.class) {
			className = IMPLEMENTATIONS.get(oid.getID());
		}
		try {
			V3Extension ext = className == null ? new UnknownExtension(oid)
					: (V3Extension) Class.forName(className).getDeclaredConstructor().newInstance();
			ext.setCritical((Boolean) e[0]);
			ext.init(DerCoder.decode((byte[]) e[1]));
			return ext;
		} catch (ReflectiveOperationException ex) {
			throw new X509ExtensionInitException("No implementation for extension " + oid.getID() + ": " + ex);
		} catch (CodingException | X509ExtensionException | RuntimeException ex) {
			throw new X509ExtensionInitException("Cannot parse extension " + oid.getID() + ": " + ex);
		}
	}

	public ASN1Object toASN1Object() throws X509ExtensionException {
		SEQUENCE seq = new SEQUENCE();
		for (Map.Entry<ObjectID, Object[]> e : extensions.entrySet()) {
			SEQUENCE ext = new SEQUENCE();
			ext.addComponent(e.getKey());
			if ((Boolean) e.getValue()[0])
				ext.addComponent(new BOOLEAN(true));
			ext.addComponent(new OCTET_STRING((byte[]) e.getValue()[1]));
			seq.addComponent(ext);
		}
		return seq;
	}
}
