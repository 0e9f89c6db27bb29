/*
 * Tests the connection controls. They connect and disconnect by posting pointer clicks, check that
 * a bad password is rejected, and change the login and then set it back. They also check that the
 * connection settings saved from the editor are written to the settings file and read back from
 * it. Each test disconnects when it ends.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Test;

import velvalix.editors.conexion.EditorConexion;
import velvalix.utilidades.ficheros.Archivo;

public class ConexionTest extends PruebaWorkbench {

	static String estado() {
		return ui(() -> {
			// The status is the text of the first Label next to the navigator, or null when there
			// is none.
			for (Control c : navegador().getParent().getChildren()) {
				if (c instanceof Label) {
					return ((Label) c).getText();
				}
			}
			return null;
		});
	}

	@After
	public void desconectaAlFinal() {
		// Disconnects after each test, so the next test does not start with this one's session.
		desconecta();
	}

	/** Clic del puntero en el boton de conectar: si GTK oculta el boton, el clic no llega a el */
	static void clicConectar() {
		ui(() -> {
			ToolItem b = navegador().getBtnConectar();
			Rectangle r = b.getBounds();
			// The button bounds are relative to the toolbar, so the centre is converted to display
			// coordinates before the events are posted.
			Point centro = b.getParent().toDisplay(r.x + r.width / 2, r.y + r.height / 2);
			// Move, then press, then release with button 1 makes one full left click through the
			// operating system.
			for (int tipo : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
				Event e = new Event();
				e.type = tipo;
				e.x = centro.x;
				e.y = centro.y;
				e.button = 1;
				b.getDisplay().post(e);
			}
		});
	}

	@Test
	public void conectaYDesconecta() {
		desconecta();
		clicConectar();
		// el estado y los avisos los pinta el hilo de Estado cada 10 s
		assertTrue(estado(), espera(() -> estado().startsWith("CONECTADO OK"), 25000));
		assertTrue(hayMensaje("Login Ok", 15000));
		clicConectar();
		assertTrue(espera(() -> estado().startsWith("Sin Conexion"), 25000));
	}

	@Test
	public void loginRechazado() {
		abre("Conexi\u00f3n");
		EditorConexion eC = ui(() -> navegador().getEditorConexion());
		ui(() -> escribe(campo(eC, "txtPwd"), "mala"));
		try {
			// The password was just set to "mala"; the finally block restores "admin" so later
			// connections still work.
			ui(() -> navegador().getBtnConectar().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event()));
			assertTrue(hayMensaje("Error con codigo 3", 30000));
			assertTrue(esperaEstado(0, 15000));
		} finally {
			ui(() -> escribe(campo(eC, "txtPwd"), "admin"));
		}
	}

	@Test
	public void cambiaLogin() {
		conecta();
		EditorConexion eC = ui(() -> navegador().getEditorConexion());
		// Changing the login ends the session, so the test logs back in with the new pair and then
		// changes it back.
		llama(eC, "atiendeSolicitudCambiaLogin", "administrador", "admin", "operador", "clave2");
		assertTrue("el cambio cierra la sesion", esperaEstado(0, 15000));
		ui(() -> escribe(campo(eC, "txtUser"), "operador"));
		ui(() -> escribe(campo(eC, "txtPwd"), "clave2"));
		try {
			conecta();
			llama(eC, "atiendeSolicitudCambiaLogin", "operador", "clave2", "administrador", "admin");
			assertTrue(esperaEstado(0, 15000));
		} finally {
			ui(() -> escribe(campo(eC, "txtUser"), "administrador"));
			ui(() -> escribe(campo(eC, "txtPwd"), "admin"));
		}
		conecta();
	}

	@Test
	public void guardaAjustes() throws Exception {
		abre("Conexi\u00f3n");
		EditorConexion eC = ui(() -> navegador().getEditorConexion());
		Text ip = ui(() -> eC.getTxtIP());
		ui(() -> escribe(ip, "localhost"));
		assertTrue(ui(() -> eC.isDirty()));
		ui(() -> pagina().saveEditor(eC, false));
		Properties guardados = new Properties();
		// The settings file is read directly, so the test checks what was written to disk, not the
		// editor's copy.
		try (FileReader fr = new FileReader(Archivo.getAjustesConexion())) {
			guardados.load(fr);
		}
		assertEquals("localhost", guardados.getProperty("keyIP"));
		// The state in memory is overwritten so that leeAjustesConexion can only bring back
		// "localhost" by reading the file.
		ui(() -> navegador().putEstado("keyIP", "otra"));
		ui(() -> navegador().leeAjustesConexion());
		assertEquals("localhost", ui(() -> navegador().getEstado("keyIP")));
		ui(() -> escribe(ip, "127.0.0.1"));
		ui(() -> pagina().saveEditor(eC, false));
	}

}
