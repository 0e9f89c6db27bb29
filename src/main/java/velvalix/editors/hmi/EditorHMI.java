/*
 * Shows an Eclipse editor whose SWT tree lists workspace Java projects that have a
 * src/iniciador/Main.java file, and lets the user open, launch, close or create them. The refresh
 * button's Selection listener rebuilds the tree from the workspace; createPartControl fires it
 * once at startup, and the open/close and new-project actions fire it again after they change the
 * workspace. Each TreeItem stores a "tipo" value in its data, and both the double-click handler
 * and the context menu switch on it. Project items get Run and Opciones children while their
 * project is open. New projects come from a downloaded zip template that is extracted into the
 * workspace and registered there. Icons load on first use and are freed in dispose.
 */
package velvalix.editors.hmi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;

import velvalix.utilidades.Proyectos;
import velvalix.view.VistaNavegador;

/**
 * Editor que nos da acceso a los hmis
 */
public class EditorHMI extends EditorPart {

	/**
	 * Only setNavegador and getNavegador touch this field in the code shown.
	 */
	VistaNavegador navegador;
	
	/*
	 * Idenificadores de item
	 */
	final static String keyTipo = "tipo";
	/**
	 * Every item this editor adds to the tree (root, project, Run, Debug, Opciones) stores one of
	 * these values under keyTipo. Readers cast that data straight to int, so an item without it
	 * would make the unboxing throw.
	 */
	final static int tipoRaiz = 0;
	final static int tipoProyecto = 1;
	final static int tipoLanzador = 2;
	final static int tipoOpciones = 3;
	
	/*
	 * Identificadores de estado
	 */
	final static String keyEstado = "estado";
	/**
	 * Only project items carry an estado value; menuShown uses it to choose the ABRIR or CERRAR
	 * label.
	 */
	final static int estadoCerrado = 0;
	final static int estadoAbierto = 1;
	
	/**
	 * Only launcher items carry a runMode value; the double-click handler maps 0 to the "run"
	 * launch mode and 1 to "debug".
	 */
	final static String keyRunMode = "runMode";
	final static int runModeRun = 0;
	final static int runModeDebug = 1;
	
	/**
	 * mainClass is the entry point handed to the VM runner. The two paths are relative to the
	 * project's src folder and are built with File.separator before being passed to
	 * IProject.getFile.
	 */
	final static String mainClass = "iniciador.Main";
	final static String mainJava = "iniciador"+File.separator+"Main.java";
	final static String ventanaPrincipal = "app"+File.separator+"Principal.java";
	
	/**
	 * parent gets a null layout in createPartControl, so the toolbar and compGen are positioned
	 * only by the Resize listener set up there.
	 */
	private Composite parent;
	private Display display;
	private Composite compGen;
	private ToolBar tb;
	private Tree treeHMI;
	private TreeItem treeRaiz;

	// imagenes 
	private Image imgRaizHMI , imagenActualizar, imgHmiOpen, imgHmiClose,imgRun, imgDebug, imgConf;

	/**
	 * Its Selection listener is the single refresh entry point; other methods refresh the tree by
	 * calling notifyListeners on this item.
	 */
	private ToolItem btnActualizar ;
	/**
	 * One popup menu serves the whole tree; mAbCerr and mNvPro are disposed and recreated in
	 * menuShown according to the selected item.
	 */
	private Menu menu;
	private MenuItem mAbrir;

	private MenuItem mAbCerr;

	private MenuItem mNvPro;



	public EditorHMI() {
		super();		
		
		
	}

	@Override
	public void dispose() {
		// Icons are loaded lazily, so any field may still be null here; each one is freed only if
		// it was loaded and is not already disposed.
		if(imgRaizHMI!=null ) if( !imgRaizHMI.isDisposed()) imgRaizHMI.dispose();
		if(imagenActualizar!=null ) if( !imagenActualizar.isDisposed()) imagenActualizar.dispose();
		if(imgHmiOpen!=null ) if( !imgHmiOpen.isDisposed()) imgHmiOpen.dispose();
		if(imgHmiClose!=null ) if( !imgHmiClose.isDisposed()) imgHmiClose.dispose();
		if(imgRun!=null ) if( !imgRun.isDisposed()) imgRun.dispose();
		if(imgDebug!=null ) if( !imgDebug.isDisposed()) imgDebug.dispose();
		if(imgConf!=null ) if( !imgConf.isDisposed()) imgConf.dispose();
		super.dispose();

	}

	@Override
	public void doSave(IProgressMonitor monitor) {

	}

	@Override
	public void doSaveAs() {

	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// The site and input are only stored; no editor input is read, and with empty save methods
		// and isDirty returning false there is never anything to save.
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {

		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With no layout, children keep empty bounds until a Resize event: the listener below puts
		// a 25-pixel toolbar at the top and gives compGen the rest, e.g. a 400x300 parent yields a
		// tree area of 400x275 starting at y=25.
		parent.setLayout(null);
		display = parent.getDisplay();
		compGen = new Composite(parent, SWT.SINGLE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		treeHMI = new Tree(compGen,SWT.BORDER);	

		// raiz
		if (this.imgRaizHMI == null) {this.imgRaizHMI = this.getImage(display, "/icons/spgn/treeHMI/tabla16x16.png");}
		treeRaiz = new TreeItem(treeHMI, SWT.NONE);	
		treeRaiz.setText("HMIS ");	
		treeRaiz.setImage(this.imgRaizHMI);
		treeRaiz.setData(keyTipo, tipoRaiz);
				
		// The toolbar must exist before the end of this method, which refreshes by firing
		// btnActualizar's listener. createMenus needs treeHMI for its shell and to attach the
		// popup.
		createToolBar();
		
		createMenus();

		parent.addListener(SWT.Resize,e->{
			compGen.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 25);
			tb.setBounds(0, 0, parent.getBounds().width, 25);
		});
		
		treeHMI.addListener(SWT.MouseDoubleClick, e->{
			System.out.println("me han dobleclickeado");
			
			try {
				String nProyecto="" ;
				
				// With nothing selected, indexing [0] throws; the catch below prints it and the
				// double-click does nothing else.
				TreeItem t = treeHMI.getSelection()[0];
				if(t==null || t.isDisposed()) return;				
				// Example: a double-click on the Run child of project "Demo" gives tipo 2 and
				// runMode 0, so listenerLanzaProyecto("Demo","run") is called.
				int tipo = (int) t.getData(keyTipo);
				switch (tipo) {
				case tipoProyecto:	
					nProyecto = t.getText();
					listenerAbreVentana(nProyecto);
					break;
				case tipoLanzador:					
					// Launcher and Opciones items hang directly under their project item, so the
					// parent's text is the project name.
					nProyecto = t.getParentItem().getText();
					int runMode = (int)  t.getData(keyRunMode);
					switch (runMode) {
					case runModeRun:
						listenerLanzaProyecto(nProyecto,"run");
						break;
					case runModeDebug:
						listenerLanzaProyecto(nProyecto,"debug");
						break;	

					default:
						throw new IllegalArgumentException("Unexpected value: " + runMode);
					}
					
					break;
				case tipoOpciones:
					nProyecto = t.getParentItem().getText();
					listenerOpciones(nProyecto);
					break;	

				default:	
					break;
				}
				
			}catch (Exception ex) {
				ex.printStackTrace();
			}
			
		});
		
		
		// todo lo que pintamos dependerá de los proyectos en el workspace;
		// lo cargamos lanzando el listener del boton refrescar
		this.btnActualizar.notifyListeners(SWT.Selection, null);
		
	}
	
	
	private void listenerAbreVentana(String nProyecto) {
		// A null or blank name does nothing.
		if(nProyecto==null || nProyecto.isBlank() || nProyecto.isEmpty()) return;
		abreFuente(nProyecto,"src"+File.separator+ventanaPrincipal);
	}

	private void listenerOpciones(String nProyecto) {
		if(nProyecto==null || nProyecto.isBlank() || nProyecto.isEmpty()) return;
		abreFuente(nProyecto,"src"+File.separator+mainJava);
	}
	
	/**
	 * Asks the registry for editors that handle a .java file name and returns the first whose id
	 * contains the WindowBuilder core prefix, so registry order decides ties; returns null when
	 * none matches.
	 */
	public IEditorDescriptor buscarEditorWindowBuilder() {
        IEditorRegistry registry = PlatformUI.getWorkbench().getEditorRegistry();
        for (IEditorDescriptor editor : registry.getEditors("dummy.java")) {
            if (editor.getId().contains("org.eclipse.wb.core.")) {
                return editor; // Retorna el editor correspondiente a WindowBuilder
            }
        }
        return null; // Si no se encuentra, retorna null
    }

	private void abreFuente(String nProyecto, String path) {
		// getProject only returns a handle, so the name need not exist. The file opens in the
		// WindowBuilder editor when one is registered, otherwise in the default editor for the
		// file, activated. Opening failures are printed only.
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		IProject pryto = workspaceRoot.getProject(nProyecto);
		try {
			IEditorDescriptor ieD = buscarEditorWindowBuilder();
			if(ieD!=null) {
				IDE.openEditor(page, pryto.getFile(path), ieD.getId());
			}else {
				IDE.openEditor(page, pryto.getFile(path), true);
			}
			
		} catch (PartInitException e1) {
			e1.printStackTrace();
		}
	}



	private void createToolBar() {
		// The toolbar is a child of parent, not compGen, so the FillLayout does not size it; the
		// Resize listener sets its bounds.
		this.tb = new ToolBar(parent, SWT.BORDER);
		this.tb.setLayout(new FillLayout());

		this.btnActualizar = new ToolItem(this.tb, SWT.PUSH | SWT.FLAT);
		if (this.imagenActualizar == null) {
			this.imagenActualizar = this.getImage(this.display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		}
		this.btnActualizar.setToolTipText("REFRESCAR");
		this.btnActualizar.setImage(this.imagenActualizar);
		this.btnActualizar.addListener(SWT.Selection, e -> {listenerActualizaProyectos();});

		this.tb.pack();
	}
	
	/**
	 * Static, so it uses only workbench state and its arguments. If any editor is dirty,
	 * saveAllEditors(true) prompts the user and an information dialog reports the outcome; the
	 * launch goes ahead whether or not saving was confirmed. It then builds a launch on a fresh
	 * configuration, registers it with the launch manager, and runs iniciador.Main on the
	 * project's default runtime classpath with the default VM's runner for the given mode. Any
	 * exception is printed and shown in an error dialog when a window exists.
	 */
	public static void listenerLanzaProyecto(String projectName, String modo) {
		if( isEditoresDirty()) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window != null) {
				boolean confirmed = window.getWorkbench().saveAllEditors(true);
				if (confirmed) {
					MessageDialog.openInformation(window.getShell(), "Guardado", "Los archivos han sido guardados.");
				} else {
					MessageDialog.openInformation(window.getShell(), "Cancelado",
							"Guardado cancelado por el usuario.");
				}
			}
		}
		
		try {

			// Obtener el proyecto desde el workspace
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// Creating the Java project handle does not need the project to exist, so it can come
			// before the exists check.
			IJavaProject iJ = JavaCore.create(project);
			if (!project.exists()) {
				System.out.println("El proyecto no existe.");
				return;
			}

			// Crear configuración de lanzamiento
			ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType configType = launchManager
					.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);

			// With a null container the new configuration is a working copy that is never saved;
			// it serves only as the Launch's configuration.
			ILaunchConfiguration config = configType.newInstance(null,project.getName());
			Launch launch = new Launch(config, modo, null);
			launchManager.addLaunch(launch);

			// Ejecutar el launch
			VMRunnerConfiguration runnerConfig = new VMRunnerConfiguration(mainClass,
					JavaRuntime.computeDefaultRuntimeClassPath(iJ));
			// Sets the desarrollo system property to true in the launched VM.
			runnerConfig.setVMArguments(new String[] { "-Ddesarrollo=true" });

			JavaRuntime.getDefaultVMInstall().getVMRunner(modo).run(runnerConfig, launch, null);

			System.out.println("Proyecto lanzado exitosamente.");

		} catch (Exception e) {
			e.printStackTrace();
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (w != null) {
				MessageDialog.openError(w.getShell(), "Error", "No se pudo lanzar el proyecto: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns false when there is no active window or page, so callers then skip the save prompt.
	 */
	private static boolean isEditoresDirty() {
	    IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	    if (window == null) {
	        return false;
	    }

	    IWorkbenchPage page = window.getActivePage();
	    if (page == null) {
	        return false;
	    }

	    // Verifica si hay editores con cambios no guardados
	    if (page.getDirtyEditors().length > 0) {
	        return true; // Hay editores dirty
	    }

	    return false; // No hay editores dirty
	}

	
	private void createMenus() {
		// The popup belongs to the tree's shell and is attached to the tree below; its items are
		// adjusted in menuShown before each display.
		menu = new Menu(treeHMI.getShell(), SWT.POP_UP);
			
		creaMenuAbCerr();
		creaMenuNuevoPro();
		
		this.treeHMI.setMenu(menu); 
		
		menu.addMenuListener(new MenuAdapter() {
		    @Override
		    public void menuShown(MenuEvent e) {
		        // INFO justo antes de que se muestre el menu contextual pondremos a punto ese menu contextual
		    	// una pequeña modificación para que los items que se mostrarán dependan del treeItem donde el raton está posicionado, y descrito
		    	// en la propiedad tipo
				
		        TreeItem[] seleccion = treeHMI.getSelection();
		        // With no selection the menu shows with whatever items it already has.
		        if(seleccion.length==0) return;
		        TreeItem t = seleccion[0];
				if(t==null) return;				
				int tipo = (int) t.getData(keyTipo);				
				// Root selection keeps only "NUEVO HMI", recreating it if disposed; project
				// selection keeps only the open/close item; Run, Debug and Opciones selections
				// remove both. New items are appended, so menu order follows creation order.
				switch(tipo) {
				case tipoRaiz:
					if(mAbCerr!=null|| mAbCerr.isDisposed()) mAbCerr.dispose();
					if(mNvPro.isDisposed()  ) creaMenuNuevoPro();
					break;
				case tipoProyecto:
					if(mNvPro!=null || mNvPro.isDisposed()) mNvPro.dispose();
					if( mAbCerr==null|| mAbCerr.isDisposed()) creaMenuAbCerr();
					// The label reflects the stored estado, CERRAR for open and ABRIR for closed,
					// but listenerAbreCierra toggles based on the project's actual isOpen state,
					// not on the label.
					if((int)t.getData(keyEstado) == estadoAbierto ) {
						mAbCerr.setText("CERRAR");
					}else if((int)t.getData(keyEstado) == estadoCerrado  ){
						mAbCerr.setText("ABRIR");
					}	
					break;

				case tipoLanzador:
				case tipoOpciones:
				default:
					if(mAbCerr!=null || mAbCerr.isDisposed() ) mAbCerr.dispose();
					if(mNvPro!= null || mNvPro.isDisposed()  ) mNvPro.dispose();
					break;
				}
		        
		    }

		    @Override
		    public void menuHidden(MenuEvent e) {
		        // Código opcional al ocultar el menú
		    	
		    }
		});
		
	}
	
	/**
	 * Appends a new push item at the end of the menu and stores it in mNvPro so menuShown can
	 * dispose it later.
	 */
	private void creaMenuNuevoPro() {
		this.mNvPro = new MenuItem(menu, SWT.PUSH);
		this.mNvPro.setText("NUEVO HMI");
		this.mNvPro.addListener(SWT.Selection, e->{listenerNuevoProyecto();});	
	}

	/**
	 * Collects the current workspace project names for the validator. Returns the entered text on
	 * OK, or null on cancel.
	 */
	private String pideNombreNuevo() {
		// un proyecto con un viewer listo para rodar solo necesita que le demos
		// el nombre del proyecto

		IProject[] ps = Proyectos.listaProyectosWorkSpace();
		String[] nps = new String[ps.length];
		for (int i = 0; i < ps.length; i++) {
			nps[i] = ps[i].getName();
		}

		InputDialog dlg = new InputDialog(parent.getShell(), " INSERTA UN NOMBRE PARA EL PROYECTO", "", "",	new IInputValidator() {

			@Override
			public String isValid(String newText) {
				String v = newText;
				// Accepts letters followed by optional trailing digits: "Planta12" passes, while
				// "12Planta" and "Mi_HMI" are rejected with the format message.
				if (v.matches("^[A-Za-z]*[0-9]*+$")) {
					boolean distinto = true;
					for (String n : nps) {
						// The duplicate check ignores case, so "demo" is refused when "Demo"
						// already exists.
						if (n.equalsIgnoreCase(newText)) {
							distinto = false;
						}
					}
					if (distinto) {
						return null;
					} else {
						return "Ya existe un proyecto con ese nombre";
					}
				} else {
					return "solo texto y puede terminar en numero";
				}

			}
		});

		int valor = dlg.open();

		if (valor == InputDialog.OK) {
			return dlg.getValue();
		} else {
			return null;
		}
	}
		
	/**
	 * Flow: check that the template is reachable, ask for a name, download the zip into .spgn
	 * under the user's home, extract it to <workspace>/<name>, delete the zip, register and open
	 * the project from its extracted .project file, then refresh the tree.
	 */
	private void listenerNuevoProyecto() {
		/*
		 * Creamos un proyecto de viewer, usando una plantilla en web.
		 * La descargamos a una carpeta temporal y la descomprimimos en el workSpace
		 */

		try {
			System.out.println("Estoy con el nuevo proyecto y lo voy a descargar de https://plantillas.example/current/v3/proyectoInicial.zip");
			String fuente = "https://plantillas.example/current/v3/proyectoBase3_2.zip"; 
			String nuevoProy = "Nuevo"+System.currentTimeMillis();
			// Reachability is checked before the name dialog, so the user is not asked for a name
			// while the template cannot be reached.
			if(!siExisteEnWeb(fuente)) {
				msgCualquiera("PLANTILLA DE PROYECTO NO ADCESIBLE, \n \r CONECTATE A INTERNET");
				return;
			}
			
			nuevoProy= pideNombreNuevo();
			if (nuevoProy == null || nuevoProy.isBlank() || nuevoProy.isEmpty() ) return;

			
			// Ruta del workspace
	        String workspace = ResourcesPlugin.getWorkspace().getRoot().getLocation().toString();
	      
	        
	        // Crear una carpeta temporal en el directorio de usuario
	        String userTempDirPath = System.getProperty("user.home") + File.separator + ".spgn";
	        File userTempDir = new File(userTempDirPath);
	        if (!userTempDir.exists()) {
				userTempDir.mkdir();
			}
	        // Descargar el archivo .zip en el directorio temporal
	        File zipFile = new File(userTempDir, nuevoProy + ".zip");
	        // An existing zip with the same name is reused instead of being downloaded again.
	        if(!zipFile.exists()) {
	        	  try (InputStream in = new URL(fuente).openStream()) {
	        		  Files.copy(in, zipFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        	  }
	        }
	        
	        // Descomprimir el archivo .zip en la carpeta del proyecto dentro del workspace
	        File projectFolder = new File(workspace , nuevoProy);
	        // The zip is deleted only after a successful extraction. If unzip throws, the file
	        // stays, and a later attempt with the same name reuses it because of the exists check
	        // above.
	        unzip(zipFile, projectFolder);
	        Files.deleteIfExists(zipFile.toPath()); 	
	        
	        // Crear el proyecto en el Workspace de Eclipse
	        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(nuevoProy);
	        // If a project with this name is already registered, creation is skipped, but the
	        // template files have still been extracted into its folder. Otherwise the description
	        // is loaded from the extracted .project and used to create and open the project.
	        if (!project.exists()) {
	            IPath ip = new Path(new File(projectFolder.getAbsolutePath() + File.separator + ".project").getAbsolutePath());	            
	            IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(ip);
	            project.create(description, null);
	            project.open(null);
	        }
	        
	        // despues de ahcer esto refrescamos
	        this.btnActualizar.notifyListeners(SWT.Selection, null);
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			msgCualquiera("NO SE PUDO CREAR EL PROYECTO: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			msgCualquiera("NO SE PUDO CREAR EL PROYECTO: " + e.getMessage());
		} catch (CoreException e) {
			e.printStackTrace();
			msgCualquiera("NO SE PUDO CREAR EL PROYECTO: " + e.getMessage());
		}
	}
	
	 /**
	  * Reads entries one by one and resolves each against destDir through canonical paths.
	  * Example: destDir /ws/Planta and entry "src/iniciador/Main.java" write
	  * /ws/Planta/src/iniciador/Main.java. An entry "../x" resolves outside and throws
	  * IOException, which stops the extraction but leaves already written files in place.
	  * Appending the separator to destPath keeps a sibling such as /ws/Planta2 from passing the
	  * prefix test.
	  */
	 private void unzip(File zipFile, File destDir) throws IOException {
	        byte[] buffer = new byte[1024];
	        String destPath = destDir.getCanonicalPath();
	        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
	            ZipEntry zipEntry = zis.getNextEntry();
	            while (zipEntry != null) {
	                File newFile = new File(destDir, zipEntry.getName());
	                // no se permiten entradas que escriban fuera del directorio destino
	                String newPath = newFile.getCanonicalPath();
	                if (!newPath.equals(destPath) && !newPath.startsWith(destPath + File.separator)) {
	                    throw new IOException("Entrada fuera del directorio destino: " + zipEntry.getName());
	                }
	                if (zipEntry.isDirectory()) {
	                    newFile.mkdirs();
	                } else {
	                    // Entries can come without their directory entries, so parent folders are
	                    // created before each file is written.
	                    new File(newFile.getParent()).mkdirs();
	                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
	                        int len;
	                        // Copies in 1024-byte chunks until read reports the end of the current
	                        // entry.
	                        while ((len = zis.read(buffer)) > 0) {
	                            fos.write(buffer, 0, len);
	                        }
	                    }
	                }
	                // The current entry is closed before moving on, so getNextEntry starts at the
	                // next entry's header.
	                zis.closeEntry();
	                zipEntry = zis.getNextEntry();
	            }
	        }
	    }

	    

	/**
	 * The default label is CERRAR; menuShown relabels the item according to the selected project's
	 * estado.
	 */
	private void creaMenuAbCerr() {
		this.mAbCerr = new MenuItem(menu, SWT.PUSH);
		this.mAbCerr.setText("CERRAR");
		this.mAbCerr.addListener(SWT.Selection, e->{listenerAbreCierra();});	
	}
	
	private void listenerAbreCierra() {
		try {
			// An empty selection throws here and is only printed. A name that
			// Proyectos.getProyecto cannot resolve ends the action quietly.
			TreeItem t = treeHMI.getSelection()[0];
			if(t==null ||t.isDisposed()) return;
			IProject p = Proyectos.getProyecto(t.getText());
			if(p==null) return;
			if(p.isOpen()) {
				p.close(null);
			}else {
				p.open(null);
			}
			//despues de abrir o cerrar refrescamos
			this.btnActualizar.notifyListeners(SWT.Selection, null);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(this.parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
		return;
	}

	/**
	 * Shows a modal message box with the given text and blocks until it is dismissed.
	 */
	private void msgCualquiera(String msg) {
		MessageBox mb = new MessageBox(this.parent.getShell(), SWT.NONE);
		mb.setMessage(msg);
		mb.open();
		return;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public void setFocus() {

	}
	
	public void setNavegador(VistaNavegador navegador) {
		this.navegador = navegador;
	}
	
	public VistaNavegador getNavegador() {
		return this.navegador;
	}
	
	/**
	 * Paths starting with "/" are resolved from the classpath root. Any loading failure is
	 * rethrown as a RuntimeException naming the path. The returned Image belongs to the caller;
	 * the fields that keep one are freed in dispose.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
			InputStream is = this.getClass().getResourceAsStream(pathImg);
			Image im = new Image(display, is);
			is.close();
			return im;
		} catch (Exception e) {

			throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);

		}

	}
	
	/**
	 * The first pass tests each project from Proyectos.listaProyectosNoModulosJava for
	 * src/iniciador/Main.java on disk, adding or updating its item when the file is there and
	 * removing the item when it is not. The second pass drops project items whose name
	 * Proyectos.getProyecto no longer resolves, which covers projects that are gone from the list
	 * entirely.
	 */
	private void listenerActualizaProyectos() {
			
			IJavaProject[] pHmi = Proyectos.listaProyectosNoModulosJava();

			boolean[] isHmi = new boolean[pHmi.length];

			for(int i=0 ; i < pHmi.length; i++	) {
				if(	existeFuenteEnProyecto(pHmi[i],"iniciador.Main.java")	) {
					setItemToProyecto(pHmi[i]);
				}else {
					quitaHmiArbol(pHmi[i]);
				}
			}
			
			TreeItem[] ts = treeRaiz.getItems();
			for (TreeItem treeItem : ts) {
				int tipo =  (int) treeItem.getData(keyTipo);
				if(tipo==tipoProyecto) {
					String nombre = treeItem.getText();
					IProject p = Proyectos.getProyecto(nombre);
					if(p==null) {
						// Children are disposed before their project item.
						for (TreeItem t : treeItem.getItems()) {
							t.dispose();
						}
						treeItem.dispose();
					}
				}
			}

		}
	
	/**
	 * Removes the root child that carries the project's name, if there is one.
	 */
	private void quitaHmiArbol(IJavaProject pHmi) {
			IProject pj = pHmi.getProject();
			String nombre = pj.getName();
			TreeItem t = getItemByNombre(nombre);
			if(t== null) return;
			t.dispose();				
		}
	
	/**
		 * Pondremos el item , o actualizaremos el estado Abierto Cerrado
		 * 
		 * @param pHmi
		 */

		private void setItemToProyecto(IJavaProject pHmi) {
			if(this.treeHMI== null || this.treeHMI.isDisposed()) return;
			if(this.treeRaiz== null || this.treeRaiz.isDisposed()) return;
			
					IProject pj = pHmi.getProject();
					boolean open = pj.isOpen();
					String nombre = pj.getName();
					TreeItem t = getItemByNombre(nombre);
					if (t == null) {
						t = new TreeItem(treeRaiz, SWT.NONE);
						t.setText(nombre);		
					}
					t.setImage(getImagenHmi(open));
					t.setData(keyTipo, tipoProyecto);
					// pondremos el estado
					if (open) {
						t.setData(keyEstado, estadoAbierto);
						ponItemRun(t);
						ponItemConf(t);
					} else {
						t.setData(keyEstado, estadoCerrado);
						quitaItemRun(t);
						quitaItemConf(t);
					}

		}

	/**
	 * Children are identified by their label text, so "Opciones", "Run" and "Debug" act as lookup
	 * keys as well as display names.
	 */
	private void quitaItemConf(TreeItem t) {
		TreeItem tRun = getItemByNombre(t, "Opciones");
		if(tRun==null)return;
		tRun.dispose();
	}

	private void ponItemConf(TreeItem t) {
		TreeItem tConf = getItemByNombre(t, "Opciones");
		if(tConf==null) {
			tConf = new TreeItem(t, SWT.NONE);
			tConf.setText("Opciones");
			tConf.setData(keyTipo, tipoOpciones);
			if(this.imgConf == null) { this.imgConf = getImage(display, "/icons/spgn/treeHMI/engranajeAzul16x16.png"); }
			tConf.setImage(imgConf);
		}
	}

	private void quitaItemRun(TreeItem t) {
		TreeItem tRun = getItemByNombre(t, "Run");
		if(tRun==null)return;
		tRun.dispose();
	}
	
	private void quitaItemDebug(TreeItem t) {
		TreeItem tDebug = getItemByNombre(t, "Debug");
		if(tDebug==null)return;
		tDebug.dispose();		
	}

	/**
	 * Adds the Run child only if none exists yet, tagging it as a launcher in run mode.
	 */
	private void ponItemRun(TreeItem t) {
		TreeItem tRun = getItemByNombre(t, "Run");
		if(tRun==null) {
			tRun = new TreeItem(t, SWT.NONE);
			tRun.setText("Run");
			tRun.setData(keyTipo, tipoLanzador);
			tRun.setData(keyRunMode, runModeRun);
			if(this.imgRun == null) { this.imgRun = getImage(display, "/icons/spgn/treeHMI/run.png"); }
			tRun.setImage(imgRun);
			
		}
	}
	
	/**
	 * Adds a Debug launcher child only if none exists yet, tagging it with runModeDebug so a
	 * double-click launches in debug mode.
	 */
	private void ponItemDebug(TreeItem t) {
		TreeItem tDebug = getItemByNombre(t, "Debug");
		if(tDebug==null) {
			tDebug = new TreeItem(t, SWT.NONE);
			tDebug.setText("Debug");
			tDebug.setData(keyTipo, tipoLanzador);
			tDebug.setData(keyRunMode, runModeDebug);

			if(this.imgDebug == null) { this.imgDebug = getImage(display, "/icons/spgn/treeHMI/Debug.png"); }
						
		}		
	}


	/**
	 * Caches one icon for open projects and one for closed ones; if loading fails, the error is
	 * printed and the root icon is returned instead.
	 */
	private Image getImagenHmi(boolean open) {
		try {
			if (open) {
				if (this.imgHmiOpen == null) {
					this.imgHmiOpen = this.getImage(display, "/icons/spgn/treeHMI/hmiOpen16x16.png");
				}
				return this.imgHmiOpen;
			} else {
				if (this.imgHmiClose == null) {
					this.imgHmiClose = this.getImage(display, "/icons/spgn/treeHMI/hmiClose16x16.png");
				}
				return this.imgHmiClose;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return imgRaizHMI;
		}
	}
	
	/**
	 * @param nombre
	 * @return el item colgado de la raiz con ese nombre, o null si no existe
	 */
	private TreeItem getItemByNombre(String nombre){
		if(nombre==null || nombre.isEmpty()) return null;		
		if(treeRaiz==null || treeRaiz.isDisposed()) return null;
		for(int i=0 ; i< treeRaiz.getItemCount();i++	) {
			TreeItem ti = treeRaiz.getItem(i);
			if( ti!=null &&  ti.getText(0).equals(nombre)	) return ti;			
		}
		return null;		
	}
	
	/**
	 * Same search as above, but over the direct children of any given item.
	 */
	private TreeItem getItemByNombre( TreeItem t , String nombre){
		if(nombre==null || nombre.isEmpty()) return null;		
		if(t==null || t.isDisposed()) return null;
		for(int i=0 ; i< t.getItemCount();i++	) {
			TreeItem ti = t.getItem(i);
			if( ti!=null &&  ti.getText(0).equals(nombre)	) return ti;			
		}
		return null;		
	}
	
	/**
	 * Looks among the direct children of the project's folder on disk for one named "src" and
	 * passes the dotted source name to buscaClase; a project without src gives false.
	 */
	private boolean existeFuenteEnProyecto(IJavaProject nProyecto,String fuente){
		if(!fuente.endsWith(".java")) return false;
		
		// buscamos la clase dentro de la carpeta src del proyecto
		IProject p = nProyecto.getProject();
		File fPro = p.getLocation().toFile();
		File[] hijos = fPro.listFiles();
		for (File h : hijos) {
			if(h.getName().equals("src")) return buscaClase(h,fuente);
		}
		return false;
	}
	
	/**
	 * Treats each dot before ".java" as a folder level. Example: "iniciador.Main.java" has its
	 * first dot at 9 and ".java" at 14, so the search enters the src/iniciador folder with
	 * "Main.java". There both indexes are 4, so it looks for a regular file named Main.java.
	 */
	private boolean buscaClase(File fPro, String fuente) {
		if(!fuente.endsWith(".java")) return false;
		int posExt = fuente.indexOf(".java");
		int posPto = fuente.indexOf(".");
		// ¿esq está en el último nivel es una clase?
		if(posExt== posPto ) {
			File[] hijos = fPro.listFiles();
			for (File f : hijos) {
				if(!f.isDirectory()) {
					if(f.getName().equals(fuente))return true;
				}
				
			}
			
			return false;
			
		}else if (posPto < posExt) {
			File[] hijos = fPro.listFiles();
			String pqt = fuente.substring(0, posPto);
			String resto = fuente.substring(posPto+1);
			for (File f : hijos) {
				if(f.isDirectory()) {
					if(f.getName().equals(pqt))return buscaClase(f,resto);
				}
				
			}
			return false;
		}else {
			return false;
		}
	}


	/**
	 * Searches through the Java model instead of the file system: each child of the source root is
	 * checked by existeClaseEnPaquete, and the first match returns true.
	 */
	private static boolean searchClassesInSrc(IPackageFragmentRoot root,String fuente) throws JavaModelException {
		
		// Recorrer todos los paquetes en "src"
		for (IJavaElement pkg : root.getChildren()) {
			if(existeClaseEnPaquete(pkg,fuente))return true;
		}
		return false;
	}
	
	/**
	 * Only package fragments are examined. Each type's fully qualified name is printed and
	 * compared to fuente ignoring case, so fuente here is a dotted class name without ".java".
	 * Errors are printed and count as not found.
	 */
	private static boolean existeClaseEnPaquete(IJavaElement element,String fuente) throws JavaModelException {
		try {
			if (element.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
				IPackageFragment pkg = (IPackageFragment) element;
				for (ICompilationUnit unit : pkg.getCompilationUnits()) {
					for (IType type : unit.getTypes()) {
						System.out.println("Clase encontrada: " + type.getFullyQualifiedName());
						if(type.getFullyQualifiedName().equalsIgnoreCase(fuente))return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
		
	}

	 // Método para verificar si un recurso existe mediante una solicitud HTTP HEAD
    public boolean siExisteEnWeb(String urlS) {
        try {
            // Creamos la URL
            URL url = new URL(urlS);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Configuramos la solicitud como HEAD (solo se obtiene el encabezado, sin el contenido)
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            // Obtenemos el código de respuesta HTTP
            int responseCode = connection.getResponseCode();
            // 200 significa que el recurso es accesible (código de éxito)
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
