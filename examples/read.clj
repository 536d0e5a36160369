;; Plays the Jena program's part: registers RDFaReader for the language "RDFA", reads the file
;; named on the command line through its file: URL and writes the triples to stdout as
;; N-Triples; with --expand after the path it writes the vocabulary-expanded model instead.
(import '(com.hp.hpl.jena.rdf.model ModelFactory)
        '(com.hp.hpl.jena.rdf.model.impl RDFReaderFImpl)
        '(rdfa.adapter.jena VocabExpander))

(RDFReaderFImpl/setBaseReaderClassName "RDFA" "rdfa.adapter.jena.RDFaReader")

(let [[path option] *command-line-args*
      url (str (.toURI (.getAbsoluteFile (java.io.File. path))))
      model (.read (ModelFactory/createDefaultModel) url "RDFA")]
  (.write (if (= option "--expand") (.expand (VocabExpander.) model) model)
          System/out "N-TRIPLE"))
