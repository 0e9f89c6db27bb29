package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;
import org.junit.Test;

import spgn.pgn.util.csv.TagCSV;
import velvalix.colores.Colores;
import velvalix.editors.tags.EditorTags;

public class TagsTest extends PruebaWorkbench {

	EditorTags eT;

	@Before
	public void abreTags() {
		conecta();
		eT = (EditorTags) abre("Tags");
		// el usuario espera a ver "sincronizado": hasta entonces no se puede crear ni modificar
		refrescaYEspera();
	}

	org.eclipse.swt.widgets.Tree arbol() {
		return campo(eT, "arbolTags");
	}

	TreeItem item(String ruta) {
		return (TreeItem) llama(eT, "getItemByPath", ruta);
	}

	/** Rellena el formulario de detalle y pide la tag al SCADA (el paso tras la confirmacion) */
	void creaTag(String dir, String nombre, int tipo, String descripcion) {
		ui(() -> {
			Map<String, Widget> campos = campo(eT, "camposDetalle");
			llama(eT, "limpiaDetalle");
			((Text) campos.get("nombre")).setText(nombre);
			((Text) campos.get("directorio")).setText(dir);
			((Text) campos.get("descripcion")).setText(descripcion);
			((Text) campos.get("dispositivo")).setText("local");
			((Text) campos.get("memoria")).setText("memoria");
			((Combo) campos.get("tipo")).select(tipo);
			((Button) campos.get("HabilitarEscritura")).setSelection(true);
		});
		Button crear = ui(() -> boton(campo(eT, "parent"), "Crear nueva tag"));
		asincrono(() -> crear.notifyListeners(SWT.Selection, new Event()));
		contesta(SI);
	}

	static Button boton(org.eclipse.swt.widgets.Composite c, String ayuda) {
		for (org.eclipse.swt.widgets.Control h : c.getChildren()) {
			if (h instanceof Button && ayuda.equals(h.getToolTipText())) {
				return (Button) h;
			}
			if (h instanceof org.eclipse.swt.widgets.Composite) {
				Button b = boton((org.eclipse.swt.widgets.Composite) h, ayuda);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Elige un elemento del menu contextual del arbol sobre la ruta */
	void menu(String ruta, String opcion) {
		ui(() -> arbol().setSelection(item(ruta)));
		asincrono(() -> {
			for (org.eclipse.swt.widgets.MenuItem mi : arbol().getMenu().getItems()) {
				if (opcion.equals(mi.getText())) {
					mi.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/** Clic izquierdo en la ruta: una tag carga su detalle (op 10), un directorio prepara el formulario */
	void clic(String ruta) {
		ui(() -> {
			arbol().setSelection(item(ruta));
			Event e = new Event();
			e.button = 1;
			arbol().notifyListeners(SWT.MouseUp, e);
		});
	}

	void refresca() {
		ui(() -> ((Widget) campo(eT, "btnActualizar")).notifyListeners(SWT.Selection, new Event()));
	}

	/** Refresca y espera a que la lista de tags que llega del SCADA quede pintada */
	void refrescaYEspera() {
		long anterior = horaSincronizacion();
		refresca();
		esperaListaTags(anterior);
	}

	/** La respuesta de tags (op 7) cambia la hora de sincronizacion despues de pintar el arbol */
	long horaSincronizacion() {
		return ui(() -> ((Calendar) campo(eT, "feulSinc")).getTimeInMillis());
	}

	void esperaListaTags(long anterior) {
		assertTrue("sin lista de tags", espera(() -> horaSincronizacion() > anterior, 10000));
	}

	/** Doble clic en la tag: se contesta al dialogo del valor como lo haria el usuario */
	void escribeValor(String ruta, String valor) {
		ui(() -> {
			arbol().setSelection(item(ruta));
			Shell s = navegador().getParent().getShell();
			s.getDisplay().asyncExec(() -> {
				for (Shell d : s.getShells()) {
					if ("Cambia Valor".equals(d.getText())) {
						buscaTexto(d).setText(valor);
						d.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
			});
			arbol().notifyListeners(SWT.MouseDoubleClick, new Event());
		});
	}

	@Test
	public void creaRefrescaEscribeYModifica() {
		creaTag("prueba/zona", "Motor", 12, "motor uno");
		creaTag("prueba/zona", "Bomba", 0, "bomba");
		assertTrue(espera(() -> item("prueba/zona/Motor") != null && item("prueba/zona/Bomba") != null, 10000));
		assertTrue(espera(() -> "real".equals(item("prueba/zona/Motor").getText(1)), 5000));
		assertEquals("bool", ui(() -> item("prueba/zona/Bomba").getText(1)));

		escribeValor("prueba/zona/Motor", "42.5");
		refresca();
		assertTrue(espera(() -> "42.5".equals(item("prueba/zona/Motor").getText(3)), 10000));

		// clic en la tag: el detalle (op 10) llena el formulario con su tipo
		clic("prueba/zona/Motor");
		Map<String, Widget> campos = ui(() -> campo(eT, "camposDetalle"));
		assertTrue(espera(() -> ((Text) campos.get("nombre")).getText().equals("Motor"), 5000));
		assertEquals("real", ui(() -> ((Combo) campos.get("tipo")).getText()));
		assertEquals("motor uno", ui(() -> ((Text) campos.get("descripcion")).getText()));
		assertEquals("la longitud corregida al crear", "1", ui(() -> ((Text) campos.get("longitud")).getText()));

		// clic en un directorio: el formulario queda listo para crear una tag en el
		clic("prueba/zona");
		assertEquals("prueba/zona", ui(() -> ((Text) campos.get("directorio")).getText()));
		clic("prueba/zona/Motor");
		assertTrue(espera(() -> ((Text) campos.get("nombre")).getText().equals("Motor"), 5000));

		ui(() -> ((Text) campos.get("descripcion")).setText("motor cambiado"));
		asincrono(() -> llama(eT, "listenerModificaTag"));
		contesta(SI);
		assertTrue(espera(() -> item("prueba/zona/Motor") != null, 10000));
		assertTrue("el valor sigue tras modificar", espera(() -> "42.5".equals(item("prueba/zona/Motor").getText(3)), 10000));
		clic("prueba/zona/Motor");
		assertTrue(espera(() -> ((Text) campos.get("descripcion")).getText().equals("motor cambiado"), 5000));
	}

	@Test
	public void subeCSVCopiaRutaYElimina() throws Exception {
		String cab = TagCSV.getLineaCabeceras() + "\n";
		String buena = "Valvula;carga;word;entrada;si;no;local;memoria;0;0;;1;1;1;1;1;no;1;s\n";
		String mala = "valvula;carga;word;;;;;;;;;;;;;;;;\n";
		subeCSV(cab + buena + mala, SWT.NO);
		refrescaYEspera();
		assertNull(ui(() -> item("carga/Valvula")));
		subeCSV(cab + buena, SI);
		refresca();
		assertTrue(espera(() -> item("carga/Valvula") != null, 10000));
		assertEquals("word", ui(() -> item("carga/Valvula").getText(1)));
		assertEquals("escritura \"si\" en el CSV", Colores.cAzulConectado, ui(() -> item("carga/Valvula").getForeground()));

		menu("carga/Valvula", "PATH");
		assertTrue(espera(() -> {
			try {
				return "carga/Valvula".equals(java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
						.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
			} catch (Exception e) {
				return false;
			}
		}, 5000));

		long borrada = horaSincronizacion();
		menu("carga/Valvula", "ELIMINAR");
		contesta(SI);
		assertTrue(espera(() -> item("carga/Valvula") == null, 10000));
		// la resincronizacion que sigue al borrado de la tag aun lista "carga": se espera a que llegue
		esperaListaTags(borrada);
		menu("carga", "ELIMINAR");
		contesta(SI);
		assertTrue(espera(() -> item("carga") == null, 10000));
	}

	/** Boton "Sube un archivo CSV": el fichero, todas (SI) o solo nuevas (NO), y la respuesta del SCADA */
	void subeCSV(String csv, int todas) throws Exception {
		File f = File.createTempFile("tags", ".csv");
		Files.writeString(f.toPath(), csv);
		asincrono(() -> llama(eT, "listernerSubirCSV"));
		eligeFichero(f);
		contesta(todas);
		contesta(ACEPTAR);
	}

	@Test
	public void descargaDirectorioCSV() throws Exception {
		creaTag("exporta", "Caudal", 12, "caudal");
		creaTag("exporta", "Nivel", 12, "nivel");
		assertTrue(espera(() -> item("exporta/Caudal") != null && item("exporta/Nivel") != null, 10000));
		File csv = new File(Files.createTempDirectory("tags").toFile(), "exporta.csv");
		menu("exporta", "DESCARGAR CSV");
		contesta(ACEPTAR);
		eligeFichero(csv);
		assertTrue("csv escrito", espera(() -> csv.length() > 0, 10000));
		String texto = Files.readString(csv.toPath());
		assertTrue(texto, texto.contains("Caudal") && texto.contains("Nivel"));
	}

	@Test
	public void buscaPorNombre() {
		creaTag("busca", "Sensor", 1, "sensor");
		assertTrue(espera(() -> item("busca/Sensor") != null, 10000));
		// asincrono: la busqueda termina con un cuadro de mensaje que espera al usuario
		ui(() -> {
			Text t = campo(eT, "txtBuscar");
			t.setText("sensor");
			Event e = new Event();
			e.keyCode = SWT.CR;
			t.getDisplay().asyncExec(() -> t.notifyListeners(SWT.KeyDown, e));
		});
		contesta(ACEPTAR);
		assertTrue(espera(() -> Colores.cRojo.equals(item("busca/Sensor").getBackground(0)), 5000));
		// sin texto se quita el resaltado de la celda
		ui(() -> {
			Text t = campo(eT, "txtBuscar");
			t.setText("");
			Event e = new Event();
			e.keyCode = SWT.CR;
			t.notifyListeners(SWT.KeyDown, e);
		});
		assertEquals(Colores.cBlanco, ui(() -> item("busca/Sensor").getBackground(0)));
	}

	/** Mas de 15 minutos sin sincronizar: el alta se rechaza hasta refrescar */
	@Test
	public void creaRechazadaSinSincronizar() {
		ui(() -> eT.setFeulSinc(System.currentTimeMillis() - 16 * 60 * 1000));
		try {
			creaTag("guarda", "Tarde", 1, "sin sincronizar");
		} finally {
			ui(() -> eT.setFeulSinc(System.currentTimeMillis()));
		}
		refrescaYEspera();
		assertNull(ui(() -> item("guarda/Tarde")));
	}

	@Test
	public void validadoresDelDetalle() {
		Map<String, Widget> campos = ui(() -> campo(eT, "camposDetalle"));
		ui(() -> {
			Text nombre = (Text) campos.get("nombre"), dir = (Text) campos.get("directorio");
			escribe(nombre, "temp");
			assertEquals("Temp", nombre.getText());
			escribe(nombre, "Temp 1");
			assertEquals(Colores.cRojo, nombre.getBackground());
			nombre.notifyListeners(SWT.FocusOut, new Event());
			assertEquals("", nombre.getText());
			escribe(dir, "Planta/Zona");
			assertEquals("planta/zona", dir.getText());
			escribe(dir, "planta/zona");
			assertEquals(Colores.cBlanco, dir.getBackground());
		});
	}

}
