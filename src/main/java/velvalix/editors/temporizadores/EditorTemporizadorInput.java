package velvalix.editors.temporizadores;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorTemporizadorInput extends EntradaEditor {

	public EditorTemporizadorInput() {
		super("TEMPORIZADOR");
	}

}
