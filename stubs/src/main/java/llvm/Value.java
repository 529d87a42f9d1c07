// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class Value {
	private final Type type;

	protected Value(Type type) {
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
