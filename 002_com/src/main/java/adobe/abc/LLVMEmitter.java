package adobe.abc;

import llvm.GlobalVariable;

public final class LLVMEmitter
{
	/** The module being emitted, over an llvm module. */
	public static final class Module
	{
		private final llvm.Module m_module;

		public Module( llvm.Module module )
		{
			m_module = module;
		}

		public GlobalVariable getGlobal( String name, boolean allowInternal )
		{
			return m_module.getGlobalVariable(name, allowInternal);
		}
	}
}
