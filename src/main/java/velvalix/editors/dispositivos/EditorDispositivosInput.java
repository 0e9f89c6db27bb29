package velvalix.editors.dispositivos;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorDispositivosInput extends EntradaEditor {

	public EditorDispositivosInput() {
		super("DISPOSITIVOS");
	}

}
