/*
 * Parses each input into a DOM, selects every node of the document as an XPath node set, and
 * serializes that set with CanonicalXMLSerializerImpl. The resulting UTF-8 text is compared with
 * the expected canonical form, once with comments dropped and once with them kept. IXSILInit is
 * loaded once before any parsing.
 */
package iaik.ixsil.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.ixsil.init.IXSILInit;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/** Examples 3.1, 3.3 and 3.5 of the Canonical XML 1.0 recommendation. */
class CanonicalXMLSerializerImplTest {

    @BeforeAll
    static void init() throws Exception {
        IXSILInit.init(new URI("init.properties"));
    }

    static String c14n(String xml, boolean omitComments) throws Exception {
        Document doc = DOMUtils.createDocumentFromXMLInstance(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, 1, null, null);
        XPathUtilsInterface xp = XPathUtilsInterface.getInstance();
        // Selecting every descendant node, every attribute and every namespace node yields the
        // whole document as a node set; this is how whole-document canonicalization is given to a
        // node-set serializer.
        xp.setupContext("(.//. | .//@* | .//namespace::*)", doc, null, null);
        NodeList nodes = xp.selectNodeSet(doc);
        // omitComments true drops comment nodes from the output; the serialized stream is read
        // fully and decoded as UTF-8.
        return new String(CanonicalXMLSerializerImpl.getCanonicalXMLSerializer(nodes, omitComments).serialize()
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void specExamples() throws Exception {
        String comments = "<?xml version=\"1.0\"?>\n\n<?xml-stylesheet   href=\"doc.xsl\"\n   type=\"text/xsl\"   ?>\n\n"
                + "<doc>Hello, world!<!-- Comment 1 --></doc>\n\n<?pi-without-data     ?>\n\n<!-- Comment 2 -->\n\n<!-- Comment 3 -->\n";
        String pi = "<?xml-stylesheet href=\"doc.xsl\"\n   type=\"text/xsl\"   ?>\n";
        // The XML declaration goes, whitespace outside the root becomes one newline between
        // top-level nodes, and the PI's leading spaces collapse to one while its trailing spaces
        // stay. With comments omitted, nothing follows the last PI.
        assertEquals(pi + "<doc>Hello, world!</doc>\n<?pi-without-data?>", c14n(comments, true));
        // Kept comments each sit on their own line, with a newline before them after the root and
        // none after the last one.
        assertEquals(pi + "<doc>Hello, world!<!-- Comment 1 --></doc>\n<?pi-without-data?>\n<!-- Comment 2 -->\n<!-- Comment 3 -->",
                c14n(comments, false));

        String tags = "<!DOCTYPE doc [<!ATTLIST e9 attr CDATA \"default\">]>\n<doc>\n   <e1   />\n   <e2   ></e2>\n"
                + "   <e3   name = \"elem3\"   id=\"elem3\"   />\n   <e4   name=\"elem4\"   id=\"elem4\"   ></e4>\n"
                + "   <e5 a:attr=\"out\" b:attr=\"sorted\" attr2=\"all\" attr=\"I'm\"\n      xmlns:b=\"http://www.ietf.org\"\n"
                + "      xmlns:a=\"http://www.w3.org\"\n      xmlns=\"http://example.org\"/>\n"
                + "   <e6 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n      <e7 xmlns=\"http://www.ietf.org\">\n"
                + "         <e8 xmlns=\"\" xmlns:a=\"http://www.w3.org\">\n            <e9 xmlns=\"\" xmlns:a=\"http://www.ietf.org\"/>\n"
                + "         </e8>\n      </e7>\n   </e6>\n</doc>";
        assertEquals("<doc>\n   <e1></e1>\n   <e2></e2>\n   <e3 id=\"elem3\" name=\"elem3\"></e3>\n"
                + "   <e4 id=\"elem4\" name=\"elem4\"></e4>\n   <e5 xmlns=\"http://example.org\" xmlns:a=\"http://www.w3.org\" "
                + "xmlns:b=\"http://www.ietf.org\" attr=\"I'm\" attr2=\"all\" b:attr=\"sorted\" a:attr=\"out\"></e5>\n"
                + "   <e6 xmlns:a=\"http://www.w3.org\">\n      <e7 xmlns=\"http://www.ietf.org\">\n         <e8 xmlns=\"\">\n"
                + "            <e9 xmlns:a=\"http://www.ietf.org\" attr=\"default\"></e9>\n         </e8>\n      </e7>\n"
                + "   </e6>\n</doc>", c14n(tags, true));

        String entities = "<!DOCTYPE doc [\n<!ATTLIST doc attrExtEnt ENTITY #IMPLIED>\n<!ENTITY ent1 \"Hello\">\n"
                + "<!ENTITY ent2 \"world\">\n<!ENTITY entExt SYSTEM \"earth.gif\" NDATA gif>\n<!NOTATION gif SYSTEM \"viewgif.exe\">\n]>\n"
                + "<doc attrExtEnt=\"entExt\">\n   &ent1;, &ent2;!\n</doc>\n\n<!-- Let world.txt contain \"world\" -->";
        // Internal entity references are replaced by their text, the DOCTYPE disappears, and the
        // trailing comment is dropped because comments are omitted.
        assertEquals("<doc attrExtEnt=\"entExt\">\n   Hello, world!\n</doc>", c14n(entities, true));
    }
}
