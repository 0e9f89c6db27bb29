package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.Before;
import org.junit.Test;

/** Dispositivos y temporizadores: alta y cambio guardado */
public class ConfiguracionTest extends PruebaWorkbench {

	Object editor;
	String arbol, mapa;

	@Before
	public void conectaAlSustituto() {
		conecta();
	}

	void refresca() {
		ui(() -> ((Widget) campo(editor, "btnActualizar")).notifyListeners(SWT.Selection, new Event()));
	}

	TreeItem item(String nombre) {
		return (TreeItem) llama(editor, "getItemByNombre", nombre);
	}

	Properties propiedades(String nombre) {
		return ui(() -> ((Map<String, Properties>) campo(editor, mapa)).get(nombre));
	}

	void selecciona(String nombre) {
		ui(() -> ((Tree) campo(editor, arbol)).setSelection(item(nombre)));
	}

	/** Accion del menu contextual con sus cuadros: confirmacion, nombre y respuesta del SCADA */
	void accion(String metodo, boolean confirma, String nombreNuevo) {
		asincrono(() -> llama(editor, metodo));
		if (confirma) {
			contesta(SI);
		}
		if (nombreNuevo != null) {
			escribeEnDialogo(nombreNuevo);
		}
		contesta(ACEPTAR);
	}

	/** Se quita la copia local y se refresca: lo que se mira despues es lo que devuelve el SCADA */
	void refrescaSinCopia(String nombre) {
		ui(() -> ((Map<String, Properties>) campo(editor, mapa)).remove(nombre));
		refresca();
	}

	void editaCelda(String elemento, String clave, String valor) {
		ui(() -> {
			for (TreeItem fila : item(elemento).getItems()) {
				if (fila.getText().trim().equals(clave)) {
					editaFila(campo(editor, arbol), fila, valor);
				}
			}
		});
	}

	void ciclo(String elemento, String crea, String modifica, boolean confirmaModifica,
			String clave, String valor) {
		editor = abre(elemento);
		refresca();
		accion(crea, false, "Nuevo");
		refresca();
		assertTrue(elemento + " creado", espera(() -> item("Nuevo") != null, 10000));

		editaCelda("Nuevo", clave, valor);
		assertEquals("el editor de la fila guarda el valor", valor, propiedades("Nuevo").getProperty(clave));
		selecciona("Nuevo");
		accion(modifica, confirmaModifica, null);
		refrescaSinCopia("Nuevo");
		assertTrue(elemento + " guardado", espera(() -> propiedades("Nuevo") != null
				&& valor.equals(propiedades("Nuevo").getProperty(clave)), 10000));
	}

	void renombra(String metodo, String nuevo) {
		selecciona("Nuevo");
		accion(metodo, false, nuevo);
		refresca();
		// solo se mira el nuevo nombre: una lista pedida antes del cambio puede volver a pintar el
		// anterior, y el arbol no quita elementos al refrescar
		assertTrue("renombrado", espera(() -> item(nuevo) != null, 10000));
	}

	void elimina(String metodo, String nombre) {
		selecciona(nombre);
		accion(metodo, true, null);
		refresca();
		boolean eliminado = espera(() -> item(nombre) == null && ((Tree) campo(editor, arbol)).isEnabled(), 10000);
		assertTrue("eliminado: sigue " + (item(nombre) != null) + ", arbol activo "
				+ ui(() -> ((Tree) campo(editor, arbol)).isEnabled()), eliminado);
	}

	@Test
	public void dispositivos() {
		arbol = "treeRed";
		mapa = "propDispositivos";
		ciclo("Dispositivos", "listenerCreaDispositivo", "listenerModificaDispositivo", true, "ip",
				"10.1.1.7");
		// conector elegido con Enter en su lista: se guarda su clase, no el alias que se ve
		editaCelda("Nuevo", "conector", "s7");
		selecciona("Nuevo");
		accion("listenerModificaDispositivo", true, null);
		// un segundo alta con el mismo nombre se rechaza y deja el dispositivo como estaba
		accion("listenerCreaDispositivo", false, "Nuevo");
		refrescaSinCopia("Nuevo");
		assertTrue("conector y datos guardados", espera(() -> propiedades("Nuevo") != null
				&& "spgn.conectores.SiemensS7".equals(propiedades("Nuevo").getProperty("conector"))
				&& "10.1.1.7".equals(propiedades("Nuevo").getProperty("ip")), 10000));
		renombra("listenerCambiaNombreDispositivo", "Renombrado");
		elimina("listenerEliminaDispositivo", "Renombrado");
	}

	/** RECARGAR CONECTORES: fila nueva en el cuadro, GUARDAR, y el SCADA la devuelve al refrescar */
	@Test
	public void conectores() {
		arbol = "treeRed";
		editor = abre("Dispositivos");
		// los conectores llegan con la sincronizacion al conectar; el cuadro edita esa lista
		assertTrue(espera(() -> !((Properties) campo(editor, "conectores")).isEmpty(), 10000));
		asincrono(() -> llama(editor, "listenerRecargaConectores"));
		assertTrue("cuadro de conectores", espera(() -> cuadroConectores() != null, 10000));
		ui(() -> {
			Table t = (Table) cuadroConectores().getChildren()[0];
			TableItem nueva = t.getItem(t.getItemCount() - 1);
			String[] valores = { "opcua", "spgn.conectores.OpcUa" };
			for (int col = 0; col < 2; col++) {
				Text texto = (Text) clicCelda(t, nueva, col);
				texto.setText(valores[col]);
				Event e = new Event();
				e.detail = SWT.TRAVERSE_RETURN;
				texto.notifyListeners(SWT.Traverse, e);
			}
			for (Control c : cuadroConectores().getChildren()) {
				if (c instanceof Button && "GUARDAR".equals(((Button) c).getText())) {
					// GUARDAR cierra el cuadro
					c.notifyListeners(SWT.Selection, new Event());
					return;
				}
			}
		});
		contesta(ACEPTAR);
		refresca();
		assertTrue(espera(() -> "spgn.conectores.OpcUa".equals(((Properties) campo(editor, "conectores")).get("opcua")),
				10000));
	}

	static Shell cuadroConectores() {
		for (Shell s : Display.getDefault().getShells()) {
			for (Control c : s.getChildren()) {
				if (c instanceof Button && "GUARDAR".equals(((Button) c).getText())) {
					return s;
				}
			}
		}
		return null;
	}

	@Test
	public void basesDeDatos() {
		arbol = "treeBBDD";
		mapa = "propBBDD";
		ciclo("Bases de Datos", "listenerCreaBBDD", "listenerModificaBBDD", false, "tiempoDatosHistoricos", "90");
		renombra("listenerCambiaNombreBBDD", "Historico");
		elimina("listenerEliminaBBDD", "Historico");
	}

	@Test
	public void temporizadores() {
		arbol = "treeTimer";
		mapa = "propTimer";
		ciclo("Temporizadores", "listenerCreaTimer", "listenerModificaTimer", false,
				"segundos", "30");
		elimina("listenerEliminaTimer", "Nuevo");
	}

	/** Un nombre que no cumple el patron se rechaza en el cliente: el SCADA no recibe nada */
	@Test
	public void nombresNoValidos() {
		Object[][] casos = { { "Dispositivos", "treeRed", "listenerCreaDispositivo", "mal nombre" },
				{ "Bases de Datos", "treeBBDD", "listenerCreaBBDD", "1base" } };
		for (Object[] c : casos) {
			editor = abre((String) c[0]);
			arbol = (String) c[1];
			accion((String) c[2], false, (String) c[3]);
			refresca();
			// la lista del SCADA vuelve a activar el arbol
			assertTrue(espera(() -> ((Tree) campo(editor, arbol)).isEnabled(), 10000));
			assertNull(c[0] + " acepta " + c[3], item((String) c[3]));
		}
	}

	/** Pulsa el boton: al volver, la tabla ya esta vaciada y la espera es la de la respuesta */
	static void pulsa(Object editor, String boton) {
		ui(() -> ((Widget) campo(editor, boton)).notifyListeners(SWT.Selection, new Event()));
	}

	/** Alarmas: se edita la ultima fila, Enter abre una nueva y se guardan las dos */
	@Test
	public void alarmas() {
		Object eA = abre("Alarmas");
		Table tabla = campo(eA, "tbl");
		pulsa(eA, "btnAct");
		assertTrue(espera(() -> tabla.getItemCount() > 0 && !tabla.getItem(0).getText(2).isEmpty(), 10000));
		ui(() -> {
			TableItem ultima = tabla.getItem(tabla.getItemCount() - 1);
			Text t = (Text) clicCelda(tabla, ultima, 2);
			t.setText("Alarma de planta");
			Event e = new Event();
			e.detail = SWT.TRAVERSE_RETURN;
			t.notifyListeners(SWT.Traverse, e);
			// el editor pasa a la celda siguiente: el usuario pulsa fuera
			tabla.getChildren()[0].notifyListeners(SWT.FocusOut, new Event());
		});
		int nueva = ui(() -> tabla.getItemCount() - 1);
		esperaFila(tabla, ui(() -> tabla.getItem(nueva)));
		ui(() -> escribeCelda(tabla, tabla.getItem(nueva), 2, "Alarma nueva"));
		pulsa(eA, "btnSaveAlarmas");
		contesta(ACEPTAR);
		assertTrue("alarmas guardadas y recargadas", espera(() -> tabla.getItemCount() > nueva
				&& "Alarma de planta".equals(tabla.getItem(nueva - 1).getText(2))
				&& "Alarma nueva".equals(tabla.getItem(nueva).getText(2))
				&& !((ToolItem) campo(eA, "btnSaveAlarmas")).getEnabled(), 10000));
	}

	/** Reglas de alarma (3.2): nueva, guardada, eliminada y guardada de nuevo */
	@Test
	public void reglasDeAlarma() {
		Object eA = abre("Alarmas");
		Table reglas = campo(eA, "tblReglas");
		llama(eA, "addItemFinalTablaReglas");
		esperaFila(reglas, ui(() -> reglas.getItem(0)));
		assertEquals("Mayusculas+Tab desde HAB", 12, (int) ui(() -> columnaAnterior(reglas, reglas.getItem(0), 1)));
		String[] valores = { null, "si", "Regla de prueba", "A", "1-5", "cuenta", "jefe@planta.es", "30", "60", "si",
				"si", "si", "8-17" };
		for (int col = 1; col < valores.length; col++) {
			int c = col;
			ui(() -> escribeCelda(reglas, reglas.getItem(0), c, valores[c]));
		}
		pulsa(eA, "btnSaveReglas");
		assertTrue("regla guardada", espera(() -> reglas.getItemCount() == 1
				&& "Regla de prueba".equals(reglas.getItem(0).getText(2))
				&& !((ToolItem) campo(eA, "btnSaveReglas")).getEnabled(), 10000));
		pulsa(eA, "btnActReglas");
		assertTrue("refresco", espera(() -> reglas.getItemCount() == 1
				&& "Regla de prueba".equals(reglas.getItem(0).getText(2)), 10000));

		ui(() -> reglas.setSelection(0));
		llama(eA, "atiendeListenerEliminaAlarma");
		pulsa(eA, "btnSaveReglas");
		assertTrue("regla eliminada", espera(() -> reglas.getItemCount() == 0, 10000));
	}

}
