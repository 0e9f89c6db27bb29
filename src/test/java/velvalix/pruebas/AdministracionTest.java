/*
 * Tests the Correo, Publicar, Usuarios and Logs editors by driving their widgets and reaching
 * private fields and methods by name through campo and llama. An action that opens a dialog is
 * started with asincrono, so that the following escribeEnDialogo and contesta calls can answer it.
 * The test then refreshes and waits on the tree or table until it shows what the server returned.
 * Each test reconnects first, and all of them share one temporary folder.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;
import org.junit.Test;

/** Correo, Publicar, Usuarios y Logs contra el sustituto (version 3.2) */
public class AdministracionTest extends PruebaWorkbench {

	/**
	 * Static, so it is created once and shared by every test of the class: Publicar writes app.jar
	 * in it and Logs writes descargado.log.
	 */
	static File carpeta;

	@Before
	public void conectaAlSustituto() throws Exception {
		conecta();
		// The folder is created only on the first test, while the connection is made again before
		// each test.
		if (carpeta == null) {
			carpeta = Files.createTempDirectory("velvalix").toFile();
		}
	}

	static void pulsa(Widget w) {
		// Sends a bare Selection event, so the widget's listeners run as for a click, with no
		// pointer position in the event.
		ui(() -> w.notifyListeners(SWT.Selection, new Event()));
	}

	/** Boton de la barra del editor por su posicion */
	static void boton(Object editor, int i) {
		// Publicar presses index 1 before choosing the file to publish, and index 0 after each
		// change, before the test waits on the tables.
		pulsa(ui(() -> ((ToolBar) campo(editor, "tb")).getItem(i)));
	}

	/**
	 * Only column 0 is compared, and the match must be exact; the first matching row wins and null
	 * means none, which hay turns into false.
	 */
	static TableItem fila(Table t, String texto) {
		for (TableItem i : t.getItems()) {
			if (i.getText(0).equals(texto)) {
				return i;
			}
		}
		return null;
	}

	static boolean hay(Table t, String texto) {
		return fila(t, texto) != null;
	}

	@Test
	public void correoAltaCambioYBaja() {
		Object eC = abre("Correo");
		Tree arbol = campo(eC, "treeMail");
		pulsa(campo(eC, "btnActualizar"));
		// The account name is typed into the dialog that this action opens, and ACEPTAR answers
		// the reply that follows.
		asincrono(() -> llama(eC, "listenerCreaCuenta"));
		escribeEnDialogo("Correo1");
		contesta(ACEPTAR);
		// Only after this refresh can the new account appear in the tree, so the wait below
		// depends on it.
		pulsa(campo(eC, "btnActualizar"));
		assertTrue("cuenta creada", espera(() -> llama(eC, "getItemById", "Correo1") != null, 10000));

		// el usuario cambia la descripcion y la clave en sus filas y pulsa Enter
		for (String[] fila : new String[][] { { "desc", "Avisos de planta" }, { "pwd", "secreto" } }) {
			// Each pair is a child row name under the account and the new value, which is then
			// edited into that row.
			ui(() -> editaFila(arbol,
					(TreeItem) llama(eC, "getItemByNombre", llama(eC, "getItemById", "Correo1"), fila[0]), fila[1]));
		}
		ui(() -> arbol.setSelection((TreeItem) llama(eC, "getItemById", "Correo1")));
		asincrono(() -> llama(eC, "listenerModificaEmail"));
		contesta(ACEPTAR);
		assertTrue("arbol activo tras guardar", espera(() -> arbol.isEnabled(), 10000));
		// Dropping the local copy makes the check below see only the values read back after the
		// refresh, not the edited ones.
		ui(() -> ((Map<String, Properties>) campo(eC, "propCuentas")).clear());
		pulsa(campo(eC, "btnActualizar"));
		assertTrue("cambio guardado", espera(() -> {
			Properties p = ((Map<String, Properties>) campo(eC, "propCuentas")).get("Correo1");
			return p != null && "Avisos de planta".equals(p.getProperty("desc")) && "secreto".equals(p.getProperty("pwd"));
		}, 10000));
		// VER CLAVE / OCULTAR CLAVE sobre la fila de la clave
		ui(() -> {
			TreeItem pwd = (TreeItem) llama(eC, "getItemByNombre", llama(eC, "getItemById", "Correo1"), "pwd");
			arbol.setSelection(pwd);
			llama(eC, "listenerVerClave");
			// Either order passes: the two texts joined only equal "secreto" when one state shows
			// the key and the other shows an empty text.
			String una = pwd.getText(1);
			llama(eC, "listenerVerClave");
			assertEquals("secreto", una + pwd.getText(1));
		});

		ui(() -> arbol.setSelection((TreeItem) llama(eC, "getItemById", "Correo1")));
		asincrono(() -> llama(eC, "listenerEliminaTimer"));
		// SI confirms the deletion and ACEPTAR closes the reply that follows.
		contesta(SI);
		contesta(ACEPTAR);
		pulsa(campo(eC, "btnActualizar"));
		assertTrue(espera(() -> arbol.isEnabled(), 10000));
		assertEquals(null, llama(eC, "getItemById", "Correo1"));
	}

	/** Copiar o cambiar nombre del archivo publicado: el nombre en el cuadro, la respuesta y refrescar */
	static void conNombreNuevo(Object eP, Table tabla, String archivo, String metodo, String nombre) {
		ui(() -> tabla.setSelection(fila(tabla, archivo)));
		asincrono(() -> llama(eP, metodo));
		escribeEnDialogo(nombre);
		contesta(ACEPTAR);
		// The refresh is what makes the new or renamed name show up in the table for the waits
		// that follow.
		boton(eP, 0);
	}

	@Test
	public void publicarCopiarRenombrarYEliminar() throws Exception {
		Object eP = abre("Publicar");
		Table tabla = campo(eP, "tblFile"), respaldo = campo(eP, "tblBkup");
		File jar = new File(carpeta, "app.jar");
		Files.write(jar.toPath(), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 });
		// Publishing the same file twice is what moves the first copy into the backup table; SI
		// answers the confirmation.
		for (int vez = 0; vez < 2; vez++) {
			asincrono(() -> boton(eP, 1));
			eligeFichero(jar);
			contesta(SI);
			// The wait also needs the progress bar hidden, so the second upload does not start
			// while the first one is still running.
			assertTrue("publicado", espera(() -> hay(tabla, "app.jar")
					&& !((ProgressBar) campo(eP, "pb")).getVisible(), 10000));
		}
		assertTrue("la version anterior queda de respaldo", espera(() -> hay(respaldo, "app.jar"), 10000));

		conNombreNuevo(eP, tabla, "app.jar", "atiendeListenerCopiarPublicado", "app_Copia.jar");
		assertTrue("copiado", espera(() -> hay(tabla, "app_Copia.jar"), 10000));

		conNombreNuevo(eP, tabla, "app_Copia.jar", "atiendeListenerRenombrarPublicado", "otro");
		// "otro" is typed without an extension, but the table is expected to show "otro.jar".
		assertTrue("renombrado", espera(() -> hay(tabla, "otro.jar") && !hay(tabla, "app_Copia.jar"), 10000));

		ui(() -> tabla.setSelection(fila(tabla, "otro.jar")));
		// The last argument is the path prefix for each table: empty for published files,
		// "backup/" for backups.
		asincrono(() -> llama(eP, "atiendeListenerEliminaArchivoPublicado", tabla, ""));
		contesta(SI);
		contesta(ACEPTAR);
		ui(() -> respaldo.setSelection(fila(respaldo, "app.jar")));
		asincrono(() -> llama(eP, "atiendeListenerEliminaArchivoPublicado", respaldo, "backup/"));
		contesta(SI);
		contesta(ACEPTAR);
		boton(eP, 0);
		// app.jar must survive, because only the renamed copy and the backup entry were deleted.
		assertTrue("eliminados", espera(() -> !hay(tabla, "otro.jar") && !hay(respaldo, "app.jar")
				&& hay(tabla, "app.jar"), 10000));
	}

	@Test
	public void usuariosAltaGuardaYBorra() {
		Object eU = abre("Usuarios");
		Table tabla = campo(eU, "tblUsr");
		for (String nombre : new String[] { "Operador", "Tecnico" }) {
			// Nueva Fila; el usuario pulsa en ella cuando GTK la ha colocado
			TableItem nueva = (TableItem) llama(eU, "addItemFinalTablaUsr");
			// Cells are written only once the new row has been placed, as the test's own comment
			// says.
			esperaFila(tabla, nueva);
			String[] valores = { nombre, "secreta", "Turno de noche", "2", "15", "si" };
			for (int col = 0; col < valores.length; col++) {
				// A fresh copy of the column index for each pass, because the lambda cannot
				// capture the changing loop variable.
				int c = col;
				ui(() -> escribeCelda(tabla, nueva, c, valores[c]));
			}
		}
		// Shift+Tab from column 1 is expected to land on column 0.
		assertEquals("Mayusculas+Tab desde CLAVE", 0, (int) ui(() -> columnaAnterior(tabla, fila(tabla, "Tecnico"), 1)));
		ToolItem guardar = campo(eU, "btnSaveUsr");
		// The dump is taken before saving only to build the failure message.
		String antes = ui(() -> volcado(tabla));
		assertTrue("guardar activo", ui(() -> guardar.getEnabled()));
		pulsa(guardar);
		boolean guardados = espera(() -> {
			TableItem f = fila(tabla, "Operador");
			// The key is checked in the row data under "clave", not in a visible column; a
			// disabled save button marks that the table was reloaded.
			return f != null && "secreta".equals(f.getData("clave")) && "si".equals(f.getText(5))
					&& hay(tabla, "Tecnico") && !guardar.getEnabled();
		}, 10000);
		assertTrue("usuarios guardados y tabla recargada: " + antes + "-> " + ui(() -> volcado(tabla) + guardar.getEnabled()),
				guardados);

		ui(() -> tabla.setSelection(fila(tabla, "Operador")));
		asincrono(() -> llama(eU, "listenerEliminaUsr"));
		contesta(ACEPTAR);
		assertTrue("usuario borrado", espera(() -> !hay(tabla, "Operador") && hay(tabla, "Tecnico"), 10000));
		pulsa(campo(eU, "btnActUsr"));
		assertTrue("refresco", espera(() -> !hay(tabla, "Operador") && hay(tabla, "Tecnico"), 10000));
	}

	@Test
	public void logsVerDescargarYLimpiar() throws Exception {
		Object eL = abre("Logs");
		Table tabla = campo(eL, "tblFile");
		boton(eL, 0);
		assertTrue(espera(() -> hay(tabla, "spgn.log"), 10000));
		// Size text such as "2048 B" gives "2048 " before the B, which trims to 2048; it is kept
		// to compare after cleaning.
		long antes = ui(() -> Long.parseLong(fila(tabla, "spgn.log").getText(1).split("B")[0].trim()));

		ui(() -> tabla.setSelection(fila(tabla, "spgn.log")));
		// Called directly, without asincrono, because no dialog is answered here.
		llama(eL, "atiendeListenerVerLineas");
		assertTrue("ultimas lineas", espera(() -> ((StyledText) campo(eL, "txtContenido")).getText().contains("op 53"), 10000));

		File descargado = new File(carpeta, "descargado.log");
		asincrono(() -> llama(eL, "atiendeListenerDescargaLog"));
		// The file chooser gets the target path; the download is then judged only by a non-empty
		// file.
		eligeFichero(descargado);
		assertTrue("log descargado", espera(() -> descargado.length() > 0, 10000));
		assertTrue(Arrays.asList(Files.readString(descargado.toPath()).split("\n")).stream().anyMatch(l -> l.contains("op 55")));
		// el log del sustituto, junto al workspace de las pruebas (eclipse.sh), sigue creciendo: lo
		// descargado es su principio, byte a byte
		byte[] bajado = Files.readAllBytes(descargado.toPath()), enScada = Files.readAllBytes(
				ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolveSibling("stubs/datos/logs/spgn.log"));
		assertArrayEquals(bajado, Arrays.copyOf(enScada, bajado.length));

		// Success is a smaller size than the one read before.
		llama(eL, "atiendeListenerLimpiaLog");
		assertTrue("log limpio y lista recargada", espera(() -> {
			TableItem f = fila(tabla, "spgn.log");
			return f != null && Long.parseLong(f.getText(1).split("B")[0].trim()) < antes;
		}, 10000));
	}

	/**
	 * Each row becomes its cells joined with "|", then its "clave" data and "; ". For example,
	 * cells "a" and "b" with key "k" give "a|b|k; ", and a row with no key gives "a|b|null; ".
	 */
	static String volcado(Table t) {
		StringBuilder b = new StringBuilder();
		for (TableItem i : t.getItems()) {
			for (int c = 0; c < t.getColumnCount(); c++) {
				b.append(i.getText(c)).append('|');
			}
			b.append(i.getData("clave")).append("; ");
		}
		return b.toString();
	}

}
