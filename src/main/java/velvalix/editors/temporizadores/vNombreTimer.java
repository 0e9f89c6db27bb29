/*
 * Validates a timer name for a JFace input dialog: rejects empty text, capitalises the first
 * character, and accepts the result only if it matches TagCSV.patrones[0].
 */
package velvalix.editors.temporizadores;

import org.eclipse.jface.dialogs.IInputValidator;

import spgn.pgn.util.csv.TagCSV;

public class vNombreTimer implements IInputValidator {
	@Override
	public String isValid(String txt) {
		String txtN = "";
		if (txt.length() <= 0) {
			return "El nombre no puede estar vacio";
		} else if (txt.length() == 1) {
			txtN = txt.substring(0, 1).toUpperCase();
		} else if (txt.length() > 1) {
			txtN = txt.substring(0, 1).toUpperCase() + txt.substring(1, txt.length());
		}
		// Because the capitalised copy is what gets matched, a name typed with a lowercase first
		// letter passes whenever its capitalised form does.
		if (txtN.matches(TagCSV.patrones[0])) {
			return null;
		} else {
			return "Formato de nombre erroneo, Ejemplo \"Nombre01\"";
		}
	}
}
