// Stand-in for the LLVM Java binding, which can't be had here: a small in-memory model of its types and constants.
package llvm;

/** A global of a module: its address has pointer type, and it holds an initializer. */
public class GlobalVariable extends GlobalValue {
	private final Module parent;
	private final Constant initializer;
	private final boolean internal;
	private final String name;

	/** Creates the global and adds it to its module under its name. */
	public GlobalVariable(Module parent, Constant initializer, boolean internal, String name) {
		super(new PointerType(initializer.getType()));
		this.parent = parent;
		this.initializer = initializer;
		this.internal = internal;
		this.name = name;
		parent.add(this);
	}

	public Constant getInitializer() {
		return initializer;
	}

	public String getName() {
		return name;
	}

	public boolean hasInternalLinkage() {
		return internal;
	}

	/** Removes this global from its module. */
	public void eraseFromParent() {
		parent.remove(this);
	}

	public static GlobalVariable dyn_cast(Value v) {
		return v instanceof GlobalVariable ? (GlobalVariable) v : null;
	}
}
