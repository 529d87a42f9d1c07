// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

/** A constant array of characters, as LLVM holds a C string. */
public class ConstantArray extends Constant {
	private final String chars;

	public ConstantArray(String chars) {
		super(new Type());
		this.chars = chars;
	}

	public String getAsString() {
		return chars;
	}

	public static ConstantArray dyn_cast(Value v) {
		return v instanceof ConstantArray ? (ConstantArray) v : null;
	}
}
