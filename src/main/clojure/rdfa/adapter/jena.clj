(ns rdfa.adapter.jena
  "The Clojure side of RDFaReader and VocabExpander: each var here is one that they intern and
  call. Vars that they intern and this file leaves unbound fall back to Object's methods."
  (:import (com.hp.hpl.jena.rdf.model ModelFactory)
           (com.hp.hpl.jena.rdf.model.impl RDFDefaultErrorHandler)
           (com.hp.hpl.jena.reasoner.rulesys GenericRuleReasoner Rule)
           (com.hp.hpl.jena.shared JenaException)
           (org.semarglproject.jena.core.sink JenaSink)
           (org.semarglproject.rdf ParseException ProcessorGraphHandler)
           (org.semarglproject.rdf.rdfa RdfaParser)
           (org.semarglproject.source StreamProcessor)))

;; RDFaReader

(defn- parser-init []
  [[] (atom {:handler (RDFDefaultErrorHandler.) :properties {}})])

(defn- parser-setProperty [this name value]
  (get-in (first (swap-vals! (.state this) assoc-in [:properties name] value))
          [:properties name]))

(defn- parser-setErrorHandler [this handler]
  (:handler (first (swap-vals! (.state this) assoc :handler handler))))

(defn- processor
  "A StreamProcessor that writes into model, set up with the reader's properties, and whose
  warnings and errors go to the reader's error handler."
  [{:keys [handler properties]} model]
  (let [stream (StreamProcessor. (RdfaParser/connect (JenaSink/connect model)))]
    (doseq [[key value] properties]
      (.setProperty stream key value))
    (.setProperty stream StreamProcessor/PROCESSOR_GRAPH_HANDLER_PROPERTY
                  (reify ProcessorGraphHandler
                    (info [_ _ _])
                    (warning [_ _ message] (.warning handler (Exception. message)))
                    (error [_ _ message] (.error handler (Exception. message)))))
    stream))

(defn- parser-read
  "source is a Reader or an InputStream read against base, or, with no base, a URL that is
  opened and read with itself as base."
  ([this model url] (parser-read this model url url))
  ([this model source base]
   (let [state @(.state this)]
     (try (.process (processor state model) source base)
          (catch ParseException e (.fatalError (:handler state) e))))))

;; VocabExpander

(def ^:private uses-vocabulary "http://www.w3.org/ns/rdfa#usesVocabulary")

(def ^:private expansion-rules
  (Rule/parseRules
   (str "[(?p1 rdfs:subPropertyOf ?p2), (?x ?p1 ?y) -> (?x ?p2 ?y)]"
        "[(?p1 owl:equivalentProperty ?p2), (?x ?p1 ?y) -> (?x ?p2 ?y)]"
        "[(?p1 owl:equivalentProperty ?p2), (?x ?p2 ?y) -> (?x ?p1 ?y)]"
        "[(?c1 rdfs:subClassOf ?c2), (?x rdf:type ?c1) -> (?x rdf:type ?c2)]"
        "[(?c1 owl:equivalentClass ?c2), (?x rdf:type ?c1) -> (?x rdf:type ?c2)]"
        "[(?c1 owl:equivalentClass ?c2), (?x rdf:type ?c2) -> (?x rdf:type ?c1)]")))

(defn- vocabulary
  "The vocabulary at iri read with RDFaReader, or nil when it can't be read."
  [iri]
  (let [vocabulary (ModelFactory/createDefaultModel)]
    (try (.read (rdfa.adapter.jena.RDFaReader.) vocabulary iri)
         vocabulary
         (catch JenaException _ nil))))

(defn- expander-expand [this model]
  (let [vocabularies (ModelFactory/createDefaultModel)]
    (doseq [iri (iterator-seq (.listObjectsOfProperty model (.createProperty model uses-vocabulary)))]
      (some->> (vocabulary (str iri)) (.add vocabularies)))
    (let [inferred (ModelFactory/createInfModel (GenericRuleReasoner. expansion-rules)
                                                (ModelFactory/createUnion model vocabularies))]
      (doto (ModelFactory/createDefaultModel)
        (.add model)
        (.add (.getDeductionsModel inferred))))))
