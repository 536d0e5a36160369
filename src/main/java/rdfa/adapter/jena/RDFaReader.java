/*
 * Implements Jena's RDFReader by forwarding calls to Clojure functions in the rdfa.adapter.jena
 * namespace. Each function is reached through a private Var named after its method, and each
 * method passes this as the function's first argument. Loading the class loads that namespace, and
 * the constructor requires parser-init and keeps part of its result as state. When a Var is
 * unbound, clone, hashCode, toString and equals fall back to Object, and the other methods throw
 * UnsupportedOperationException. Each read overload first tries a signature-specific function,
 * then the generic parser-read.
 */
package rdfa.adapter.jena;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFReader;

import java.io.InputStream;
import java.io.Reader;

public class RDFaReader implements RDFReader {
    /**
     * These Vars are looked up by name when the class loads but may be unbound; every call tests
     * isBound, so a function bound later is picked up.
     */
    private final static Var initVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-init");
    private final static Var setPropertyVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-setProperty");
    private final static Var readVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-read");
    private final static Var setErrorHandlerVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-setErrorHandler");
    private final static Var equalsVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-equals");
    private final static Var toStringVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-toString");
    private final static Var hashCodeVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-hashCode");
    private final static Var cloneVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-clone");
    private final static Var readModelStringVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-read-Model-String");
    private final static Var readModelInputStreamStringVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-read-Model-InputStream-String");
    private final static Var readModelReaderStringVar =
        Var.internPrivate("rdfa.adapter.jena", "parser-read-Model-Reader-String");

    static {                    
        // Runs once at class initialisation so the parser-* functions exist before any constructor
        // or method looks them up.
        IFn load = RT.var("clojure.core", "load");  
        load.invoke("/rdfa/adapter/jena");
    }

    /**
     * Assigned only in the constructor; the Clojure functions receive the instance and can read
     * this field.
     */
    public final Object state;

    public RDFaReader() {
	// parser-init takes no arguments and must return an indexable sequence of at least two
	// elements; without it no instance can be made.
	IFn initFn = (initVar.isBound() ? (IFn) initVar.get() : null);
        if (initFn != null) {
	    Object result = initFn.invoke();
	    RT.nth(result, 0);

	    // the second element of the init result is the instance state
	    this.state = RT.nth(result, 1);
	} else {
	    throw new UnsupportedOperationException(
                    "rdfa.adapter.jena/parser-init not defined");
	}
    }

    /**
     * Throwables, including checked ones from Object.clone, are rethrown unchanged without being
     * wrapped.
     */
    public Object clone() {
	try {
	    IFn cloneFn = (cloneVar.isBound() ? (IFn) cloneVar.get() : null);
	    return (cloneFn != null ? cloneFn.invoke(this) : super.clone());
	} catch (Throwable ex) {
	    throw rethrow(ex);
	}
    }

    public int hashCode() {
	IFn hashCodeFn = (hashCodeVar.isBound() ? (IFn) hashCodeVar.get() : null);
	// Any Number result works; intValue narrows it, so a long keeps only its low 32 bits.
	return (hashCodeFn != null ? ((Number) hashCodeFn.invoke(this)).intValue() : super.hashCode());
    }

    public String toString() {
	IFn toStringFn = (toStringVar.isBound() ? (IFn) toStringVar.get() : null);
	return (toStringFn != null 
            ? (String) toStringFn.invoke(this) 
                : super.toString());
    }

    public boolean equals(Object other) {
	IFn equalsFn = (equalsVar.isBound() ? (IFn) equalsVar.get() : null);
	// A non-Boolean result throws ClassCastException, and nil throws NullPointerException when
	// unboxed.
	return (equalsFn != null 
            ? ((Boolean) equalsFn.invoke(this, other)).booleanValue() 
                : super.equals(other));
    }

    public Object setProperty(String name, Object value) {
	IFn setPropertyFn = (setPropertyVar.isBound() ? (IFn) setPropertyVar.get() : null);
        if (setPropertyFn != null) {
	    return setPropertyFn.invoke(this, name, value);
	} else {                             
	    throw new UnsupportedOperationException(
                    "setProperty"
		   + " (rdfa.adapter.jena/parser-setProperty not defined?)");
	}
    }

    public void read(Model model, Reader reader, String base) {
	// The generic parser-read fallback receives the same four arguments as the specific function.
	Var readVar = this.readModelReaderStringVar;
	IFn readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	if (readFn == null) {
	    readVar = this.readVar;
	    readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	    if (readFn == null) {
		throw new UnsupportedOperationException(
                        "read (rdfa.adapter.jena/parser-read not defined?)");
	    }
	}
	readFn.invoke(this, model, reader, base);
    }

    public void read(Model model, InputStream in, String base) {
	Var readVar = this.readModelInputStreamStringVar;
	IFn readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	if (readFn == null) {
	    readVar = this.readVar;
	    readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	    if (readFn == null) {
		throw new UnsupportedOperationException(
                        "read (rdfa.adapter.jena/parser-read not defined?)");
	    }
	}
	readFn.invoke(this, model, in, base);
    }

    /**
     * Here the fallback gets three arguments, so one parser-read serving every overload must
     * accept both arities.
     */
    public void read(Model model, String url) {
	Var readVar = this.readModelStringVar;
	IFn readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	if (readFn == null) {
	    readVar = this.readVar;
	    readFn = (readVar.isBound() ? (IFn) readVar.get() : null);
	    if (readFn == null) {
		throw new UnsupportedOperationException(
                        "read (rdfa.adapter.jena/parser-read not defined?)");
	    }
	}
	readFn.invoke(this, model, url);
    }

    public RDFErrorHandler setErrorHandler(RDFErrorHandler handler) {
	IFn setErrorHandlerFn = (setErrorHandlerVar.isBound() 
            ? (IFn) setErrorHandlerVar.get() : null);
        if (setErrorHandlerFn != null) {
	    return (RDFErrorHandler) setErrorHandlerFn.invoke(this, handler);
	} else {                             
	    throw new UnsupportedOperationException(
                    "setErrorHandler"
		   + " (rdfa.adapter.jena/parser-setErrorHandler not defined?)");
	}
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without being declared; the
     * RuntimeException return type is never produced but lets callers write throw rethrow(ex).
     */
    static private <T extends Throwable> 
        RuntimeException rethrow(Throwable t) throws T {
	throw (T) t;
    }
}
