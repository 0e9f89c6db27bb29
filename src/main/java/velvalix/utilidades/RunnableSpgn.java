package velvalix.utilidades;

/**
 * <p> Interfaz Funcional creado para poder iniciar con un threat
 * el metodo de un objeto dado </p>
 * 
 * 
 * 
 *
 */
@FunctionalInterface
public interface RunnableSpgn extends Runnable {

	/**
	 * Lambdas of this type can be passed wherever a Runnable is accepted.
	 */
	public void run();
}
