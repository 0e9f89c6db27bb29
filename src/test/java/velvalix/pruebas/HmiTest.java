/*
 * Tests the HMI editor against workspace projects. Before each test, a project named Planta1 is
 * created from the template if it is not already there. It then persists, so every later test and
 * later run reuses it. The tests find tree items by their text and send selection and double-click
 * events. Then they check the workspace project, the active editor, or the console output.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.Before;
import org.junit.Test;

import velvalix.editors.hmi.EditorHMI;

/** Proyectos HMI del workspace, creados desde la plantilla del sustituto web */
public class HmiTest extends PruebaWorkbench {

	/**
	 * Used as the project name in the workspace and as the item text in the tree.
	 */
	static final String NOMBRE = "Planta1";

	EditorHMI eH;

	@Before
	public void abreHmi() throws Exception {
		eH = (EditorHMI) abre("HMI");
		// Creation happens only when the project is missing; the result of the wait is not
		// asserted here, and later assertions check it.
		if (!ResourcesPlugin.getWorkspace().getRoot().getProject(NOMBRE).exists()) {
			pideNombre();
			escribeEnDialogo(NOMBRE);
			espera(() -> item(NOMBRE) != null, 20000);
		}
	}

	/** Menu NUEVO HMI del arbol: comprueba la plantilla y abre el cuadro del nombre */
	Shell pideNombre() {
		asincrono(() -> llama(eH, "listenerNuevoProyecto"));
		assertTrue("no se pide el nombre", espera(() -> dialogo() != null, 20000));
		// Returns the dialog that opened, so callers can type into it and read its buttons.
		return ui(() -> dialogo());
	}

	TreeItem item(String nombre) {
		// Only the direct children of treeRaiz are searched, so a project name never matches a
		// child node.
		for (TreeItem t : ((TreeItem) campo(eH, "treeRaiz")).getItems()) {
			if (t.getText().equals(nombre)) {
				return t;
			}
		}
		return null;
	}

	/** Doble clic sobre el hijo del proyecto (o el propio proyecto si hijo es null) */
	void dobleClic(String hijo) {
		ui(() -> {
			TreeItem t = item(NOMBRE);
			if (hijo != null) {
				// Looks up the named child under the project item; with null the project item
				// itself is used.
				t = (TreeItem) llama(eH, "getItemByNombre", t, hijo);
			}
			org.eclipse.swt.widgets.Tree arbol = campo(eH, "treeHMI");
			arbol.setSelection(t);
			arbol.notifyListeners(SWT.MouseDoubleClick, new org.eclipse.swt.widgets.Event());
		});
	}

	String editorActivo() {
		// An empty string stands for no active editor, so the comparisons never get a null.
		return ui(() -> pagina().getActiveEditor() == null ? "" : pagina().getActiveEditor().getEditorInput().getName());
	}

	@Test
	public void nuevoDesdePlantillaYListado() {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(NOMBRE);
		assertTrue(p.isOpen());
		assertTrue(p.getFile("src/iniciador/Main.java").exists());
		// An open project shows two children, Run and Opciones.
		assertEquals("Run y Opciones", 2, (int) ui(() -> item(NOMBRE).getItemCount()));
	}

	/** El navegador deja en el workspace la paleta de comandos de WindowBuilder */
	@Test
	public void paletaWindowBuilder() throws Exception {
		java.nio.file.Path paleta = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath()
				.resolve(".metadata/.plugins/org.eclipse.wb.core/palettes/org.eclipse.wb.swing.commands");
		assertTrue(java.nio.file.Files.size(paleta) > 0);
	}

	@Test
	public void nombreNoValido() {
		Shell d = pideNombre();
		ui(() -> {
			buscaTexto(d).setText("12Planta");
			assertFalse("nombre que empieza por numero", d.getDefaultButton().isEnabled());
			// The upper-case form of an existing name is refused, so names clash without regard to
			// case.
			buscaTexto(d).setText(NOMBRE.toUpperCase());
			assertFalse("nombre repetido", d.getDefaultButton().isEnabled());
			buscaTexto(d).setText("Otra2");
			// The dialog is closed through its data, without creating the project.
			assertTrue(d.getDefaultButton().isEnabled());
			((InputDialog) d.getData()).close();
		});
	}

	@Test
	public void abreVentanaYOpciones() {
		dobleClic(null);
		assertTrue(espera(() -> "Principal.java".equals(editorActivo()), 10000));
		dobleClic("Opciones");
		assertTrue(espera(() -> "Main.java".equals(editorActivo()), 10000));
	}

	@Test
	public void lanzaConSalidaEnConsola() throws Exception {
		// el usuario guarda antes lo que tenga pendiente: si no, Run pregunta por cada editor
		ui(() -> pagina().saveAllEditors(false));
		// Waits for the automatic build, so Run starts with compiled classes.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		// The HMI output goes to a text console, and the wait scans every console for the start
		// line.
		dobleClic("Run");
		assertTrue("la salida del HMI no llega a la consola", espera(() -> {
			for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
				if (c instanceof TextConsole
						&& ((TextConsole) c).getDocument().get().contains("HMI iniciado, desarrollo=true")) {
					return true;
				}
			}
			return false;
		}, 30000));
	}

	@Test
	public void cierraYAbre() {
		ui(() -> ((org.eclipse.swt.widgets.Tree) campo(eH, "treeHMI")).setSelection(item(NOMBRE)));
		llama(eH, "listenerAbreCierra");
		assertFalse(ResourcesPlugin.getWorkspace().getRoot().getProject(NOMBRE).isOpen());
		// A closed project is shown with no children; opening it again brings back the two.
		assertEquals(0, (int) ui(() -> item(NOMBRE).getItemCount()));
		llama(eH, "listenerAbreCierra");
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject(NOMBRE).isOpen());
		assertEquals(2, (int) ui(() -> item(NOMBRE).getItemCount()));
	}

}
