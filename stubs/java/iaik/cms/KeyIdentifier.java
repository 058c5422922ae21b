// Stand-in for the missing IAIK interface iaik.cms.KeyIdentifier: names a recipient's key. The pkcs7 stand-in's
// IssuerAndSerialNumber is one; EnvelopedDataStream.getRecipientInfoIndex picks the recipient it names.
package iaik.cms;

public interface KeyIdentifier {
}
