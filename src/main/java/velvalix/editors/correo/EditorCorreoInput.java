package velvalix.editors.correo;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorCorreoInput extends EntradaEditor {

	public EditorCorreoInput() {
		super("CORREO");
	}

}
