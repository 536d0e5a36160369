/*
 * Exercises the RDFa reader through Jena's reader registry: the class hook registers it under the
 * language name RDFA, and each test gets it through Model.read or Model.getReader. DOC is a small
 * RDFa 1.1 page whose three triples assertTriples rebuilds as N-Triples for a given base and
 * compares by isomorphism. The tests cover three input routes, setting a parser property before a
 * read, and delivery of parse problems to an error handler.
 */
package rdfa.adapter.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFReader;
import com.hp.hpl.jena.rdf.model.impl.RDFDefaultErrorHandler;
import com.hp.hpl.jena.rdf.model.impl.RDFReaderFImpl;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.semarglproject.rdf.rdfa.RdfaParser;
import org.semarglproject.vocab.RDFa;

public class RDFaReaderTest {
    static final String BASE = "http://example.org/doc.html";
    static final String DOC = "<html xmlns=\"http://www.w3.org/1999/xhtml\""
        + " prefix=\"ex: http://example.org/ns#\"><body>"
        + "<div about=\"#me\" typeof=\"ex:Person\"><span property=\"ex:name\">Alice</span>"
        + "<a rel=\"ex:homepage\" href=\"home.html\">home</a></div></body></html>";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass public static void register() {
        // Runs once before any test, so that every lookup of the language name RDFA resolves to
        // this class name.
        RDFReaderFImpl.setBaseReaderClassName("RDFA", "rdfa.adapter.jena.RDFaReader");
    }

    static void assertTriples(String base, Model model) {
        String me = "<" + base + "#me> ";
        String triples = me + "<" + RDF.type.getURI() + "> <http://example.org/ns#Person> .\n"
            + me + "<http://example.org/ns#name> \"Alice\" .\n"
            + me + "<http://example.org/ns#homepage> <" + URI.create(base).resolve("home.html") + "> .\n";
        Model expected = ModelFactory.createDefaultModel()
            .read(new StringReader(triples), null, "N-TRIPLE");
        // Isomorphism ignores statement order, and the model's own text becomes the failure
        // message.
        assertTrue(model.toString(), model.isIsomorphicWith(expected));
    }

    @Test public void readsReaderInputStreamAndUrl() throws Exception {
        assertTriples(BASE, ModelFactory.createDefaultModel()
            .read(new StringReader(DOC), BASE, "RDFA"));
        assertTriples(BASE, ModelFactory.createDefaultModel()
            .read(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)), BASE, "RDFA"));
        File file = folder.newFile("doc.html");
        Files.write(file.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
        // Reading by URL makes the file URL itself the base, so the expected triples are built
        // against that URL instead of BASE.
        String url = file.toURI().toString();
        assertTriples(url, ModelFactory.createDefaultModel().read(url, "RDFA"));
    }

    @Test public void setPropertyReturnsOldValueAndAppliesAtRead() {
        Model model = ModelFactory.createDefaultModel();
        RDFReader reader = model.getReader("RDFA");
        // No version has been set yet, so the first call must return null; the second must return
        // the 1.1 value it replaces, leaving 1.0 in force for the read.
        assertNull(reader.setProperty(RdfaParser.RDFA_VERSION_PROPERTY, RDFa.VERSION_11));
        assertEquals(RDFa.VERSION_11, reader.setProperty(RdfaParser.RDFA_VERSION_PROPERTY, RDFa.VERSION_10));
        reader.read(model, new StringReader(DOC), BASE);
        // RDFa 1.0 has no prefix attribute, so ex:Person is not expanded
        assertFalse(model.toString(), model.contains(null, RDF.type,
            model.createResource("http://example.org/ns#Person")));
    }

    @Test public void errorsReachTheErrorHandler() {
        Model model = ModelFactory.createDefaultModel();
        RDFReader reader = model.getReader("RDFA");
        final List<String> calls = new ArrayList<>();
        RDFErrorHandler handler = new RDFErrorHandler() {
            public void warning(Exception e) { calls.add("warning"); }
            public void error(Exception e) { calls.add("error"); }
            public void fatalError(Exception e) { calls.add("fatalError"); }
        };
        // The first swap must hand back Jena's default handler, and the second the handler just
        // installed.
        assertTrue(reader.setErrorHandler(handler) instanceof RDFDefaultErrorHandler);
        assertSame(handler, reader.setErrorHandler(handler));
        // The page uses an unknown prefix and leaves its elements unclosed; the test requires
        // exactly one warning, one error and one fatal error, in that order, with no exception
        // escaping read.
        reader.read(model, new StringReader("<html><body><p about=\"[nope:x]\" property=\"dc:title\">t</p>"), BASE);
        assertEquals(Arrays.asList("warning", "error", "fatalError"), calls);
        try {
            // A fresh reader keeps the default handler, which must turn the truncated document
            // into a JenaException.
            model.getReader("RDFA").read(model, new StringReader("<html>"), BASE);
            fail("the default handler lets a malformed document pass");
        } catch (JenaException expected) {
        }
    }
}
