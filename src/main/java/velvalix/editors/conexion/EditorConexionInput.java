package velvalix.editors.conexion;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorConexionInput extends EntradaEditor {

	public EditorConexionInput() {
		super("CONEXION");
	}

}
