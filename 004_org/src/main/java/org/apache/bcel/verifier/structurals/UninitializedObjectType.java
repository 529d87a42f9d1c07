package org.apache.bcel.verifier.structurals;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;

/** An UninitializedObjectType represents any reference of
  * "unitialized" type (JVM data type uninitialized[offset]),
  * the result of a call to Generic-Type "NEW", before a constructor
  * (i.e. this refernce's very "<init>" method) is called on that
  * object reference.
  *
  */
public class UninitializedObjectType extends ReferenceType implements Constants{
	private static final long serialVersionUID=-1228341777713117641L;

	/** The ObjectType this reference will have once initialized. */
	private ObjectType initialized;

	/** Creates a new UninitializedObjectType for the given ObjectType.
	  */
	public UninitializedObjectType(ObjectType t){
		super(T_UNKNOWN,"<UNINITIALIZED OBJECT OF TYPE '" + t.getClassName() + "'>");
		initialized = t;
	}

	/** Returns the uninitialized ObjectType.
	  */
	public ObjectType getInitialized(){
		return initialized;
	}

	public int hashCode(){
		return initialized.hashCode();
	}

	public boolean equals(Object o){
		if (! (o instanceof UninitializedObjectType))
			return false;
		return initialized.equals(((UninitializedObjectType) o).initialized);
	}
}
