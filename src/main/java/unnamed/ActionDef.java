/*
 * Full definition of an action: everything Action keeps, plus a range and an instant flag.
 * Action's ActionDef constructor copies the shared fields and drops those two.
 */
package unnamed;

public class ActionDef {
    
    public final String key;
    public final String title;
    public final String description;
    public final String effect;
    public final byte cost;
    
    public final boolean repeatable;

    public final int range;

    public final boolean instant;

    /**
     * Note the argument order: cost comes before description.
     */
    public ActionDef(String key, String title, byte cost, String description, String effect, boolean repeatable, int range, boolean instant) 
    {
        this.key = key;
        this.title = title;
        this.cost = cost;
        this.description = description;
        this.range = range;
        this.instant = instant;
        this.effect = effect;
        this.repeatable = repeatable;
    }
    
}
