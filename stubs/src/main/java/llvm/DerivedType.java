// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class DerivedType extends Type {
	public static DerivedType dyn_cast(Type t) {
		return t instanceof DerivedType ? (DerivedType) t : null;
	}
}
