/*
 * Defines a closed set of five permission constants with the members of an enum written out by
 * hand: each has a name, an ordinal and a separate int value. Every constructor call registers the
 * instance in m_Instances by int value and rejects duplicates, so valueOf(int) and fromInt map
 * stored ints back to the single instance, while valueOf(String) and values() work from the
 * enumValues array. Because each constant exists once and clone is refused, equals and hashCode
 * use identity.
 */
package obrera.types;

import java.io.Serializable;
import java.util.HashMap;

public final class PermissionCode
    implements Serializable, Comparable
{
    /**
     * Refusing to clone keeps one object per constant, which the identity equals and hashCode
     * depend on.
     */
    protected final Object clone()
        throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Orders by ordinal; values are ordinal plus one, so this matches int order, e.g.
     * CREATE_LICENSE_FILES against DELETE_LICENSES gives -4.
     */
    public int compareTo(PermissionCode o)
    {
        PermissionCode other = (PermissionCode)o;

        return enumOrdinal - other.enumOrdinal;
    }

    public final boolean equals(Object other)
    {
        return this == other;
    }

    /**
     * The class is final and extends Object directly, so the superclass test always falls through
     * to returning the class itself; objectClass is looked up once and cached.
     */
    public final Class<PermissionCode> getDeclaringClass()
    {
        Class clazz,// Class of this object
         zuper;		// Superclass of clazz
        clazz = getClass();
        zuper = clazz.getSuperclass();
        return zuper != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))) ? ((Class) (zuper)) : ((Class) (clazz));
    }

    public final int hashCode()
    {
        return System.identityHashCode(this);
    }

    public final String name()
    {
        return enumName;
    }

    public final int ordinal()
    {
        return enumOrdinal;
    }

    /**
     * Values 1 to 5 are registered, e.g. valueOf(3) returns RETRIEVE_LEAN_DATA; 0 or 6 throws.
     */
    public static PermissionCode valueOf(int i)
    {
        if(!m_Instances.containsKey(new Integer(i)))
            throw new IllegalArgumentException((new StringBuffer()).append("PermissionCode: no instance for int value, ").append(i).toString());
        else
            return (PermissionCode)m_Instances.get(new Integer(i));
    }

    public static PermissionCode fromInt(int n)
    {
        return (PermissionCode)m_Instances.get(new Integer(n));
    }

    public int intValue()
    {
        return m_Value;
    }

    private PermissionCode(String s, int i, int value)
    {
        enumName = s;
        enumOrdinal = i;
        m_Value = value;
        register(this);
    }

    /**
     * Runs from the constructor while the constants are still being built, hence the map is
     * created on first use.
     */
    private static void register(PermissionCode e)
    {
        if(m_Instances == null)
            m_Instances = new HashMap();
        // A duplicate int value throws during static initialization, so the class would fail to
        // load.
        if(m_Instances.containsKey(new Integer(e.intValue())))
        {
            throw new IllegalArgumentException((new StringBuffer()).append("PermissionCode: duplicate int value, ").append(e.intValue()).toString());
        } else
        {
            m_Instances.put(new Integer(e.intValue()), e);
            return;
        }
    }

    /**
     * Exact, case-sensitive match on the constant name, checked in ordinal order.
     */
    public static PermissionCode valueOf(String name)
    {
        for (PermissionCode p : enumValues) if (p.enumName.equals(name)) return p;
        throw new IllegalArgumentException("No enum constant obrera.types.PermissionCode." + name);
    }

    public static final PermissionCode[] values()
    {
        try
        {
            // Returns a copy so callers cannot change the shared enumValues array.
            return (PermissionCode[]) enumValues.clone();
        }
        catch(Throwable undeclared)
        {
            throw sneakyRethrow(undeclared);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError so callers need no checked exception.
     */
    static Class classForName(String x0)
    {
        try
        {
            return Class.forName(x0);
        }
        catch(ClassNotFoundException x1)
        {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    /**
     * Bridge for the raw Comparable; a non-PermissionCode argument throws ClassCastException.
     */
    public int compareTo(Object x0)
    {
        return compareTo((PermissionCode) x0);
    }

    public String toString()
    {
        return enumName;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so a checked throwable leaves unchecked; the RuntimeException
        // return type lets callers write throw before the call.
        throw (T) thrown;
    }

    /**
     * Each constant registers itself as it is built; these must come before enumValues so the
     * array holds non-null references.
     */
    public static final PermissionCode CREATE_LICENSE_FILES = new PermissionCode("CREATE_LICENSE_FILES", 0, 1);
    public static final PermissionCode CREATE_AND_EDIT_LICENSES = new PermissionCode("CREATE_AND_EDIT_LICENSES", 1, 2);
    public static final PermissionCode RETRIEVE_LEAN_DATA = new PermissionCode("RETRIEVE_LEAN_DATA", 2, 3);
    public static final PermissionCode CREATE_AND_EDIT_USERS = new PermissionCode("CREATE_AND_EDIT_USERS", 3, 4);
    public static final PermissionCode DELETE_LICENSES = new PermissionCode("DELETE_LICENSES", 4, 5);
    private final int m_Value;
    private static HashMap m_Instances; // created lazily in register(), as the constants above are built first
    private static final PermissionCode[] enumValues = {CREATE_LICENSE_FILES, CREATE_AND_EDIT_LICENSES,
            RETRIEVE_LEAN_DATA, CREATE_AND_EDIT_USERS, DELETE_LICENSES};
    private final String enumName;
    private final int enumOrdinal;
    static Class objectClass;
    static Class permissionCodeClass;

}
