package iaik.x509.extensions.netscape;

import iaik.asn1.ASN1Object;
import iaik.asn1.IA5String;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

/**
 * It has the following syntax:
 * <PRE>
 * NetscapeComment ::= IA5STRING
 * </PRE>
 */
public class NetscapeComment extends V3Extension {

  private String comment;

  public String toString() {
    // A null comment prints as "null".
    return "NetscapeComment: " + comment + "\n";
  }

  public int hashCode() {
    // Hashes only the shared static OID, so every NetscapeComment instance gets the same hash code
    // whatever its comment.
    return oid.hashCode();
  }


  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }


  // returns the Value of the Extension as an ASN.1 structure
  public ASN1Object toASN1Object() {
    // Encodes the comment as-is; a null comment set through the no-arg constructor or setComment
    // is passed straight to IA5String.
    return new IA5String(comment);
  }

  public void init(ASN1Object extension) {
    // Assumes the extension value is an IA5String whose getValue() yields a String; any other
    // ASN.1 type makes this cast throw ClassCastException.
    comment = (String) extension.getValue();
  }

  /**
   *  ObjectID for NetscapeComment is "2.16.840.1.113730.1.13"
   */
  public static ObjectID oid = new ObjectID("2.16.840.1.113730.1.13",
    "NetscapeComment");

  /**
   * Returns the the ObjectID of the NetscapeComment extension.
   * @return the ObjectID of the NetscapeComment extension.
   */
  public ObjectID getObjectID() {
    return oid;
  }


  /**
   *  Creates a new instance of a netscape_comment extension
   *
   *  @param Comment new comment
   */
  public NetscapeComment(String Comment) {
    comment = Comment;
  }


  /**
   *  Creates a new instance of NetscapeComment
   */
  public NetscapeComment() {
  }

}
