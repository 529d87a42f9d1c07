/*
 * Checks that an UninitializedObjectType keeps the very ObjectType it wraps, and that equals and
 * hashCode follow that type: wrappers of equal types match, a wrapper of another type does not,
 * and a bare ObjectType never equals its wrapper.
 */
package org.apache.bcel.verifier.structurals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.apache.bcel.generic.ObjectType;
import org.junit.Test;

public class UninitializedObjectTypeTest {
	@Test
	public void wrapsItsObjectTypeAndComparesByIt() {
		ObjectType string = ObjectType.getInstance("java.lang.String");
		UninitializedObjectType a = new UninitializedObjectType(string);
		assertSame(string, a.getInitialized());
		UninitializedObjectType b = new UninitializedObjectType(ObjectType.getInstance("java.lang.String"));
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, new UninitializedObjectType(ObjectType.getInstance("java.lang.Object")));
		assertNotEquals(a, string);
	}
}
