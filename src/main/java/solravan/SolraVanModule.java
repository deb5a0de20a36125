package solravan;

/**
 * The Class SolraVanModule.
 * 
 * @see unnamed.SolraVanModule
 */
public class SolraVanModule extends unnamed.SolraVanModule {
}
