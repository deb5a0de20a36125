/*
 * Immutable description of an action a unit can take, built either from explicit values or from an
 * ActionDef. Equality, hashing and the string form all use the key alone.
 */
package unnamed;

public class Action {
    
    public final String key;
    public final String name;
    public final byte cost;
    public final String description;
    public final String effect;
    public final boolean repeatable;

    public Action(String key, String name, byte cost, String description, String effect, boolean repeatable)
    {
        this.key = key;
        this.name = name;
        this.cost = cost;
        this.description = description;
        this.effect = effect;
        this.repeatable = repeatable;
    }

    /**
     * Copies the definition's title into name; range and instant are not carried over.
     */
    public Action(ActionDef def)
    {
        this.key = def.key;
        this.name = def.title;
        this.cost = def.cost;
        this.description = def.description;
        this.effect = def.effect;
        this.repeatable = def.repeatable;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Action)
        {
            return this.key.equals(((Action)obj).key);
        }
        return false;
    }

    @Override
    public String toString()
    {
        // Returns only the key, so logs and string joins show keys, not names.
        return key;
    }
    
}
