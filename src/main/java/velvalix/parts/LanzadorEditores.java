/*
 * Opens or refocuses the application's editors in the active workbench page, with one static
 * launcher per editor id. Each launcher first looks for an existing editor with getEditor. If one
 * is found, it is brought forward with showEditor and its instance is taken from the reference;
 * otherwise a new one is opened with a fresh input object. Either way, the editor and the
 * VistaNavegador are then linked both ways: setNavegador on the editor, and the matching setter on
 * the navigator. listaEditoresAbiertos works on its own, walking every page of the active window,
 * logging each editor and closing a page's editors once it finds a known one.
 */
package velvalix.parts;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

import velvalix.editors.alarmas.EditorAlarmas;
import velvalix.editors.bbdd.EditorBBDD;
import velvalix.editors.bbdd.EditorBBDDInput;
import velvalix.editors.conexion.EditorConexion;
import velvalix.editors.conexion.EditorConexionInput;
import velvalix.editors.correo.EditorCorreo;
import velvalix.editors.correo.EditorCorreoInput;
import velvalix.editors.dispositivos.EditorDispositivos;
import velvalix.editors.dispositivos.EditorDispositivosInput;
import velvalix.editors.hmi.EditorHMI;
import velvalix.editors.hmi.EditorHMIInput;
import velvalix.editors.log.EditorLog;
import velvalix.editors.modulos.EditorModulos;
import velvalix.editors.publicar.EditorPublicar;
import velvalix.editors.publicar.EditorPublicarInput;
import velvalix.editors.tags.EditorTags;
import velvalix.editors.temporizadores.EditorTemporizador;
import velvalix.editors.temporizadores.EditorTemporizadorInput;
import velvalix.editors.usuarios.EditorUsuarios;
import velvalix.view.VistaNavegador;

public class LanzadorEditores {

	/**
	 * Brings up the connection editor and links it with the navigator; primerPlano does not change
	 * the flow here, so the editor is always shown. Needs an active workbench window and page,
	 * because each chained call is dereferenced directly.
	 */
	public static void lanzaEditorConexion(VistaNavegador vistaNavegador, boolean primerPlano) {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// A non-null reference means an editor with this id is already in the page, so it is
		// reused instead of opened again.
		IEditorReference e = getEditor(page, "velvaLix.editorConexion");

		if (e != null) {
			page.showEditor(e);
			// getEditor(true) restores the part if the page holds only a placeholder for it, so an
			// instance comes back. The cast throws ClassCastException if this id belongs to
			// another editor class.
			EditorConexion eC = (EditorConexion) e.getEditor(true);
			eC.setNavegador(vistaNavegador);
			vistaNavegador.setEditorConexion(eC);
		} else {

			try {
				// If openEditor throws PartInitException, the trace is printed and neither side is
				// linked, so the navigator keeps whatever editor reference it had before.
				EditorConexion eC = (EditorConexion) page.openEditor(new EditorConexionInput(),
						"velvaLix.editorConexion");
				eC.setNavegador(vistaNavegador);
				vistaNavegador.setEditorConexion(eC);

			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}

	}

	public static void lanzaEditorTags(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		IEditorReference e = getEditor(page, "velvaLix.editorTags");
		if (e != null) {
			// When the tags editor already exists and primerPlano is false, the method returns
			// without showing or relinking it, so a background call leaves the current focus
			// alone. For example, lanzaEditorTags(nav, false) does nothing while tags is open, but
			// opens it when it is closed, because the else branch does not check the flag.
			if (!primerPlano)
				return;
			page.showEditor(e);
			EditorTags eT = (EditorTags) e.getEditor(true);
			eT.setNavegador(vistaNavegador);
			vistaNavegador.setEditorTags(eT);
		} else {
			try {
				EditorTags eT = (EditorTags) page.openEditor(new EditorConexionInput(), "velvaLix.editorTags");
				eT.setNavegador(vistaNavegador);
				vistaNavegador.setEditorTags(eT);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void lanzaEditorModulos(VistaNavegador vistaNavegador, boolean primerPlano) {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		IEditorReference e = getEditor(page, "velvaLix.editorModulos");
		if (e != null) {
			// Same early return as the tags launcher, so past this point primerPlano is always
			// true and the getEditor call below restores the part.
			if (!primerPlano)
				return;
			page.showEditor(e);
			EditorModulos eM = (EditorModulos) e.getEditor(primerPlano);
			eM.setNavegador(vistaNavegador);
			vistaNavegador.setEditorModulos(eM);
		} else {
			try {
				EditorModulos eM = (EditorModulos) page.openEditor(new EditorDispositivosInput(),
						"velvaLix.editorModulos");
				// Here the navigator gets the editor before the editor gets the navigator; both
				// links are set before the method returns.
				vistaNavegador.setEditorModulos(eM);
				eM.setNavegador(vistaNavegador);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}

	}

	public static void lanzaEditorDispositivos(VistaNavegador vistaNavegador, boolean primerPlano) {

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// As in the connection launcher, an existing devices editor is always shown, whatever
		// primerPlano says.
		IEditorReference e = getEditor(page, "velvaLix.editorDispositivos");
		if (e != null) {
			page.showEditor(e);
			EditorDispositivos eD = (EditorDispositivos) e.getEditor(true);
			eD.setNavegador(vistaNavegador);
			vistaNavegador.setEditorDispositivos(eD);
		} else {
			try {
				EditorDispositivos eD = (EditorDispositivos) page.openEditor(new EditorDispositivosInput(),
						"velvaLix.editorDispositivos");
				vistaNavegador.setEditorDispositivos(eD);
				eD.setNavegador(vistaNavegador);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Same find-show-or-open pattern for the database editor, with primerPlano not consulted on
	 * either path.
	 */
	public static void lanzaEditorBasesDatos(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorBBDD");
		if (e != null) {
			page.showEditor(e);
			EditorBBDD eBD = (EditorBBDD) e.getEditor(true);
			eBD.setNavegador(vistaNavegador);
			vistaNavegador.setEditorBBDD(eBD);
		} else {
			try {
				EditorBBDD eBD = (EditorBBDD) page.openEditor(new EditorBBDDInput(), "velvaLix.editorBBDD");
				eBD.setNavegador(vistaNavegador);
				vistaNavegador.setEditorBBDD(eBD);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void lanzaEditorTemporizadores(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorTemporizador");
		if (e != null) {
			// The timer editor is linked to the navigator before showEditor activates it, so the
			// links are already in place when it comes to the front.
			EditorTemporizador eT = (EditorTemporizador) e.getEditor(true);
			eT.setNavegador(vistaNavegador);
			vistaNavegador.setEditorTimer(eT);
			page.showEditor(e);
		} else {
			try {
				EditorTemporizador eT = (EditorTemporizador) page.openEditor(new EditorTemporizadorInput(),
						"velvaLix.editorTemporizador");
				eT.setNavegador(vistaNavegador);
				vistaNavegador.setEditorTimer(eT);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}


	public static void lanzaEditorAlarmas(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorAlarma");
		if (e != null) {
			// primerPlano is passed as getEditor's restore argument: true creates a part that has
			// not been built yet, while false returns only an instance that already exists.
			EditorAlarmas eA = (EditorAlarmas) e.getEditor(primerPlano);
			eA.setNavegador(vistaNavegador);
			vistaNavegador.setEditorAlarmas(eA);
			page.showEditor(e);
		} else {
			try {
				EditorAlarmas eA = (EditorAlarmas) page.openEditor(new EditorTemporizadorInput(),
						"velvaLix.editorAlarma");
				eA.setNavegador(vistaNavegador);
				vistaNavegador.setEditorAlarmas(eA);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}


	public static void lanzaEditorCorreo(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorCorreo");
		if (e != null) {
			// As in the alarms launcher, primerPlano decides whether a mail editor part that has
			// not been created yet is restored.
			EditorCorreo eMail = (EditorCorreo) e.getEditor(primerPlano);
			eMail.setNavegador(vistaNavegador);
			vistaNavegador.setEditorCorreo(eMail);
			page.showEditor(e);
		} else {
			try {
				EditorCorreo eMail = (EditorCorreo) page.openEditor(new EditorCorreoInput(), "velvaLix.editorCorreo");
				eMail.setNavegador(vistaNavegador);
				vistaNavegador.setEditorCorreo(eMail);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}
	

	public static void lanzaEditorPublicar(VistaNavegador vistaNavegador, boolean primerPlano) {
		// Returns before touching the workbench when versionCorrecta rejects 3.2f, so no publish
		// editor is opened or shown and nothing is linked.
		if (!vistaNavegador.versionCorrecta(3.2f)) {
			return;
		}
		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorPublicar");
		if (e != null) {
			EditorPublicar ePup = (EditorPublicar) e.getEditor(primerPlano);
			ePup.setNavegador(vistaNavegador);
			vistaNavegador.setEditorPublicar(ePup);
			page.showEditor(e);
		} else {
			try {
				EditorPublicar ePup = (EditorPublicar) page.openEditor(new EditorPublicarInput(), "velvaLix.editorPublicar");
				ePup.setNavegador(vistaNavegador);
				vistaNavegador.setEditorPublicar(ePup);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void lanzaEditorHMI(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorHMI");
		if (e != null) {
			// primerPlano again acts as the restore flag for an already-registered HMI editor.
			EditorHMI eHMI = (EditorHMI) e.getEditor(primerPlano);
			eHMI.setNavegador(vistaNavegador);
			vistaNavegador.setEditorHMI(eHMI);
			page.showEditor(e);
		} else {
			try {
				EditorHMI eHMI = (EditorHMI) page.openEditor(new EditorHMIInput(), "velvaLix.editorHMI");
				eHMI.setNavegador(vistaNavegador);
				vistaNavegador.setEditorHMI(eHMI);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}

	
	public static void lanzaEditorUsuarios(VistaNavegador vistaNavegador, boolean primerPlano) {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorUsuarios");
		if (e != null) {
			// The users editor follows the same pattern, with primerPlano controlling restoration
			// of an existing reference.
			EditorUsuarios eUSR = (EditorUsuarios) e.getEditor(primerPlano);
			eUSR.setNavegador(vistaNavegador);
			vistaNavegador.setEditorUsuarios(eUSR);
			page.showEditor(e);
		} else {
			try {
				EditorUsuarios eUSR = (EditorUsuarios) page.openEditor(new EditorHMIInput(), "velvaLix.editorUsuarios");
				eUSR.setNavegador(vistaNavegador);
				vistaNavegador.setEditorUsuarios(eUSR);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public static void lanzaEditorLog(VistaNavegador vistaNavegador, boolean primerPlano) {
		// Same version gate as the publish launcher: the log editor is looked up or opened only
		// when versionCorrecta(3.2f) is true.
		if (!vistaNavegador.versionCorrecta(3.2f)) {
			return;
		}
		
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorReference e = getEditor(page, "velvaLix.editorLog");
		if (e != null) {
			EditorLog eLOG = (EditorLog) e.getEditor(true);
			eLOG.setNavegador(vistaNavegador);
			vistaNavegador.setEditorLog(eLOG);
			page.showEditor(e);
		} else {
			try {
				EditorLog eLOG = (EditorLog) page.openEditor(new EditorHMIInput(), "velvaLix.editorLog");
				eLOG.setNavegador(vistaNavegador);
				vistaNavegador.setEditorLog(eLOG);
			} catch (PartInitException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns true as soon as any editor reference on the page has exactly this id, using
	 * case-sensitive equals; a page with no editors gives false. A null id throws
	 * NullPointerException.
	 */
	public static boolean isEditorOpen(IWorkbenchPage page, String id) {

		IEditorReference[] editores = page.getEditorReferences();

		for (int i=0; i<editores.length; i++) {
			if (id.equals(editores[i].getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans the page's editor references in order and returns the first whose id equals the given
	 * one, or null if none match. Every launcher uses this null to choose between showing an
	 * existing editor and opening a new one.
	 */
	public static IEditorReference getEditor(IWorkbenchPage page, String id) {
		IEditorReference[] editores = page.getEditorReferences();

		for (int i=0; i<editores.length; i++) {
			if (id.equals(editores[i].getId())) {
				return editores[i];
			}
		}
		return null;
	}

	public static void listaEditoresAbiertos() {

		// The new thread only schedules the work with asyncExec and then ends. The body runs later
		// on the display's UI thread, where workbench calls are allowed, and the caller returns at
		// once.
		Thread t=new Thread(
				() -> Display.getDefault().asyncExec(
						() ->{
							System.err.println("Entrando");
							IWorkbenchPage[] iwbp=PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
							// An empty page array only prints a message; the loop below then has
							// nothing to visit.
							if(iwbp.length<=0) {
								System.out.println("No existen paginas abiertas");
							}
							for(IWorkbenchPage iAct:iwbp) {
								IEditorReference[] ier=iAct.getEditorReferences();
								for(IEditorReference ieAC:ier) {
									String mostrar = "Editor id(" + ieAC.getId() + ") " + "nombre(" + ieAC.getName()
									+ ") ";
									System.out.println(mostrar);
									// Editors are compared by their exact, case-sensitive display
									// name against eight fixed names, not by editor id.
									if (ieAC.getName().equals("CONEXION")||
											ieAC.getName().equals("TAGS")||
											ieAC.getName().equals("MODULOS")||
											ieAC.getName().equals("DISPOSITIVOS")||
											ieAC.getName().equals("BASES DE DATOS")||
											ieAC.getName().equals("TEMPORIZADORES")||
											ieAC.getName().equals("ALARMAS")||
											ieAC.getName().equals("CORREO")) {
										System.err.println("Cerrando "+ieAC.getName());
										// closeAllEditors(false) closes every editor on this page,
										// not just the matched one, without asking to save. The
										// break then stops walking the old reference array, whose
										// remaining entries were just closed, and moves on to the
										// next page.
										iAct.closeAllEditors(false);
										break;
									}
								}

							}
						}
				)
				);

		t.start();
	}

}
