package velvalix.editors.publicar;

import velvalix.editors.EntradaEditor;

/**
 * Entrada de los editores que abre LanzadorEditores; cada editor necesita su propio tipo.
 */
public class EditorPublicarInput extends EntradaEditor {

	public EditorPublicarInput() {
		super("PUBLICAR");
	}

}
