/*
 * Sums the allotted, earnings and surplus of several Type objects sharing a key into one Type,
 * keeping the originals for display. Instances sort by display name compared against the other
 * type's category.
 */
package com.welmerix.rateraide.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CombinedType extends Type {

    /**
     * A TreeSet uses Type's ordering, so an added type that compares equal to one already stored
     * is not kept again, though merge still adds its totals.
     */
    private Set<Type> types = new TreeSet<>();

    public CombinedType(Type t) {
        super(t.key, null);
        allotted = t.allotted;
        earnings = t.earnings;
        surplus  = t.surplus;
        types.add(t);
    }

    public List<Type> getTypes(boolean sort) {
        List<Type> rval = new ArrayList<>();
        for (Type t : types) { rval.add(t); }
        if (sort) { Collections.sort(rval); }
        return rval;
    }

    public void merge(Type t) {
        allotted += t.allotted;
        earnings += t.earnings;
        surplus  += t.surplus;
        types.add(t);
    }

    @Override
    public int compareOrder(Type type) {
        return getDisplayName().compareTo(type.category);
    }

    @Override
    public int compareTo(Object anotherInstance) {
        return compareOrder((Type)anotherInstance);
    }

}
