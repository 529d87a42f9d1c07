// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

/** A constant expression over other constants, such as the address of a global. */
public class ConstantExpr extends Constant {
	public ConstantExpr(Type type, Constant... operands) {
		super(type, operands);
	}

	public static ConstantExpr dyn_cast(Value v) {
		return v instanceof ConstantExpr ? (ConstantExpr) v : null;
	}
}
