// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

public class ConstantStruct extends Constant {
	public ConstantStruct(StructType type, Constant... operands) {
		super(type, operands);
	}

	@Override
	public StructType getType() {
		return (StructType) super.getType();
	}

	public static ConstantStruct dyn_cast(Value v) {
		return v instanceof ConstantStruct ? (ConstantStruct) v : null;
	}
}
