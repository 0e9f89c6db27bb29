package velvalix.editors;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Entrada de los editores que abre LanzadorEditores. Mantiene el equals por identidad, porque
 * openEditor busca los editores abiertos por su entrada y varios editores comparten cada subclase.
 */
public abstract class EntradaEditor implements IEditorInput {

	private final String nombre;

	protected EntradaEditor(String nombre) {
		this.nombre = nombre;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return nombre;
	}

	// Sin elemento persistente el editor no se guarda para la siguiente sesion
	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	// La pestana ya lleva el nombre del editor; el de la entrada es el de otro editor que la comparte
	@Override
	public String getToolTipText() {
		return "";
	}

}
