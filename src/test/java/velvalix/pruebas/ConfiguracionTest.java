package velvalix.pruebas;

import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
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

	void ciclo(String elemento, String crea, String modifica, boolean confirmaModifica,
			String clave, String valor) {
		editor = abre(elemento);
		refresca();
		accion(crea, false, "Nuevo");
		refresca();
		assertTrue(elemento + " creado", espera(() -> item("Nuevo") != null, 10000));

		propiedades("Nuevo").setProperty(clave, valor);
		selecciona("Nuevo");
		accion(modifica, confirmaModifica, null);
		refresca();
		assertTrue(elemento + " guardado", espera(() -> valor.equals(propiedades("Nuevo").getProperty(clave)), 10000));
	}

	@Test
	public void dispositivos() {
		arbol = "treeRed";
		mapa = "propDispositivos";
		ciclo("Dispositivos", "listenerCreaDispositivo", "listenerModificaDispositivo", true, "ip",
				"10.1.1.7");
	}

	@Test
	public void temporizadores() {
		arbol = "treeTimer";
		mapa = "propTimer";
		ciclo("Temporizadores", "listenerCreaTimer", "listenerModificaTimer", false,
				"segundos", "30");
	}

}
