// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class GlobalValue extends Constant {
	protected GlobalValue(Type type) {
		super(type);
	}

	public static GlobalValue dyn_cast(Value v) {
		return v instanceof GlobalValue ? (GlobalValue) v : null;
	}
}
