package evnotix;

/**
 * The Class EvnoTixModule.
 * 
 * @see unnamed.EvnoTixModule
 */
public class EvnoTixModule extends unnamed.EvnoTixModule {
}
