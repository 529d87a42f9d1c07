/*
 * Keeps the attributes given to the constructor in argument order and reads them back by index.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.attributes.X501Attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of X.501 attributes, in order.
 */
public class X501Attributes implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<X501Attribute> attributes = new ArrayList<X501Attribute>();

    /**
     * With no arguments the set is empty; a null array throws, while a null element is stored as
     * it is.
     */
    public X501Attributes(X501Attribute... attributes)
    {
        for (X501Attribute a : attributes)
            this.attributes.add(a);
    }

    public int getAttributeCount()
    {
        return attributes.size();
    }

    public X501Attribute getAttributeByIndex(int index)
    {
        // An index outside zero to count minus one throws IndexOutOfBoundsException.
        return attributes.get(index);
    }
}
