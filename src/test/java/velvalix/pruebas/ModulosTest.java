/*
 * Drives the Modulos editor through its widgets to check the "modulos" JDT project and its file
 * transfers with the SCADA. Each test first connects and opens the editor, then writes workspace
 * files and presses toolbar buttons by index. It refreshes until the tree shows the path, then
 * picks context-menu options, each followed by a native confirmation. Transfers finish
 * asynchronously, so results are polled with espera against the local module tree (modulo,
 * igualEnScada) or the file system.
 */
package velvalix.pruebas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

import velvalix.editors.modulos.Modulo;

/** Proyecto JDT "modulos" y sus transferencias con el SCADA sustituto */
public class ModulosTest extends PruebaWorkbench {

	/**
	 * The open editor; its widgets "tb", "titmodulos", "treeModulos", "pb", "cargar" and
	 * "descargar" are read by reflection through campo.
	 */
	Object eM;
	IProject proyecto;

	@Before
	public void abreModulos() {
		conecta();
		eM = abre("Modulos");
		proyecto = ResourcesPlugin.getWorkspace().getRoot().getProject("modulos");
	}

	void boton(int i) {
		// Buttons are addressed by their position in the toolbar, and the Selection event is sent
		// inside ui because SWT widgets must be touched on the display thread.
		ui(() -> ((ToolBar) campo(eM, "tb")).getItem(i).notifyListeners(SWT.Selection, new Event()));
	}

	/** Fichero del proyecto escrito como lo haria el usuario en el editor de Java */
	IFile escribe(String ruta, String texto) throws Exception {
		IFile f = proyecto.getFile(ruta);
		// IFile.create fails on an existing resource, so an existing file is overwritten with
		// setContents instead. Both calls pass force as true.
		if (f.exists()) {
			f.setContents(new ByteArrayInputStream(texto.getBytes()), true, false, null);
		} else {
			f.create(new ByteArrayInputStream(texto.getBytes()), true, null);
		}
		return f;
	}

	static Modulo modulo(String ruta) {
		// Looks up the node in the navigator's local module tree by path segments; igualEnScada
		// treats a null result as absent.
		return navegador().getRaizLocal().getModulo(ruta.split("/"));
	}

	/**
	 * Walks the SWT tree from the "titmodulos" item one segment at a time, matching the text
	 * exactly. If several children share a text, the last one wins. For example, "src/mod/X.java"
	 * with no "mod" child returns null right after "src".
	 */
	TreeItem item(String ruta) {
		TreeItem t = campo(eM, "titmodulos");
		for (String parte : ruta.split("/")) {
			TreeItem hijo = null;
			for (TreeItem i : t.getItems()) {
				if (i.getText().equals(parte)) {
					hijo = i;
				}
			}
			if (hijo == null) {
				return null;
			}
			t = hijo;
		}
		return t;
	}

	void refresca(String ruta) {
		boton(0);
		// Refreshes the editor and fails the test if the path has not appeared in the tree within
		// 15 s.
		assertTrue(ruta + " en el arbol", espera(() -> item(ruta) != null, 15000));
	}

	/** Opcion del menu contextual del arbol sobre la ruta, con su confirmacion */
	void menu(String ruta, String opcion) {
		ui(() -> ((Tree) campo(eM, "treeModulos")).setSelection(item(ruta)));
		// The option is fired asynchronously because its action opens a modal confirmation that
		// would block syncExec; contesta then answers it with SI.
		asincrono(() -> {
			for (MenuItem mi : ((Tree) campo(eM, "treeModulos")).getMenu().getItems()) {
				if (mi.getText().equals(opcion)) {
					mi.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		contesta(SI);
	}

	static boolean igualEnScada(String ruta) {
		Modulo m = modulo(ruta);
		// A module counts as equal in the SCADA only when it is present on both sides and isIgual
		// holds.
		return m != null && m.isInServer() && m.isInLocal() && m.isIgual();
	}

	@Test
	public void proyectoJavaYRecompone() throws Exception {
		// Button 1 is expected to give the project the Java nature, the src/mod folder and a
		// /modulos/src classpath entry.
		boton(1);
		assertTrue(proyecto.hasNature(JavaCore.NATURE_ID));
		assertTrue(proyecto.getFolder("src/mod").exists());
		boolean conSrc = false;
		for (IClasspathEntry e : JavaCore.create(proyecto).getRawClasspath()) {
			// The |= keeps conSrc true once any raw entry matches.
			conSrc |= e.getPath().equals(new Path("/modulos/src"));
		}
		assertTrue("src en el classpath", conSrc);
	}

	@Test
	public void cargaBorraYDescarga() throws Exception {
		byte[] fuente = "package mod;\n\npublic class Prueba {\n}\n".getBytes();
		IFile prueba = escribe("src/mod/Prueba.java", new String(fuente));
		// The empty file checks that zero-length contents survive the round trip (see the length
		// check at the end).
		IFile vacio = escribe("src/mod/Vacio.java", "");
		refresca("src/mod/Vacio.java");
		menu("src/mod", "LOCA L --> (Cargar)");
		assertTrue("cargados en el SCADA", espera(() -> igualEnScada("src/mod/Prueba.java")
				&& igualEnScada("src/mod/Vacio.java"), 30000));

		prueba.delete(true, null);
		vacio.delete(true, null);
		// The deleted files remain in the tree as server-only modules, so the path is still found,
		// and the wait is for isInLocal to become false.
		refresca("src/mod/Prueba.java");
		assertTrue(espera(() -> !modulo("src/mod/Prueba.java").isInLocal(), 15000));
		menu("src/mod", "<-- SCADA (Descargar)");
		assertTrue("descargados", espera(() -> prueba.getLocation().toFile().exists()
				&& vacio.getLocation().toFile().exists(), 30000));
		// After download the file must match the uploaded bytes exactly.
		assertArrayEquals(fuente, Files.readAllBytes(prueba.getLocation().toFile().toPath()));
		assertEquals(0, vacio.getLocation().toFile().length());
	}

	@Test
	public void cargaSoloDistintos() throws Exception {
		escribe("src/tag/Uno.java", "package tag;\n\npublic class Uno {\n}\n");
		escribe("src/tag/Dos.java", "package tag;\n\npublic class Dos {\n}\n");
		refresca("src/tag/Dos.java");
		menu("src/tag", "LOCA L --> (Cargar)");
		assertTrue(espera(() -> igualEnScada("src/tag/Uno.java") && igualEnScada("src/tag/Dos.java"), 30000));

		// Changing Uno makes it differ from the SCADA copy; "Cargar Distintos" must bring it back
		// to equal.
		escribe("src/tag/Uno.java", "package tag;\n\npublic class Uno {\n\tint cambio;\n}\n");
		refresca("src/tag/Uno.java");
		assertTrue(espera(() -> !modulo("src/tag/Uno.java").isIgual(), 15000));
		menu("src/tag", "LOCA L --> (Cargar Distintos)");
		assertTrue("el distinto queda igual", espera(() -> igualEnScada("src/tag/Uno.java"), 30000));

		// y al reves: un cambio local que no se quiere se recupera del SCADA
		IFile dos = escribe("src/tag/Dos.java", "package tag;\n\npublic class Dos {\n\tint error;\n}\n");
		refresca("src/tag/Dos.java");
		assertTrue(espera(() -> !modulo("src/tag/Dos.java").isIgual(), 15000));
		menu("src/tag", "<-- SCADA (Descargar Distintos)");
		assertTrue("recuperado del SCADA", espera(() -> {
			try {
				// Reading can fail while the file is being rewritten; that counts as not yet
				// recovered.
				return Files.readString(dos.getLocation().toFile().toPath()).equals("package tag;\n\npublic class Dos {\n}\n");
			} catch (Exception e) {
				return false;
			}
		}, 30000));
	}

	/** La libreria del SCADA se descarga y el classpath del proyecto la incluye */
	@Test
	public void descargaLibreriaDelScada() {
		refresca("dependencias/ds.jar");
		menu("dependencias/ds.jar", "<-- SCADA (Descargar)");
		assertTrue("ds.jar en el classpath", espera(() -> {
			try {
				for (IClasspathEntry e : JavaCore.create(proyecto).getRawClasspath()) {
					// Passes only when a classpath entry ends in ds.jar and the file also exists
					// under dependencias.
					if (e.getPath().lastSegment().equals("ds.jar") && proyecto.getFile("dependencias/ds.jar").exists()) {
						return true;
					}
				}
			} catch (Exception e) {
				return false;
			}
			return false;
		}, 30000));
	}

	@Test
	public void cancelaTransferencia() {
		// A pending upload entry is put into the state map and the progress bar is shown, so that
		// button 2 has something to clear. The test then expects an empty map and a hidden bar.
		ui(() -> navegador().getEstado().getFilesCargar().put("modulos/src/mod/Colgado.java", 1));
		ui(() -> ((ProgressBar) campo(eM, "pb")).setVisible(true));
		boton(2);
		assertTrue(ui(() -> navegador().getEstado().getFilesCargar().isEmpty()
				&& !((ProgressBar) campo(eM, "pb")).getVisible()));
	}

	@Test
	public void recargaModulosEnScada() {
		boton(3);
		// Waits for a message containing "->  OK" in the connection editor's message table.
		assertTrue(hayMensaje("->  OK", 10000));
	}

	@Test
	public void dobleClicAbreJava() throws Exception {
		escribe("src/eventos/Evento.java", "package eventos;\n\npublic class Evento {\n}\n");
		refresca("src/eventos/Evento.java");
		ui(() -> {
			Tree arbol = campo(eM, "treeModulos");
			arbol.setSelection(item("src/eventos/Evento.java"));
			arbol.notifyListeners(SWT.MouseDoubleClick, new Event());
		});
		assertTrue(espera(() -> pagina().getActiveEditor() != null
				&& "Evento.java".equals(pagina().getActiveEditor().getEditorInput().getName()), 10000));
	}

	/** El menu se adapta: con errores de compilacion no se carga, lo que solo esta en local no se descarga */
	@Test
	public void menuSegunProyecto() throws Exception {
		IFile roto = escribe("src/alarmas/Roto.java", "package alarmas;\n\nclass Roto {\n\tint x = ;\n}\n");
		// Joining the auto-build ensures the compile errors exist before the menu is built.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		refresca("src/alarmas/Roto.java");
		Tree arbol = campo(eM, "treeModulos");
		ui(() -> {
			arbol.setSelection(item("src/alarmas/Roto.java"));
			// The Show event makes the menu update its items, and Hide closes it again before the
			// next step.
			arbol.getMenu().notifyListeners(SWT.Show, new Event());
			MenuItem cargar = campo(eM, "cargar");
			assertFalse(cargar.getEnabled());
			assertTrue(cargar.getText().contains("ERRORES EN PROYECTO"));
			arbol.getMenu().notifyListeners(SWT.Hide, new Event());
		});

		// Once the source compiles, "cargar" is enabled. "descargar" stays disabled because the
		// file exists only locally.
		roto.setContents(new ByteArrayInputStream("package alarmas;\n\nclass Roto {\n}\n".getBytes()), true, false, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		refresca("src/alarmas/Roto.java");
		ui(() -> {
			arbol.setSelection(item("src/alarmas/Roto.java"));
			arbol.getMenu().notifyListeners(SWT.Show, new Event());
			assertTrue(((MenuItem) campo(eM, "cargar")).getEnabled());
			assertFalse("solo en local", ((MenuItem) campo(eM, "descargar")).getEnabled());
			arbol.getMenu().notifyListeners(SWT.Hide, new Event());
		});
	}

}
