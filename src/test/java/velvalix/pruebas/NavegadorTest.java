/*
 * Workbench tests of the navigator. They check that the perspective id is velvaLix.perspectiva and
 * that the tree root has 12 children. Each listed entry must open its editor class, with a tab
 * tooltip that is empty or equal to the title. They also check that double-clicking an editor tab
 * maximises the editor, hiding the other views, and that a second double-click brings Tasks,
 * Console and Problems back.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.junit.Test;

import velvalix.editors.alarmas.EditorAlarmas;
import velvalix.editors.bbdd.EditorBBDD;
import velvalix.editors.conexion.EditorConexion;
import velvalix.editors.correo.EditorCorreo;
import velvalix.editors.dispositivos.EditorDispositivos;
import velvalix.editors.hmi.EditorHMI;
import velvalix.editors.modulos.EditorModulos;
import velvalix.editors.tags.EditorTags;
import velvalix.editors.temporizadores.EditorTemporizador;
import velvalix.editors.usuarios.EditorUsuarios;

public class NavegadorTest extends PruebaWorkbench {

	@Test
	public void perspectivaYEditores() {
		assertEquals("velvaLix.perspectiva", ui(() -> pagina().getPerspective().getId()));
		assertEquals(12, (int) ui(() -> navegador().getArbol().getItem(0).getItemCount()));
		// Pairs of navigator text and expected editor class; abre selects the item and returns the
		// editor that becomes active.
		Object[][] casos = { { "Conexi\u00f3n", EditorConexion.class }, { "Tags", EditorTags.class },
				{ "Modulos", EditorModulos.class }, { "Dispositivos", EditorDispositivos.class },
				{ "Bases de Datos", EditorBBDD.class }, { "Temporizadores", EditorTemporizador.class },
				{ "Alarmas", EditorAlarmas.class }, { "Correo", EditorCorreo.class }, { "HMI", EditorHMI.class },
				{ "Usuarios", EditorUsuarios.class } };
		for (Object[] c : casos) {
			IEditorPart editor = abre((String) c[0]);
			assertTrue(c[0] + " abre " + editor, ((Class<?>) c[1]).isInstance(editor));
			// la ayuda de la pestana no nombra a otro editor que comparte la entrada
			String ayuda = ui(() -> editor.getTitleToolTip());
			// The tooltip must be empty or equal to the title, so it never names another editor
			// that shares the same input.
			assertTrue(c[0] + ": " + ayuda, ayuda.isEmpty() || ayuda.equals(ui(() -> editor.getTitle())));
		}
	}

	/** Doble clic en la pestana del editor: la primera vez maximiza, la segunda restaura */
	static void dobleClicPestana(Control c) {
		// The control must sit inside a CTabFolder; the loop climbs its parents until it reaches
		// one.
		while (!(c instanceof CTabFolder)) {
			c = c.getParent();
		}
		// The double-click lands at the centre of the selected tab, for example at x=50 for a tab
		// with x=10 and width=80.
		Rectangle r = ((CTabFolder) c).getSelection().getBounds();
		Event e = new Event();
		e.button = 1;
		e.x = r.x + r.width / 2;
		e.y = r.y + r.height / 2;
		c.notifyListeners(SWT.MouseDoubleClick, e);
	}

	/** Alguna carpeta visible de la ventana tiene esa pestana */
	static boolean seVe(Composite c, String pestana) {
		// Depth-first search: tabs of a hidden folder are skipped, but its children are still
		// searched, because the recursion does not check visibility.
		for (Control h : c.getChildren()) {
			if (h instanceof CTabFolder && h.isVisible()) {
				for (CTabItem i : ((CTabFolder) h).getItems()) {
					if (i.getText().equals(pestana)) {
						return true;
					}
				}
			}
			if (h instanceof Composite && seVe((Composite) h, pestana)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void maximizaYRestauraEditor() {
		// "parent" is the editor's own composite, used to reach its tab folder and shell.
		Control editor = ui(() -> campo(abre("Tags"), "parent"));
		Shell ventana = ui(() -> editor.getShell());
		ui(() -> dobleClicPestana(editor));
		// A missing visible Console tab is taken as the sign that the editor is maximised.
		assertTrue("maximizado", espera(() -> !seVe(ventana, "Console"), 5000));
		ui(() -> dobleClicPestana(editor));
		for (String vista : new String[] { "Tasks", "Console", "Problems" }) {
			assertTrue(vista, espera(() -> seVe(ventana, vista), 5000));
		}
	}

}
