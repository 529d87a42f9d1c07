// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class SequentialType extends CompositeType {
	private final Type elementType;

	protected SequentialType(Type elementType) {
		this.elementType = elementType;
	}

	public Type getElementType() {
		return elementType;
	}

	public static SequentialType dyn_cast(Type t) {
		return t instanceof SequentialType ? (SequentialType) t : null;
	}
}
