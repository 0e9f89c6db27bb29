/*
 * An empty public class: no state, no methods, only the default constructor.
 */
package velvalix.utilidades;

public class ProyectoSimple {

}
