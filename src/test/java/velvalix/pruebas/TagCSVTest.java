/*
 * Checks the rules TagCSV applies to a CSV of tags. A well-formed file must give no errors, and
 * each malformed variant must give an error containing a given fragment. Every variant is built
 * from the header and the valid row BUENA with one targeted replace.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import spgn.pgn.util.csv.TagCSV;

/** Reglas de TagCSV con las que el SCADA acepta o rechaza un CSV de tags */
public class TagCSVTest {

	/**
	 * The header comes from TagCSV itself, so the tests follow its column list.
	 */
	static final String CABECERA = TagCSV.getLineaCabeceras() + "\n";
	static final String BUENA = "Valvula;carga;word;entrada;si;no;local;memoria;0;0;;1;1;1;1;1;no;1;s\n";

	/**
	 * Returns the object rather than the result of valida, so the tests can inspect isErroneo and
	 * getErrores.
	 */
	static TagCSV valida(String contenido) {
		TagCSV t = new TagCSV(contenido);
		t.valida();
		return t;
	}

	static boolean error(TagCSV t, String texto) {
		// True only when the file is marked erroneous and some error message contains the text.
		return t.isErroneo() && t.getErrores().stream().anyMatch(e -> e.contains(texto));
	}

	@Test
	public void ficheroBuenoSinErrores() {
		// Three rows with different names; the third also changes its type from word to ulint.
		TagCSV t = valida(CABECERA + BUENA + BUENA.replace("Valvula", "Bomba2")
				+ BUENA.replace("Valvula;carga;word", "Contador;carga;ulint"));
		assertFalse(t.getErrores().toString(), t.isErroneo());
		assertTrue(t.valida());
	}

	@Test
	public void ficherosRechazados() {
		assertTrue(error(valida(""), "ninguna linea"));
		assertFalse(new TagCSV("").valida());
		assertTrue(error(valida(CABECERA.replace("nombre", "nombres") + BUENA), "error en la cabecera"));
		// replaceFirst drops the last header column, so the header has fewer names than expected.
		assertTrue(error(valida(CABECERA.replaceFirst(";[^;]*$", "\n") + BUENA), "faltan nombres"));
		assertTrue(error(valida(CABECERA + BUENA.replace("Valvula", "valvula")), "columna(nombre)"));
		// Names that differ only in case count as duplicates.
		assertTrue(error(valida(CABECERA + BUENA + BUENA.replace("Valvula;", "VALVULA;")), "duplicad"));
		// The row refers to its own path carga/Valvula.
		assertTrue(error(valida(CABECERA + BUENA.replace(";;1;", ";carga/Valvula;1;")), "a si misma"));
		assertTrue(error(valida(CABECERA + BUENA.replace(";carga;", ";sistema;")), "directorio incorrecto"));
		// Spaces around the directory name do not make it acceptable.
		assertTrue(error(valida(CABECERA + BUENA.replace(";carga;", "; sistema ;")), "directorio incorrecto"));
		assertTrue(error(valida(CABECERA + BUENA.replace(";;1;1;", ";;1;1abc;")), "columna(x1)"));
		assertTrue(error(valida(CABECERA + BUENA.replace("\n", ";extra\n")), "numero de columnas mayor"));
	}

}
