/*
 * Exposes a Jena Model expansion step whose work, like equals, hashCode, toString and clone, is
 * done by Clojure functions in rdfa.adapter.jena. These functions are reached through private
 * expander-* Vars, and each is called with this as its first argument. Loading the class loads
 * that namespace. No instance fields are declared, so there is no per-instance state. Unbound
 * Object-method Vars fall back to Object, while expand throws UnsupportedOperationException.
 */
package rdfa.adapter.jena;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Var;

import com.hp.hpl.jena.rdf.model.Model;

public class VocabExpander {
    private final static Var expandVar =
        Var.internPrivate("rdfa.adapter.jena", "expander-expand");
    private final static Var equalsVar =
        Var.internPrivate("rdfa.adapter.jena", "expander-equals");
    private final static Var toStringVar =
        Var.internPrivate("rdfa.adapter.jena", "expander-toString");
    private final static Var hashCodeVar =
        Var.internPrivate("rdfa.adapter.jena", "expander-hashCode");
    private final static Var cloneVar =
        Var.internPrivate("rdfa.adapter.jena", "expander-clone");

    static {
        IFn load = RT.var("clojure.core", "load");
        load.invoke("/rdfa/adapter/jena");
    }

    /**
     * Checked throwables such as CloneNotSupportedException from Object.clone pass through rethrow
     * unwrapped.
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
	return (hashCodeFn != null 
            ? ((Number) hashCodeFn.invoke(this)).intValue() : super.hashCode());
    }

    public String toString() {
	IFn toStringFn = (toStringVar.isBound() ? (IFn) toStringVar.get() : null);
	return (toStringFn != null 
            ? (String) toStringFn.invoke(this) 
            : super.toString());
    }

    public boolean equals(Object other) {
	IFn equalsFn = (equalsVar.isBound() ? (IFn) equalsVar.get() : null);
	return (equalsFn != null 
            ? ((Boolean) equalsFn.invoke(this, other)).booleanValue() 
            : super.equals(other));
    }

    /**
     * The function's result is cast to Model, so it must return a Model or nil.
     */
    public Model expand(Model model) {
	IFn expandFn = (expandVar.isBound() ? (IFn) expandVar.get() : null);
	if (expandFn != null) {
	    return (Model) expandFn.invoke(this, model);
	} else {
	    throw new UnsupportedOperationException(
                    "expand"
		   + " (rdfa.adapter.jena/expander-expand not defined?)");
	}
    }

    /**
     * Uses the same unchecked-cast idiom as the reader: throw rethrow(ex) rethrows any Throwable
     * without declaring it.
     */
    private static <T extends Throwable> 
        RuntimeException rethrow(Throwable t) throws T {
	throw (T) t;
    }
}
