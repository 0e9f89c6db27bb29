package velvalix.editors.bbdd;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorBBDDInput extends EntradaEditor {

	public EditorBBDDInput() {
		super("BBDD");
	}

}
