// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class CompositeType extends DerivedType {
	public static CompositeType dyn_cast(Type t) {
		return t instanceof CompositeType ? (CompositeType) t : null;
	}
}
