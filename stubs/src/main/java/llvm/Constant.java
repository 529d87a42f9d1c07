// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class Constant extends User {
	public Constant(Type type, Value... operands) {
		super(type, operands);
	}
}
