// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class PointerType extends SequentialType {
	public PointerType(Type elementType) {
		super(elementType);
	}

	public static PointerType dyn_cast(Type t) {
		return t instanceof PointerType ? (PointerType) t : null;
	}
}
