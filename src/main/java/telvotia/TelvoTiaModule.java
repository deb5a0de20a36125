package telvotia;

import unnamed.TelvoTiaLoader;

/**
 * The main module class for the TelvoTia 
 * online game. 
 */
public class TelvoTiaModule extends TelvoTiaLoader{

}
