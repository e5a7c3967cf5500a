/*
 * Tests the XML helpers directly, without booting the framework: parsing, characteristic lookup,
 * error documents, combining results, and encrypting and decrypting marked parm values.
 * XmlDocument and ProvisioningDoc parse text, Characteristic and XmlFacade read from and rebuild
 * the parsed documents, and combineXml joins several of them back under one root. The encryption
 * test generates its own RSA key pair rather than using the service's key.
 */
package com.symbol.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.symbol.provisioning.ProvisioningDoc;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlToolkitTest {

    /**
     * The SSID holds an escaped '&', so the tests can check that it is unescaped on reading and
     * escaped again on writing.
     */
    private static final String REQUEST = "<wap-provisioningdoc>"
            + "<characteristic type=\"Clock\"><parm name=\"TimeZone\" value=\"GMT+1\"/></characteristic>"
            + "<characteristic type=\"Wi-Fi\"><parm name=\"SSID\" value=\"a&amp;b\"/></characteristic>"
            + "</wap-provisioningdoc>";

    @Test
    public void parsesQueriesBuildsErrorsAndCombines() {
        XmlDocument doc = XmlDocument.parse(REQUEST);
        assertEquals(Arrays.asList("Clock", "Wi-Fi"), Arrays.asList(new Characteristic(doc).getCharacteristicNames()));
        assertEquals("a&b", XmlFacade.getParamValue(doc, "SSID"));
        // Lookup ignores letter case, so "wi-fi" finds Wi-Fi, which comes back wrapped in its own
        // wap-provisioningdoc root.
        assertEquals("<wap-provisioningdoc><characteristic type=\"Wi-Fi\"><parm name=\"SSID\" value=\"a&amp;b\"/>"
                + "</characteristic></wap-provisioningdoc>", XmlFacade.getCharacteristicXml(doc, "wi-fi"));

        // extractXml turns the characteristic into a characteristic-error with the given desc and
        // keeps its parms inside.
        String error = XmlFacade.extractXml(new XmlDocument(XmlFacade.getCharacteristicXml(doc, "Clock")), "Clock", "refused");
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"Clock\" desc=\"refused\">"
                + "<parm name=\"TimeZone\" value=\"GMT+1\"/></characteristic-error></wap-provisioningdoc>", error);
        assertEquals(Arrays.asList("Clock"), Arrays.asList(XmlFacade.getCharacteristicErrors(XmlDocument.parse(error))));

        // combineXml skips the null entry and joins the remaining characteristics in array order
        // under one root.
        String combined = XmlFacade.combineXml(new XmlDocument[] {XmlDocument.parse(error), null,
                new XmlDocument(XmlFacade.getCharacteristicXml(doc, "Wi-Fi"))});
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"Clock\" desc=\"refused\">"
                + "<parm name=\"TimeZone\" value=\"GMT+1\"/></characteristic-error><characteristic type=\"Wi-Fi\">"
                + "<parm name=\"SSID\" value=\"a&amp;b\"/></characteristic></wap-provisioningdoc>", combined);
    }

    @Test
    public void errorDocumentsForEmptyMalformedAndCharacteristicLessInput() {
        assertFalse(new ProvisioningDoc("").isValid());
        assertNull(XmlDocument.parse(""));

        // For a root other than wap-provisioningdoc, ProvisioningDoc reports it as malformed,
        // while fromString and parse return null.
        ProvisioningDoc malformed = new ProvisioningDoc("<other><characteristic type=\"A\"/></other>");
        assertTrue(malformed.toString().contains("type=\"XmlParser Syntax Error\" desc=\"is malformed\""));
        assertNull(ProvisioningDoc.fromString("<other/>"));
        assertNull(XmlDocument.parse("<other/>"));

        XmlDocument empty = XmlDocument.parse("<wap-provisioningdoc/>");
        // A root with no characteristic becomes an error characteristic whose type reads XmlParser
        // Semantic Error.
        assertEquals("XmlParser Semantic Error", new Characteristic(empty).getCharacteristicNames()[0]);
        assertTrue(empty.toString().contains("desc=\"has no characteristic\""));

        // an unknown element inside a query is reported, not cut off unclosed
        ProvisioningDoc badQuery = new ProvisioningDoc("<wap-provisioningdoc><characteristic-query type=\"A\">"
                + "<other/></characteristic-query></wap-provisioningdoc>");
        assertEquals("<wap-provisioningdoc><characteristic-error type=\"recurse\" desc=\"returns null\"/>"
                + "</wap-provisioningdoc>", badQuery.toString());

        // ProvisioningDoc re-emits a parm value escaped as it was read
        String xml = "<wap-provisioningdoc><characteristic type=\"A\">"
                + "<parm name=\"P\" value=\"&quot;a&amp;b&lt;c\"/></characteristic></wap-provisioningdoc>";
        // The quote, ampersand and less-than entities survive parsing and toString unchanged.
        assertEquals(xml, new ProvisioningDoc(xml).toString());
    }

    @Test
    public void markedParameterRoundTrip() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key works on 256-byte blocks, so a single block cannot hold the
        // 300-character value used further down.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String query = "<wap-provisioningdoc><characteristic-query type=\"Wi-Fi\"/></wap-provisioningdoc>";
        String answer = "<wap-provisioningdoc><characteristic type=\"Wi-Fi\"><parm name=\"Key\" value=\"secret\"/>"
                + "<parm name=\"SSID\" value=\"open\"/></characteristic></wap-provisioningdoc>";

        // The last argument is the request; because it is a query, Key is encrypted with the
        // public key while SSID, which is not listed, stays plain.
        String encrypted = XmlFacade.encryptParams("0", answer, Arrays.asList("Key"), pair.getPublic(), query);
        assertTrue(encrypted.contains("<parm name=\"Key\" value=\"&amp;#127 0 &amp;#127"));
        assertTrue(encrypted.contains("<parm name=\"SSID\" value=\"open\"/>"));
        assertFalse(encrypted.contains("secret"));
        // Decrypting with the matching private key restores the exact answer.
        assertEquals(answer, XmlFacade.decryptParams("0", encrypted, Arrays.asList("Key"), pair.getPrivate()));

        // not a query: the answer gets back the request's own marked value
        String restored = XmlFacade.encryptParams("0", answer, Arrays.asList("Key"), pair.getPublic(), encrypted);
        assertEquals(encrypted, restored);

        // a value of 245 bytes or more takes the AES branch
        String longValue = new String(new char[300]).replace('\0', 'x');
        String longAnswer = answer.replace("secret", longValue);
        String aes = XmlFacade.encryptParams("0", longAnswer, Arrays.asList("Key"), pair.getPublic(), query);
        // This marker carries 1 where the short value's marker carries 0, and decryption still
        // restores the long value.
        assertTrue(aes.contains("&amp;#127 1 "));
        assertNotEquals(longAnswer, aes);
        assertEquals(longAnswer, XmlFacade.decryptParams("0", aes, Arrays.asList("Key"), pair.getPrivate()));

        // a key that cannot encrypt fails the answer instead of writing "null" into it
        KeyPair ec = KeyPairGenerator.getInstance("EC").generateKeyPair();
        assertNull(XmlFacade.encryptParams("0", answer, Arrays.asList("Key"), ec.getPublic(), query));
    }
}
