/*
 * Checks that VocabExpander adds the triples entailed by a page's RDFa vocabulary while leaving
 * its input model unchanged. A helper writes XHTML files into a temporary folder; one serves as
 * the vocabulary, declaring a subproperty, a subclass and an equivalent class. The document points
 * to it with vocab, and also to a file that is never written.
 */
package rdfa.adapter.jena;

import static org.junit.Assert.*;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.impl.RDFReaderFImpl;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VocabExpanderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    File write(String name, String body) throws Exception {
        File file = folder.newFile(name);
        // The body argument continues the open body tag, so it must begin with attributes or a
        // closing >.
        Files.write(file.toPath(), ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body" + body
            + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test public void expandAddsEntailedTriplesButNoVocabularyTriple() throws Exception {
        RDFReaderFImpl.setBaseReaderClassName("RDFA", "rdfa.adapter.jena.RDFaReader");
        String vocab = write("vocab.html", ">"
            + "<p about=\"#nick\" rel=\"rdfs:subPropertyOf\" resource=\"#name\"></p>"
            + "<p about=\"#Dog\" rel=\"rdfs:subClassOf\" resource=\"#Animal\"></p>"
            + "<p about=\"#Animal\" rel=\"owl:equivalentClass\" resource=\"#Beast\"></p>").toURI() + "#";
        // This file is never created, so expansion must cope with a vocabulary it cannot load.
        String missing = new File(folder.getRoot(), "missing.html").toURI() + "#";
        File doc = write("doc.html", " vocab=\"" + vocab + "\">"
            + "<p about=\"#rex\" typeof=\"Dog\" property=\"nick\">Rex</p><p vocab=\"" + missing + "\"></p>");
        Model model = ModelFactory.createDefaultModel().read(doc.toURI().toString(), "RDFA");
        long size = model.size();

        Model expanded = new VocabExpander().expand(model);
        Resource rex = expanded.createResource(doc.toURI() + "#rex");
        assertTrue(expanded.contains(rex, expanded.createProperty(vocab + "name"), "Rex"));
        assertTrue(expanded.contains(rex, RDF.type, expanded.createResource(vocab + "Animal")));
        assertTrue(expanded.contains(rex, RDF.type, expanded.createResource(vocab + "Beast")));
        assertTrue(expanded.containsAll(model));
        // Exactly three statements are added: rex gets name through nick, Animal through Dog's
        // subclass link, and Beast through the equivalence; no triple recording the vocabulary
        // itself is counted, and the input keeps its size.
        assertEquals(expanded.toString(), size + 3, expanded.size());
        assertEquals(size, model.size());
    }
}
