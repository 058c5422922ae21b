// Stand-in for the missing IAIK class iaik.utils.RFC2253NameParser: parses an RFC 2253 string into a Name,
// with the JDK X500Principal parser.
package iaik.utils;

import iaik.asn1.structures.Name;

public class RFC2253NameParser {

	private final String name;

	public RFC2253NameParser(String name) {
		this.name = name;
	}

	public Name parse() throws RFC2253NameParserException {
		try {
			return new Name(name);
		} catch (IllegalArgumentException e) {
			throw new RFC2253NameParserException("Cannot parse name \"" + name + "\": " + e.getMessage());
		}
	}
}
