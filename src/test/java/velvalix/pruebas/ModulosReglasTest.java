/*
 * Unit tests for the module tree that compares the local project with the SCADA listing. They
 * cover building, looking up and deleting nodes by path segments, and file equality by CRC and
 * length as it rolls up into directories. The helper archivo creates each file node and sets its
 * location, both CRCs and both lengths, so each test only changes what it checks.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import velvalix.editors.modulos.Archivo;
import velvalix.editors.modulos.Directorio;
import velvalix.editors.modulos.Modulo;

/** Arbol de modulos que compara el proyecto local con el listado del SCADA */
public class ModulosReglasTest {

	/**
	 * The slash path is split into segments for creaModulo and cast to Archivo, so it must end in
	 * a file. Both lengths are fixed at 10, so equality depends on the CRCs unless a test changes
	 * a length.
	 */
	static Archivo archivo(Directorio raiz, String ruta, int loc, long crcLocal, long crcServer) {
		Archivo a = (Archivo) raiz.creaModulo(ruta.split("/"));
		a.setLocalizacion(loc);
		a.setCrcLocal(crcLocal);
		a.setCrcServer(crcServer);
		a.setLenghtLocal(10);
		a.setLenghtServer(10);
		return a;
	}

	@Test
	public void creaBuscaYBorra() {
		Directorio raiz = new Directorio("modulos", null);
		Modulo a = raiz.creaModulo("src/mod/A.java".split("/"));
		assertEquals("modulos/src/mod/A.java", a.getRelativePath());
		// Creating an existing path again returns the same node, not a duplicate.
		assertSame(a, raiz.creaModulo("src/mod/A.java".split("/")));
		assertSame(a, raiz.getModulo("src/mod/A.java".split("/")));
		// creaModulo returns null when a directory would have to become a file, or a file would
		// get a child.
		assertNull("src es un directorio", raiz.creaModulo(new String[] { "src" }));
		assertNull("A.java es un archivo", raiz.creaModulo("src/mod/A.java/B.java".split("/")));
		assertSame(a, raiz.deleteModulo("src/mod/A.java".split("/")));
		assertNull(raiz.getModulo("src/mod/A.java".split("/")));
	}

	@Test
	public void igualdadPorCrcYLongitud() {
		Directorio raiz = new Directorio("modulos", null);
		Archivo igual = archivo(raiz, "src/mod/Igual.java", Modulo.locLocalRemoto, 7, 7);
		assertTrue(igual.isIgual());
		igual.setLenghtServer(11);
		assertFalse("misma crc, distinta longitud", igual.isIgual());
		// creaModulo returns the existing Igual.java, so this resets its server length to 10 and
		// makes it equal again before the root is checked.
		archivo(raiz, "src/mod/Igual.java", Modulo.locLocalRemoto, 7, 7).setLenghtServer(10);
		assertTrue(raiz.isIgual());

		// un archivo que ya no existe no oculta a otro distinto de la misma carpeta
		archivo(raiz, "src/mod/Borrado.java", Modulo.locNoExiste, -1, -2);
		archivo(raiz, "src/mod/Distinto.java", Modulo.locLocalRemoto, 7, 8);
		// One differing file makes both the root and the intermediate directory unequal.
		assertFalse(raiz.isIgual());
		assertFalse(((Directorio) raiz.getModulo("src/mod".split("/"))).isIgual());
	}

}
