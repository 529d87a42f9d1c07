// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class StructType extends CompositeType {
	private final Type[] elements;

	public StructType(Type... elements) {
		this.elements = elements.clone();
	}

	public Type getElementType(int i) {
		return elements[i];
	}
}
