/*
 * Tests IXSIL signing and verification against the JDK's javax.xml.crypto implementation:
 * signatures made here must validate in the JDK, signatures from either side must verify here, and
 * changes to signed content or to the signature value must fail with distinct message ids.
 * newSignature and addReference build a signature with inclusive c14n, SHA-1 references and a
 * KeyValue, and sign produces enveloped or enveloping RSA or DSA signatures from them. Keys are
 * generated once in init. The XSLT test sets the JVM-wide TransformerFactory property for the JDK
 * side and clears it afterwards.
 */
package iaik.ixsil.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.ixsil.algorithms.DigestAlgorithmImplSHA1;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithmImplDSA;
import iaik.ixsil.algorithms.SignatureAlgorithmImplRSA;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplEnvelopedSignature;
import iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML;
import iaik.ixsil.algorithms.TransformImplXPath;
import iaik.ixsil.algorithms.TransformImplXSLT;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.KeyProviderImplKeyValue;
import com.solrator.toolkit.security.provider.Initializer;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

class SignatureTest {

    /**
     * Element a holds a CDATA section and the root holds a comment; canonicalisation rewrites or
     * drops both, so the JDK and IXSIL must agree on how.
     */
    static final String DOC = "<doc xmlns:x=\"urn:x\"><x:a Id=\"a1\">data <![CDATA[100]]> EUR</x:a><!-- c --></doc>";

    /**
     * Copies x:a into an out element, with one attribute taken from its Id and one literal
     * attribute.
     */
    static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" "
            + "xmlns:x=\"urn:x\"><xsl:template match=\"/\"><out a=\"{//x:a/@Id}\" b=\"lit\"><xsl:copy-of select=\"//x:a\"/>"
            + "</out></xsl:template></xsl:stylesheet>";

    static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM");

    /**
     * The system property the JDK reads to choose its XSLT TransformerFactory.
     */
    static final String TRANSFORMER_FACTORY = "javax.xml.transform.TransformerFactory";

    /**
     * newSignature tells the key pairs apart by identity: rsa gets RSA, and any other pair gets
     * DSA.
     */
    static KeyPair rsa, dsa;

    /** Takes the key of the KeyValue. */
    static final KeySelector KEY_VALUE = new KeySelector() {
        // Takes the first KeyInfo item as a KeyValue; any failure, such as a first item of another
        // type, is rethrown as KeySelectorException.
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
            try {
                java.security.PublicKey key = ((KeyValue) keyInfo.getContent().get(0)).getPublicKey();
                // KeySelectorResult has the single method getKey, so a lambda that returns the key
                // can serve as one.
                return () -> key;
            } catch (Exception e) {
                throw new KeySelectorException(e);
            }
        }
    };

    @BeforeAll
    static void init() throws Exception {
        // IXSIL is initialised from init.properties before the providers are set and the keys are
        // made.
        IXSILInit.init(new URI("init.properties"));
        Initializer.getInstance().setProviders(1);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        rsa = gen.generateKeyPair();
        gen = KeyPairGenerator.getInstance("DSA");
        gen.initialize(1024);
        dsa = gen.generateKeyPair();
    }

    /**
     * IXSIL's parser, used for every document except the JDK-signed one built through jdkParse.
     */
    static Document parse(String xml) throws Exception {
        return DOMUtils.createDocumentFromXMLInstance(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null,
                1, null, null);
    }

    /** Parses as a caller of the JDK would, keeping CDATA sections. */
    static Document jdkParse(String xml) throws Exception {
        // Namespace awareness is needed by the JDK's signature API and by lookups by namespace.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String serialize(Document doc) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMUtils.serializeDocument(doc, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Starts a signature with c14n, the key's signature algorithm and its KeyValue. */
    static SignerSignature newSignature(Signer signer, KeyPair keys) throws Exception {
        SignerSignature signature = signer.getSignature();
        SignatureAlgorithm alg = keys == rsa ? new SignatureAlgorithmImplRSA() : new SignatureAlgorithmImplDSA();
        alg.setSignerKey(keys.getPrivate());
        signature.getSignerSignedInfo().setCanonicalizationAlgorithm(new TransformImplCanonicalXML());
        signature.getSignerSignedInfo().setSignatureAlgorithm(alg);
        // The KeyValue provider puts the public key into KeyInfo, and KEY_VALUE reads it back when
        // the JDK validates.
        KeyManagerImpl keyManager = new KeyManagerImpl(signer.getDocument());
        KeyProviderImplKeyValue keyValue = new KeyProviderImplKeyValue(signer.getDocument());
        keyValue.setVerifierKey(keys.getPublic());
        keyManager.addKeyProvider(keyValue);
        signature.setKeyManager(keyManager);
        return signature;
    }

    /**
     * Each reference digests with SHA-1; "" means the whole document, and "#object" means the
     * element with that Id.
     */
    static SignerReference addReference(SignerSignature signature, String uri) throws Exception {
        SignerReference reference = signature.getSignerSignedInfo().createReference();
        reference.setURI(new URI(uri));
        reference.setDigestAlgorithm(new DigestAlgorithmImplSHA1());
        signature.getSignerSignedInfo().addReference(reference);
        return reference;
    }

    static String sign(KeyPair keys, boolean enveloped) throws Exception {
        Signer signer;
        SignerSignature signature;
        if (enveloped) {
            // The first text node of the parsed a element is then split after its second
            // character, giving "da" and the rest.
            Document doc = parse(DOC);
            // text split over adjacent nodes, as the DOM API may build it, is signed whole
            ((Text) doc.getElementsByTagNameNS("urn:x", "a").item(0).getFirstChild()).splitText(2);
            signer = new Signer(doc, null, doc.getDocumentElement());
            signature = newSignature(signer, keys);
            // The enveloped transform at index 0 leaves the Signature element out of the digest of
            // the whole document.
            addReference(signature, "").insertTransformAt(new TransformImplEnvelopedSignature(), 0);
        } else {
            // Enveloping: the signer starts from a base URI, and the parsed DOC root is wrapped in
            // a dsig Object with Id "object", which is referenced as "#object".
            signer = new Signer(new URI("file:/signature.xml"));
            signature = newSignature(signer, keys);
            Object object = signature.createObject(parse(DOC).getDocumentElement());
            object.setId("object");
            signature.addObject(object);
            addReference(signature, "#object");
        }
        signature.sign();
        return serialize(signer.getDocument());
    }

    static boolean jdkValidates(String xml) throws Exception {
        Document doc = parse(xml);
        // The first Signature element in the XML signature namespace.
        Element signature = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext context = new DOMValidateContext(KEY_VALUE, signature);
        // With secure validation on, the JDK can refuse algorithms and transforms that these tests
        // use, such as XSLT.
        context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // Returns true only if the signature value and every reference digest check out.
        return JDK.unmarshalXMLSignature(context).validate(context);
    }

    /**
     * Parses with IXSIL and throws on any verification failure.
     */
    static void verify(String xml) throws Exception {
        new Verifier(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, null, null).getSignature()
                .verify();
    }

    static String verifyError(String xml) {
        // Returns the message id, so callers can tell a digest failure from a value failure.
        return assertThrows(SignatureException.class, () -> verify(xml)).getMessageId();
    }

    /** Changes one character of the SignatureValue. */
    static String tamperValue(String xml) {
        // i lands five characters past the end of the first "SignatureValue>", inside the value's
        // text; swapping in A or B keeps it valid base64 but changes it.
        int i = xml.indexOf("SignatureValue>") + 20;
        return xml.substring(0, i) + (xml.charAt(i) == 'A' ? 'B' : 'A') + xml.substring(i + 1);
    }

    /** Signs with the JDK: enveloped, c14n, RSA-SHA1, KeyValue. */
    static String jdkSign(Document doc, List<Transform> transforms) throws Exception {
        // One reference to the whole document, with SHA-1 and the caller's transforms.
        Reference reference = JDK.newReference("", JDK.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
        SignedInfo signedInfo = JDK.newSignedInfo(
                JDK.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                JDK.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(reference));
        KeyInfoFactory kif = JDK.getKeyInfoFactory();
        XMLSignature signature = JDK.newXMLSignature(signedInfo,
                kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(rsa.getPublic()))));
        // The signature is appended under the root element with the ds prefix.
        DOMSignContext context = new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement());
        context.setDefaultNamespacePrefix("ds");
        signature.sign(context);
        return serialize(doc);
    }

    @Test
    void signEnvelopedAndEnvelopingWithRsaAndDsa() throws Exception {
        // Four cases: each key pair, both enveloped and enveloping.
        for (KeyPair keys : new KeyPair[] { rsa, dsa })
            for (boolean enveloped : new boolean[] { true, false })
                assertTrue(jdkValidates(sign(keys, enveloped)), (keys == rsa ? "RSA" : "DSA") + " enveloped " + enveloped);
    }

    @Test
    void aSecondKeyManagerReplacesTheKeyInfo() throws Exception {
        Document doc = parse(DOC);
        Signer signer = new Signer(doc, null, doc.getDocumentElement());
        // The DSA key manager set here is overridden by the RSA one; KEY_VALUE reads only the
        // first KeyInfo item, so validation passes only if that item is the RSA key.
        newSignature(signer, dsa);
        SignerSignature signature = newSignature(signer, rsa);
        addReference(signature, "").insertTransformAt(new TransformImplEnvelopedSignature(), 0);
        signature.sign();
        assertTrue(jdkValidates(serialize(doc)));
    }

    @Test
    void aManifestTakesAReferenceOnceItsUriIsSet() throws Exception {
        Document doc = parse(DOC);
        // A manifest on a new dsig:Manifest element; addReference refuses a reference without a
        // URI and, once the reference has one, returns that same reference.
        ManifestImpl manifest = new ManifestImpl(doc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:Manifest"),
                new ResolverParameters(), true);
        SignerReference reference = manifest.createReference();
        assertThrows(iaik.ixsil.exceptions.ManifestException.class, () -> manifest.addReference(reference));
        reference.setURI(new URI("#x"));
        assertEquals(reference, manifest.addReference(reference));
    }

    @Test
    void verifyAcceptsSignaturesAndRejectsChanges() throws Exception {
        // jdkParse keeps the CDATA section, so the JDK signs DOC as a JDK caller would parse it,
        // using only the enveloped transform.
        String jdkSigned = jdkSign(jdkParse(DOC), Collections.singletonList(
                JDK.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)));
        // The JDK signature plus the four IXSIL ones, each verified as is and after two kinds of
        // change.
        for (String xml : new String[] { jdkSigned, sign(rsa, true), sign(rsa, false), sign(dsa, true), sign(dsa, false) }) {
            verify(xml);
            // Changing EUR to USD inside x:a alters referenced content, whether x:a is in the
            // document or inside the enveloping Object, and gives Signature.09; a changed value
            // gives Signature.10.
            assertEquals("Signature.09", verifyError(xml.replace("EUR</x:a>", "USD</x:a>")));
            assertEquals("Signature.10", verifyError(tamperValue(xml)));
        }
    }

    @Test
    void xpathXsltAndExclusiveC14nGiveTheJdkDigest() throws Exception {
        // Both stacks digest the whole document through an XPath filter that keeps x:a and its
        // content, then the XSLT above, then exclusive c14n; equal digests show that the same
        // octets came out.
        Document doc = parse(DOC);
        Signer signer = new Signer(doc, null, doc.getDocumentElement());
        SignerSignature signature = newSignature(signer, rsa);
        SignerReference reference = addReference(signature, "");
        TransformImplXPath xpath = new TransformImplXPath();
        xpath.setXPath("ancestor-or-self::x:a");
        xpath.addNSDeclaration("x", new URI("urn:x"));
        TransformImplXSLT xslt = new TransformImplXSLT();
        xslt.setStyleSheet(parse(XSL).getDocumentElement(), null);
        reference.insertTransformAt(xpath, 0);
        reference.insertTransformAt(xslt, 1);
        reference.insertTransformAt(new TransformImplExclusiveCanonicalXML(), 2);
        signature.sign();
        // Base64 text is ASCII, so ISO-8859-1 yields its bytes unchanged; the first DigestValue
        // belongs to this signature's only reference.
        byte[] digest = Utils.base64Decode(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0)
                .getTextContent().getBytes(StandardCharsets.ISO_8859_1));

        // The JDK signs a document from the same parser as the IXSIL side, not from jdkParse.
        Document jdkDoc = parse(DOC);
        String jdkSigned;
        // the JDK signs and validates as in a JVM without Xalan: its validator takes the JVM-wide XSLT processor
        System.setProperty(TRANSFORMER_FACTORY, "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
        // jdkSign reads the transforms in list order: XPath, then XSLT, then exclusive c14n,
        // matching the IXSIL indexes 0 to 2.
        try {
            jdkSigned = jdkSign(jdkDoc, List.of(
                    JDK.newTransform(Transform.XPATH,
                            new XPathFilterParameterSpec("ancestor-or-self::x:a", Map.of("x", "urn:x"))),
                    JDK.newTransform(Transform.XSLT,
                            new XSLTTransformParameterSpec(new DOMStructure(parse(XSL).getDocumentElement()))),
                    JDK.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)));
            // The IXSIL-signed document must also validate in the JDK while its built-in XSLT
            // processor is selected.
            assertTrue(jdkValidates(serialize(doc)));
        } finally {
            // Cleared in finally, so later code falls back to the default TransformerFactory
            // lookup.
            System.clearProperty(TRANSFORMER_FACTORY);
        }
        byte[] jdkDigest = Utils.base64Decode(jdkDoc.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestValue").item(0)
                .getTextContent().getBytes(StandardCharsets.ISO_8859_1));
        // Compares the digests of the two stacks byte for byte.
        assertArrayEquals(jdkDigest, digest);
        // The JDK's signature is then verified by IXSIL, with the property already cleared.
        verify(jdkSigned);
    }
}
