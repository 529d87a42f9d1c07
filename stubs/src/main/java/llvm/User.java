// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class User extends Value {
	private final Value[] operands;

	protected User(Type type, Value... operands) {
		super(type);
		this.operands = operands.clone();
	}

	public long getNumOperands() {
		return operands.length;
	}

	public Value getOperand(long i) {
		return operands[(int) i];
	}
}
