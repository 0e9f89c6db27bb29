package velvalix.editors.hmi;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorHMIInput extends EntradaEditor {

	public EditorHMIInput() {
		super("HMI");
	}

}
