/*
 * Shows a "modulos" workspace project as an SWT tree with ESTADO, PC and SCADA columns inside an
 * Eclipse editor. It moves files between that local project and a SCADA server through the client
 * held by a VistaNavegador view. On creation it makes sure the "modulos" Java project exists with
 * its folders and classpath, then builds the toolbar, the pop-up menu and the progress bar. Upload
 * and download requests are queued as path-to-state entries in the navigator's Estado maps. A
 * worker thread sends them once the sincronizando flag clears and polls until every entry has left
 * the map; the trees are then synchronized again. Most actions need the navegador field, which
 * setNavegador(null) looks up lazily from the workbench.
 */
package velvalix.editors.modulos;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;

import org.eclipse.core.internal.resources.ResourceException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.core.ClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.EditorPart;

import spgn.pgn.opc.tag.serverssh.ClienteSpgn;
import spgn.pgn.opc.tag.serverssh.UtilSSH;

import velvalix.colores.Colores;
import velvalix.estado.Estado;
import velvalix.utilidades.UtilArray;
import velvalix.view.VistaNavegador;

/**
 * Nothing here is ever saved: doSave and doSaveAs do nothing and isDirty returns false, so the
 * workbench has nothing to prompt about.
 */
public class EditorModulos extends EditorPart {
	
	/**
	 * Icons are created on first use by the getImg methods or by createToolBar and
	 * createPartControl; dispose releases each one that is still live.
	 */
	Image imgDirNormal; 
	Image imgDirEjecutable;
	Image imgPulgarVerde;
	Image imgPulgarRojo;
	Image imgFuenteJava;
	Image imgClass;
	Image imgJar;
	Image imgFuenGen;
	Image imgLedVerde;
	Image imgCancelaDescarga;
	Image imgBuild;
		
	Tree treeModulos;	
	
	private Display display;
	
	private VistaNavegador navegador; 
	
	/**
	 * Root item labelled "modulos"; getPathOfFile leaves its text out of every path it builds, and
	 * sincroArbol fills its children from the local tree.
	 */
	private TreeItem titmodulos;
	
	private Menu menu;
	private MenuItem descargar;
	private MenuItem cargar;
	private ToolBar tb;
	private ProgressBar pb;

	private MenuItem descargarDistintos;
	private MenuItem cargarDistintos;
	private MenuItem imprimirModulo;

	/**
	 * Set by atiendeSincronizaModulos; the upload and download threads sleep in 500 ms steps while
	 * it is true, so a transfer starts only after the synchronization.
	 */
	private boolean sincronizando = false;

	private Composite parent;
	
	private Image imgTaza;
	
	public EditorModulos() {
		super();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
			// Vincular el editor con el sitio de trabajo
			setSite(site);
			// Vincular el archivo con el editor
			setInput(input);
	}

	@Override
	public boolean isDirty() { 
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}
	
	/**
	 * Loads a classpath resource, given from the root with a leading slash, into a new Image on
	 * every call; the caller owns the image and must dispose it. Any failure, including a missing
	 * resource, surfaces as a RuntimeException that names the path.
	 */
	public Image getImage(Display display, String pathImg) {
		try {
            // Obtener la imagen de los recursos del paquete
            InputStream is = this.getClass().getResourceAsStream(pathImg);
            Image im = new Image(display, is);
            is.close();
            return im;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load image with name [" + pathImg + "]", e);
        }
		
	}
	
	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// The project is checked or built before any widget exists, so the tree and the
		// double-click handler can rely on the "modulos" project; false is passed here, while the
		// build button passes true.
		atiendecheckPrytoModulos(false);
		// With a null layout every child is placed by explicit setBounds, both here and in the
		// resize listener.
		parent.setLayout(null);
		display = parent.getDisplay();
		treeModulos = new Tree(parent, SWT.FULL_SELECTION);
		final TreeColumn colNombre = new TreeColumn(treeModulos, SWT.LEFT);
		colNombre.setWidth(300); 
		colNombre.setResizable(true);		
		final TreeColumn colEstado = new TreeColumn(treeModulos, SWT.CENTER);
		colEstado.setWidth(75);
		colEstado.setResizable(false);
		colEstado.setText("ESTADO");
		final TreeColumn colPc = new TreeColumn(treeModulos, SWT.CENTER);
		colPc.setWidth(50);
		colPc.setResizable(false);
		colPc.setText("PC");
		final TreeColumn colScada = new TreeColumn(treeModulos, SWT.CENTER);
		colScada.setWidth(50);
		colScada.setResizable(false);
		colScada.setText("SCADA");
		// imgClass is still null here unless getImgClass was called before, in which case the
		// SCADA header shows that icon.
		colScada.setImage(imgClass);
		
		treeModulos.showColumn(colNombre);
		treeModulos.showColumn(colEstado);
		treeModulos.showColumn(colPc);
		treeModulos.showColumn(colScada);
		
	    // Establecer el encabezado visible
		treeModulos.setHeaderVisible(true);
	    // Cambiar el color de fondo del encabezado a un celeste
		treeModulos.setHeaderBackground(Colores.cAzulCeleste);
						
		// The cup icon is loaded once into a field and reused if the part control is created
		// again.
		if(imgTaza == null)
			imgTaza = getImage(display, "/icons/spgn/png/tazaJava16x16.png");
		
		titmodulos = new TreeItem(treeModulos, SWT.NONE);
		titmodulos.setImage(imgTaza);
		// The root item disposes its own icon, which is imgTaza; the isDisposed check in dispose()
		// keeps that image from being released twice.
		titmodulos.addDisposeListener(e ->{		
			titmodulos.getImage().dispose();
		});
		titmodulos.setText("modulos");		
		// Initial placement only; the resize listener below moves the tree to y=25, with a height
		// 30 less than the parent, under the 20-pixel toolbar.
		treeModulos.setBounds(0, 50, parent.getBounds().width, parent.getBounds().height -  20);
		createToolBar(parent);
		createMenus(parent);
		createProgressBar(parent);
		parent.addListener(SWT.Resize, e -> {
			treeModulos.setBounds(0, 25, parent.getBounds().width, parent.getBounds().height - 30);
			tb.setBounds(0,0,parent.getBounds().width, 20);
		});
		
		// Double-click opens only Java sources that exist locally; e.g. A.java under src under the
		// root gives "src/A.java", which is both the getModulo lookup key and the file path inside
		// the "modulos" project.
		treeModulos.addListener(SWT.MouseDoubleClick, e -> {			
			System.err.println("Ha pulsado doble click en " + treeModulos.getSelection()[0]);
			String pathRelativo = getPathOfFile(treeModulos.getSelection()[0]);
			if(!pathRelativo.endsWith(".java"))
				return;
			Directorio dirRaiz = navegador.getRaizLocal();
			String []desglosado = pathRelativo.split("/");
			//obtengo el modulo
			Modulo mArchivo = dirRaiz.getModulo(desglosado);
			if(mArchivo.isInLocal()) {
				//abrir el editor en las rutas locales
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		        // Obtenemos el proyecto
		        IProject pryto = workspaceRoot.getProject("modulos");		        
		        try {
					IDE.openEditor(page,  pryto.getFile(pathRelativo), true);					
				} catch (PartInitException e1) {
					e1.printStackTrace();
				}				
			}
		}); 
				
	}
	/**
	 * The bar is a child of the toolbar, so createToolBar must run first; its 0-100 range is
	 * replaced by a byte total once a transfer is queued, and sincroProgressBar advances it.
	 */
	private void createProgressBar(Composite parent) {
		pb = new ProgressBar (tb, SWT.HORIZONTAL);
		pb.setMinimum(0);
		pb.setMaximum(100);
		pb.setBounds(200,7,200,10);
		pb.setSelection(0);
		pb.setVisible(false);
	}
	
	private void createToolBar(Composite parent) {		
		tb = new ToolBar(parent, SWT.NONE);
		tb.setBounds(0, 0, parent.getBounds().width, 20);
		
		ToolItem btnActualizar = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		// This icon and the reload icon below are held only by their tool items, whose dispose
		// listeners release them.
		Image imgActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");	
		btnActualizar.setImage(imgActualizar);
		btnActualizar.setToolTipText("REFRESCAR");
		// The view is looked up only when navegador is still null. When no view is found, the sync
		// does not start.
		btnActualizar.addListener(SWT.Selection, e -> {		
			if(navegador == null) 
				setNavegador(null);
			if(navegador == null)
				return;
			//No hago nada si no estoy conectado al SCADA
			if(navegador != null && !navegador.isConected()) { 
				msgNoConectado();
				return;
			}			
			// The synchronization runs on its own thread, so the UI thread is not held while it
			// talks to the server.
			Thread tr = new Thread() {
				@Override
				public void run() {
		    		atiendeSincronizaModulos();					
				}
			};
			tr.start();					
		});
		btnActualizar.addDisposeListener(e ->{			
			btnActualizar.getImage().dispose();
		});	
		
		ToolItem btnBuildProyecto = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		// imgBuild is cached in a field; the item's dispose listener releases it, and dispose()
		// checks isDisposed before releasing it again.
		if(imgBuild == null)
			imgBuild = getImage(display, "/icons/spgn/treemodulos/build16x16.png");
		
		btnBuildProyecto.setImage(imgBuild);		
		btnBuildProyecto.setToolTipText("RECOMPONER PROYECTO");
		btnBuildProyecto.addListener(SWT.Selection, e -> {				
			atiendecheckPrytoModulos(true);
		});
		btnBuildProyecto.addDisposeListener(e ->{			
			btnBuildProyecto.getImage().dispose();
		});	
		
		ToolItem btnCancelaDescargas = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		if(imgCancelaDescarga == null)
			imgCancelaDescarga = getImage(display, "/icons/spgn/treemodulos/cancelaDescarga16x16.png");		
		btnCancelaDescargas.setImage(imgCancelaDescarga);		
		btnCancelaDescargas.setToolTipText("CANCELA TRANSFERENCIA");
		btnCancelaDescargas.addListener(SWT.Selection, e -> {
			if(navegador == null)
				return;
			if(navegador != null && !navegador.isConected()) { 
				msgNoConectado();
				return;
			}
			//cancelar ambos
			navegador.getEstado().getFilesCargar().clear();
			navegador.getEstado().getFilesDescargar().clear();			
			pb.setVisible(false);	
			pb.setSelection(0);
		});
		
		btnCancelaDescargas.addDisposeListener(e ->{			
			btnCancelaDescargas.getImage().dispose();
		});	
				
		ToolItem btnRecargaEventos = new ToolItem(tb, SWT.PUSH | SWT.FLAT);
		Image imgRecarga = getImage(display, "/icons/spgn/treemodulos/recargaModulo16x16.png");		
		btnRecargaEventos.setImage(imgRecarga);
		btnRecargaEventos.setToolTipText("FORZAR RECARGA DE MODULOS EN EL SCADA");
		// Unlike the other buttons this one goes on when navegador is null; recargaModulos then
		// looks the view up itself.
		btnRecargaEventos.addListener(SWT.Selection, e -> {
			//No hago nada si no estoy conectado al SCADA
			if(navegador != null && !navegador.isConected()) { 
				msgNoConectado();
				return;
			}		
			recargaModulos();
		});
		btnRecargaEventos.addDisposeListener(e ->{			
			btnRecargaEventos.getImage().dispose();
		});	
	}

	/**
	 * Asks the server, through the navigator's client, to reload its modules, with an empty
	 * payload; the same request follows each completed upload.
	 */
	private void recargaModulos() {
		
		if(navegador == null) 
			setNavegador(null);
		ClienteSpgn cl = navegador.getCliente();
		byte []datos = new byte[0];
		cl.solicita(UtilSSH.opeRecargaModulos, datos);		
	}

	/**
	 * Rebuilds the children of the root item from the local Directorio tree held by the navigator;
	 * navegador must already be set.
	 */
	public void sincroArbol() {		
			Directorio raiz = navegador.getRaizLocal();
			raiz.sincronizaItem(titmodulos, navegador);			
	}
	
	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE); 
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
	}

	public void atiendeSincronizaModulos() {
		// The flag is raised before anything else so that queued transfer threads keep waiting; in
		// this method only the not-connected branch below lowers it.
		setSincronizando(true);
		if(navegador == null) 
			setNavegador(null);
		//Saco el arbol que hay en mi vista de navegador
		Directorio raiz = navegador.getRaizLocal();
		//Hago la lectura de donde estoy conectado
		navegador.sincroDirectorios();
		//Si estoy conectado, pido al servidor
		//que me de el arbol remoto
		if(raiz.isConectado()) {
			// With a connection, no comparison or repaint happens here: the method sends the
			// request for the remote file list and returns with sincronizando still true.
			navegador.getCliente().solicita(UtilSSH.opeListaArchivos, null);
		}else{
			// Without a connection the local tree is compared on its own, then repainted, and the
			// workspace project is refreshed.
			raiz.isIgual();
			//Mandar los arboles sincronizados para ser pintados
			navegador.sincroArbolModulos();	
			navegador.refrescaProyecto();
			setSincronizando(false);
		}
	}
	
	/**
	 * Creates or repairs the "modulos" Java project: it opens the project, makes the Java nature
	 * its only nature, and sets the output folder, the JRE library classpath and Java 17 compiler
	 * options. It also creates the source and dependency folders and adds one library entry per
	 * jar in dependencias. Every path returns false; CoreException is printed, not thrown.
	 */
	public boolean atiendecheckPrytoModulos(boolean reconstruir) {
		// Obtenemos el espacio de trabajo
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        // Obtenemos el proyecto
        IProject pryto = workspaceRoot.getProject("modulos");
        try {
        	// A project with no location is created again, as is one that does not exist.
        	if(!pryto.exists() || pryto.getLocation() == null){
        		pryto.create(null);	
        	}	
        	pryto.open(null);
            IProjectDescription description = pryto.getDescription();
            // Establecer la naturaleza del proyecto como Java
            description.setNatureIds(new String[] {JavaCore.NATURE_ID});
            pryto.setDescription(description, null);
        	// Crear el proyecto en el espacio de trabajo
            IJavaProject javaProject = JavaCore.create(pryto);
            IFolder binFolder = pryto.getFolder("bin");
            // The output location is set only when bin is created here, so an existing bin folder
            // leaves the project's output location as it was.
            if(!binFolder.exists()) {
            	binFolder.create(false, true, null);
            	javaProject.setOutputLocation(binFolder.getFullPath(), null);
            }
            List<IClasspathEntry> entries = new ArrayList<>();
            IVMInstall vmInstall = JavaRuntime.getDefaultVMInstall();
            LibraryLocation[] locations = JavaRuntime.getLibraryLocations(vmInstall);
            for (LibraryLocation libraryLocation : locations) {
            		entries.add(JavaCore.newLibraryEntry(libraryLocation.getSystemLibraryPath(), null, null));
            }        
            // This replaces the whole raw classpath with the JRE libraries, so the src entry and
            // the jar entries are added again below on each call.
            javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[entries.size()]), null);
        	/**
        	 * Version de Java del proyecto
        	 */
        	javaProject.setOption(JavaCore.COMPILER_COMPLIANCE, "17");
        	javaProject.setOption(JavaCore.COMPILER_SOURCE, "17");
        	javaProject.setOption(JavaCore.COMPILER_CODEGEN_TARGET_PLATFORM, "17");
        	
            IFolder srcFolder = creaCarpetaProyecto(pryto, "src"); 
            //creo las carpetas del proyecto
            creaCarpetaProyecto(pryto, UtilModulos.dirSrcAlarmas); 
            creaCarpetaProyecto(pryto, UtilModulos.dirSrcEventos); 
            creaCarpetaProyecto(pryto, UtilModulos.dirSrcMod); 
            creaCarpetaProyecto(pryto, UtilModulos.dirSrcTemporizador); 
            creaCarpetaProyecto(pryto, UtilModulos.dirSrcTag); 
            
            IFolder depenFolder = creaCarpetaProyecto(pryto, "dependencias"); 
            creaCarpetaProyecto(pryto, UtilModulos.dirExternos); 

            IClasspathEntry srcEntry = JavaCore.newSourceEntry(srcFolder.getFullPath());
            IClasspathEntry[] entradas = javaProject.readRawClasspath();
            // Convertir IClasspathEntry[] a Set<IClasspathEntry> para facilitar la comparación          
            Set<IClasspathEntry> entradasExistentes = new HashSet<>(Arrays.asList(entradas));
            // Agregar la nueva entrada si no está presente
            entradasExistentes.add(srcEntry);
            // Convertir el conjunto nuevamente en IClasspathEntry[]
            IClasspathEntry[] entradaNueva = entradasExistentes.toArray(new IClasspathEntry[0]);
            // Establecer las entradas del classpath en el proyecto
            javaProject.setRawClasspath(entradaNueva, null);
            String mirar = depenFolder.getLocation().toOSString();
            File mirarFile = new File(mirar);
            mirarFile.exists();
            System.out.println(mirarFile);
            // Only regular files ending in ".jar" directly inside dependencias are added, with no
            // search of subfolders; a failure on one jar is printed and the loop goes on.
            for(File file : mirarFile.listFiles()){
            	if(file.isFile()) {
            		if(file.getName().endsWith(".jar")) {
            			System.out.println("-----> " + file.getAbsolutePath());
            			try {
							addProjectLibrary(javaProject, file);
						} catch (IOException | URISyntaxException e) {							
							e.printStackTrace();
						}            		
            		}
            	} 
            }
            return false;
        } catch (CoreException e) {
			e.printStackTrace();
		} 
        return false;
	}

	/**
	 * Returns the folder handle whether or not creation succeeds. Creation is tried when either
	 * the workspace or the disk lacks the folder; e.g. a folder deleted outside Eclipse still
	 * exists as a resource but not on disk, so creation is attempted and a ResourceException only
	 * prints its message.
	 */
	private IFolder creaCarpetaProyecto(IProject pryto, String path)  {		
		IFolder folder = pryto.getFolder(path);
		File f = folder.getLocation().toFile();
		if(!folder.exists() || !f.exists()) {
			try {
				folder.create(false, true, null);
			} catch (ResourceException e) {
				System.err.println(e.getMessage());
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
        return folder;
	}

	/**
	 * Four pop-up items: download from the SCADA and upload to it, each in an all-files and an
	 * only-different variant; each handler first synchronizes the trees and then asks for
	 * confirmation and queues the transfer.
	 */
	private void createMenus(Composite parent) {	    
		menu = new Menu(treeModulos.getShell(), SWT.POP_UP);
		descargar = new MenuItem(menu, SWT.PUSH);
		descargar.setText("<-- SCADA (Descargar)");
		descargarDistintos = new MenuItem(menu, SWT.PUSH);
		descargarDistintos.setText("<-- SCADA (Descargar Distintos)");
		cargarDistintos = new MenuItem(menu, SWT.PUSH);
		cargarDistintos.setText("LOCA L --> (Cargar Distintos)");
		cargar= new MenuItem(menu, SWT.PUSH);
		cargar.setText("LOCA L --> (Cargar)");
		
		treeModulos.setMenu(menu);
		
		// The synchronization runs on the UI thread here; the transfer thread started by
		// solicitaDescargar then waits for sincronizando to clear.
		descargar.addListener(SWT.Selection, e -> {		
			//Recargo los arboles como objetos			
			atiendeSincronizaModulos();
			
			boolean soloDistintos = false;
			solicitaDescargar(soloDistintos);			
		});
		
		descargarDistintos.addListener(SWT.Selection, e -> {								
			atiendeSincronizaModulos();
			boolean soloDistintos = true;
			solicitaDescargar(soloDistintos);
		});
		
		cargarDistintos.addListener(SWT.Selection, e -> {
			atiendeSincronizaModulos();
			boolean soloDistintos = true;
			solicitaCargar(soloDistintos);
		});
		
		cargar.addListener(SWT.Selection, e -> {		
			//Recargo los arboles como objetos
			atiendeSincronizaModulos();
			
			boolean soloDistintos = false;
			solicitaCargar(soloDistintos);
		});
		
		// Crear el listener de menú
		menu.addMenuListener(new MenuAdapter() {
		    // The enabled state is worked out each time the menu opens, starting from all items
		    // enabled as menuHidden leaves them. With no connection all four are off; with compile
		    // errors only the uploads are off and relabelled; otherwise the first selected item
		    // decides.
		    @Override
		    public void menuShown(MenuEvent e) {
		        // Método llamado cuando se muestra el menú
		    		if(navegador != null && !navegador.isConected()) {
		    			cargar.setEnabled(false);
		    			cargarDistintos.setEnabled(false);
		    			descargar.setEnabled(false);
		    			descargarDistintos.setEnabled(false);
		    			return;
		    		}
		    		if(isErroresProyecto()) {
		    		  cargar.setEnabled(false);
		    		  cargar.setText("LOCA L --> (Cargar) ERRORES EN PROYECTO ");
		    		  cargarDistintos.setEnabled(false);
		    		  cargarDistintos.setText("LOCA L --> (Cargar Distintos) ERRORES EN PROYECTO ");
		    			return;
		    		}
		    		
		    		if(!(treeModulos.getSelectionCount() > 0))
		    			return;
		    		TreeItem item = treeModulos.getSelection()[0];
	    			String path = getPathOfFile(item);
		    		// Paths are relative to the root item, so this matches the bin folder and any
		    		// top-level name that starts with "bin"; downloads are also off when the local
		    		// root reports no connection.
		    		if(path.startsWith("bin") || !getConectado()) {
		    			descargar.setEnabled(false);
		    			descargarDistintos.setEnabled(false);		    			
		    		}
		    		Directorio dirRaiz = navegador.getRaizLocal();	    		
		    		String[] desglosado = path.split("/");
					Modulo m = dirRaiz.getModulo(desglosado);
					if(m != null ) {
						// Localizacion 2 turns off the downloads and 4 turns off the uploads for
						// this entry; other values leave the items as set above.
						if(m.getLocalizacion() == 2) {
				    		descargar.setEnabled(false);
				    		descargarDistintos.setEnabled(false);
						}
						if(m.getLocalizacion() == 4) {
				    		cargar.setEnabled(false);
				    		cargarDistintos.setEnabled(false);
						}
					}		    	
		    					
					// The dependencias folder and its ds.jar are never offered for upload; the
					// upload thread also skips "modulos/dependencias/ds.jar" when a whole folder
					// is sent.
					if((path.equals("dependencias/ds.jar")
							|| path.equals("dependencias"))) {
						cargar.setEnabled(false);
			    		cargarDistintos.setEnabled(false);
					}		    	
		    		// Anything inside bin is blocked in both directions from this menu.
		    		if(path.startsWith("bin/")) {
		    			descargar.setEnabled(false);
		    			descargarDistintos.setEnabled(false);
		    			cargar.setEnabled(false);
			    		cargarDistintos.setEnabled(false);
		    		}
		    }

		    @Override
		    public void menuHidden(MenuEvent e) {
		        // Método llamado cuando se oculta el menú
		    	descargar.setEnabled(true);
				descargarDistintos.setEnabled(true);
				cargar.setEnabled(true);
		    	cargarDistintos.setEnabled(true);
		    	cargarDistintos.setText("LOCA L --> (Cargar Distintos)");
		    	cargar.setText("LOCA L --> (Cargar)");
		    }
		});


	}
	
	/**
	 * A missing project counts as having errors, so uploads stay off until it exists. Otherwise it
	 * searches all JDT problem markers in the project tree and returns true on the first of error
	 * severity. Any exception, such as a marker without a severity attribute unboxing null, ends
	 * in false.
	 */
	protected boolean isErroresProyecto() {
		
			try {
				IProject pyto = getProyecto();
				if(!pyto.exists())
					return true;
				
				 IMarker[] marcas = pyto.findMarkers("org.eclipse.jdt.core.problem", true, IResource.DEPTH_INFINITE);
				    for (IMarker marca : marcas) {
				        int severidad = (int) marca.getAttribute(IMarker.SEVERITY);
				        if (severidad == IMarker.SEVERITY_ERROR) {
				            return true;
				        }
				    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return false;
	}

	/**
	 * Runs on the UI thread: after a yes/no confirmation it shows the bar and turns the selection
	 * into root-relative paths there, because SWT widgets can only be read on the UI thread; the
	 * worker then waits for sincronizando to clear before sending.
	 */
	private void solicitaCargar(boolean soloDistintos) {
		try {				
			String mensaje = "Se sobreescribiran los archivos en el SCADA";			
			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO); 
			mb.setMessage(mensaje);
			
			int opcion = mb.open();
			if (opcion == SWT.YES) {	
				pb.setVisible(true);
				TreeItem []seleccionados = treeModulos.getSelection();
				Estado es = navegador.getEstado();
				Directorio dirRaiz = navegador.getRaizLocal();
				String []archivos = new String[seleccionados.length];
				for(int i=0; i < seleccionados.length; i++) 
					archivos[i] = getPathOfFile(seleccionados[i]);			
				Thread t = new Thread() {
					@Override
					public void run() {
						while(isSincronizando()) {
							duerme(500);
						}
						//Evito tener 2 hilos de operaciones en el mismo SCADA
						solicitaCagarHilo(archivos, dirRaiz, es, soloDistintos);
					}
				};
				t.start();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}

	/**
	 * Builds the upload queue from the selected paths and sums server lengths into maxBarra for
	 * the bar. It then sends each queued file and waits until the queue empties before asking the
	 * server to reload modules and resynchronizing. Keys are relative paths that start with the
	 * root name and map to state 1; this method sets 3 for files missing locally, and any state
	 * other than 1 counts as finished.
	 */
	private void solicitaCagarHilo(String[] archivos, Directorio dirRaiz, Estado es, boolean soloDistintos) {
		try {
			int maxBarra = 0;
			for(int i=0; i < archivos.length; i++) {
				String []desglosado = archivos[i].split("/");
				Modulo mArchivo = dirRaiz.getModulo(desglosado);
				if(mArchivo == null) {
					//significa que he seleccionado 
					//toda la capeta "modulos"
					if(desglosado.length == 1 && desglosado[0].equals("modulos"))
						mArchivo = dirRaiz;
				}
				// A folder queues each Modulo from getArchivos; a single Archivo is handled in the
				// else branch, and anything else the lookup returns, null included, queues
				// nothing.
				if(mArchivo instanceof Directorio) {
					//si es un directorio
					Vector<Modulo> v = ((Directorio)mArchivo).getArchivos();
					for(Modulo m: v) {
						/**
						 * SI ES UN JAVA SE CARGA ASIMISMO EL CLASS TOMANDO COMO RUTA 
						 * LA MISMA PERO CAMBIANDO LA CARPETA SRC POR BIN, EXTENSION .CLASS
						 */
						
						String pathRel = m.getRelativePath();
						if(pathRel.equals("modulos/dependencias/ds.jar"))
							continue;
						// Entries with localizacion 4 are not uploaded; the same value turns the
						// upload items off in the menu.
						if(m.getLocalizacion() == 4)
							continue;
						// The companion class is checked for every entry, not only .java ones:
						// solicitaCargarClass maps src to bin and the extension, and it queues the
						// result only if that module exists as an Archivo.
						maxBarra = solicitaCargarClass(m.getRelativePath(), maxBarra, dirRaiz, soloDistintos, es);
						// With soloDistintos false every remaining entry is queued, and with true
						// only those whose isIgual is false; folders among the entries are queued
						// too but add nothing to maxBarra.
						if(!m.isIgual() || !soloDistintos) {
							System.out.println("Solicitando " + m.getRelativePath());
							es.getFilesCargar().put(m.getRelativePath(), 1);	
							if (m instanceof Archivo)
								maxBarra += ((Archivo)m).getLenghtServer();							
						}	
					}
				}else {
					//si yo le mando un solo archivo
					if(mArchivo instanceof Archivo) {
						String pathRel = mArchivo.getRelativePath();
						// continue moves on to the next selected path.
						if(pathRel.equals("modulos/dependencias/ds.jar"))
							continue;
					//cargo si el modulo es distinto o si no existe
						if(mArchivo.getRelativePath().endsWith(".java")) {
							maxBarra = solicitaCargarClass(mArchivo.getRelativePath(), maxBarra, dirRaiz, soloDistintos, es);							
						}			
						if(!mArchivo.isIgual() || !soloDistintos) {																															
							es.getFilesCargar().put( mArchivo.getRelativePath(), 1);	
							maxBarra += ((Archivo)mArchivo).getLenghtServer();							
						}
					}
				} 				
			}
			// The sum is copied to an effectively final local so the lambda can capture it; the
			// bar counts bytes, e.g. files of 300 and 700 bytes give a maximum of 1000.
			int max = maxBarra;
			navegador.ejecutaGrafico(() ->{
				pb.setMaximum(max);
			});
			//si tengo algo para cargar
			if(es.getFilesCargar().size() > 0) {
				ClienteSpgn cl = navegador.getCliente();
				// Entries not in state 1 are skipped here and leave the map in the wait loop
				// below.
				es.getFilesCargar().forEach((pathCargar,estadoCargar)  -> {
					if (estadoCargar != 1) 
						return;
					System.out.println("--->   " + pathCargar );
					// Keys carry the root name, which getModulo does not take: with root
					// "modulos", "modulos/src/A.java" loses its first 8 characters and is looked
					// up as ["src","A.java"].
					Modulo m = dirRaiz.getModulo(pathCargar.substring((dirRaiz.getName() + "/").length()).split("/"));
					if(!m.isInLocal()) {
						//El modulo no esta en local: lo marco y solo envio la ruta
						es.getFilesCargar().put( m.getRelativePath(), 3);
						String pathEnviar = pathCargar;
						byte []datosEnviar = (pathEnviar).getBytes();
						cl.solicita(UtilSSH.opeLimpiaArchivo, datosEnviar);
						return;
					}
					
					File fCargar = new File(m.getAbsolutePath());
					// A local file that vanished since the scan is skipped but stays in state 1,
					// so the wait loop below holds it until its state changes or its module
					// reports isIgual.
					if(!fCargar.exists())
						return;				
					try (FileInputStream fis = new FileInputStream(fCargar)) {
						int lenght = (int)fCargar.length();
						byte []datos = new byte[lenght];
						new DataInputStream(fis).readFully(datos);
						CRC32 crc = new CRC32();
						crc.update(datos);
						long crc32 = crc.getValue();
						String pathEnviar =  pathCargar;
						byte []datosEnviar = (pathEnviar).getBytes();
						// Payload layout: path, "::", the CRC-32 in decimal, "::", the byte count
						// in decimal, "::", then the raw bytes. E.g. a 120-byte
						// "modulos/src/A.java" goes as "modulos/src/A.java::<crc>::120::" followed
						// by those 120 bytes; the text parts use the platform default charset of
						// String.getBytes.
						datosEnviar = UtilArray.addAll(datosEnviar, "::".getBytes());
						datosEnviar = UtilArray.addAll(datosEnviar, (crc32+"").getBytes());
						datosEnviar = UtilArray.addAll(datosEnviar, "::".getBytes());
						datosEnviar = UtilArray.addAll(datosEnviar, (lenght+"").getBytes());
						datosEnviar = UtilArray.addAll(datosEnviar, "::".getBytes());
						datosEnviar = UtilArray.addAll(datosEnviar, datos);							
						cl.solicita(UtilSSH.opeCargaArchivo, datosEnviar);
						
						// Waits up to 1000 polls of 500 ms, about eight minutes, for this entry to
						// move off state 1; a missing entry or any other state ends the wait at
						// once.
						int vueltas = 0;	
						while (vueltas < 1000 || 
								es.getFilesCargar().get(m.getRelativePath()) == null) {
							//Tengo que esperar a la respuesta
							Integer estadoFile = es.getFilesCargar().get(m.getRelativePath());
							if (estadoFile == null || estadoFile != 1) {
								break;
							}
							vueltas ++;
							duerme(500);
						}					
					} catch (FileNotFoundException fnfe) {
						fnfe.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					//Pausa entre escrituras sobre el socket
					try {
						Thread.sleep(100);
					} catch ( InterruptedException ie) {
						ie.printStackTrace();
					}
				});
				//bloqueo hasta que no queden archivos
				//en el mapa de archivos
				TreeMap<String, Integer> arch = es.getFilesCargar();				
				// Each second the loop drops keys that are gone, no longer in state 1, or whose
				// module now reports isIgual; the keys are copied to an array first so removal
				// does not disturb the iteration. The loop ends only when the map is empty, which
				// the cancel button forces by clearing it.
				while(arch.size() > 0) {
					duerme(1000);
					Object []keys = arch.keySet().toArray();
					for(int i= 0 ;i < keys.length; i++) {
						Integer estado = arch.get(keys[i]);
						if(estado == null || estado != 1) {
							arch.remove(keys[i]);
						}else {
							Modulo m = dirRaiz.getModulo(((String)keys[i]).substring((dirRaiz.getName() + "/").length()).split("/"));
							if(m != null && m.isIgual()) {
								arch.remove(keys[i]);	
							}
						}
					}
					// Printing walks the live map, which other threads can change meanwhile; the
					// catch just skips that listing.
					try {
					for(Map.Entry<String,Integer> e : arch.entrySet()) {
						System.out.println("Archivo (" + e.getKey() + ")" + "  estado ( " + e.getValue() +")");
					}
					} catch (ConcurrentModificationException e) {

					}

				}
				 byte [] datos = new byte[0];
				 //Tras una operacion de carga le tengo que decir al server
				 //que actualice los modulos
				 cl.solicita(UtilSSH.opeRecargaModulos, datos);
			}else { 
				// Nothing was queued, so the bar is hidden and the method returns without the
				// final resynchronization.
				navegador.ejecutaGrafico(() ->{
					pb.setVisible(false);
				});
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after a completed upload or after an exception; resynchronizes so that the tree
		// shows the new states.
		atiendeSincronizaModulos();	
		navegador.ejecutaGrafico(() ->{
			pb.setVisible(false);
			pb.setSelection(0);				
		});
		
	}
	/**
	 * Maps a source path to its compiled class and queues it: "modulos/src/p/A.java" becomes
	 * "modulos/bin/p/A.class", looked up as ["bin","p","A.class"] without the root name. The class
	 * is queued with state 1 and its server length added unless soloDistintos is set and it
	 * already matches. A missing or non-Archivo module leaves the queue and the total untouched,
	 * and the running total is returned.
	 */
	public int solicitaCargarClass(String path, int maxBarra,Directorio dirRaiz, 
			boolean soloDistintos, Estado es ) {
		String fileClass = path.replace("modulos/src", "modulos/bin").replace(".java", ".class");
		//es que no es un fichero
		if(fileClass.endsWith(".java"))
			return maxBarra;
		String []pathFinal = fileClass.split("/");
		Modulo mClass = dirRaiz.getModulo(Arrays.copyOfRange(pathFinal, 1, pathFinal.length));
		if(mClass != null) {
			if(mClass instanceof Archivo) {
				Archivo mFileClass = (Archivo)mClass;
				if(mFileClass.isIgual() && soloDistintos) {
					return maxBarra;				
				}
				es.getFilesCargar().put(mFileClass.getRelativePath(), 1);
				maxBarra += mFileClass.getLenghtServer();
			}
		}	
		return maxBarra;
	}
	
	/**
	 * Same UI-thread steps as solicitaCargar: confirmation, visible bar, paths read from the
	 * selection, then a worker that waits for sincronizando before calling solicitaDescargarHilo.
	 */
	private void solicitaDescargar(boolean soloDistintos) {
		try {				
			String mensaje = "Se sobreescribiran los archivos descargados";			
			MessageBox mb = new MessageBox(parent.getShell(), SWT.YES | SWT.NO); 
			mb.setMessage(mensaje);
			
			int opcion = mb.open();
			if (opcion == SWT.YES) {	
				pb.setVisible(true);
				TreeItem []seleccionados = treeModulos.getSelection();
				Estado es = navegador.getEstado();
				Directorio dirRaiz = navegador.getRaizLocal();
				String []archivos = new String[seleccionados.length];
				for(int i=0; i < seleccionados.length; i++) 
					archivos[i] = getPathOfFile(seleccionados[i]);	
														
				Thread t = new Thread() {
					public void run() {
						while(isSincronizando()) {
							duerme(500);
						}
						//Evito tener 2 hilos de operaciones en el mismo SCADA
						solicitaDescargarHilo(archivos, dirRaiz, es, soloDistintos);
					}
				};
				t.start();
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Builds the download queue in the Estado download map and sends one opeDescargaArchivo
	 * request per pending path, 100 ms apart, with just the path bytes as payload. It then polls
	 * once a second until the map is empty and resynchronizes. Unlike the upload, requests are not
	 * waited on one by one and no module reload is requested at the end.
	 */
	public void solicitaDescargarHilo(String[] archivos, Directorio dirRaiz, Estado es, boolean soloDistintos) {
		try {
			int maxBarra = 0;
			for(int i=0; i < archivos.length; i++) {
				String []desglosado = archivos[i].split("/");
				Modulo mArchivo = dirRaiz.getModulo(desglosado);
				if(mArchivo == null) {
					//significa que he seleccionado 
					//toda la capeta "modulos"
					if(desglosado.length == 1 && desglosado[0].equals("modulos"))
						mArchivo = dirRaiz;
				}
				if(mArchivo instanceof Directorio) {
					//si es un directorio
					Vector<Modulo> v = ((Directorio)mArchivo).getArchivos();
					for(Modulo m: v) {
						// Class files in a folder are never downloaded, and only entries with
						// localizacion 4 or 6 qualify; e.g. with soloDistintos true, a .java with
						// localizacion 4 whose isIgual is true is skipped.
						if(m.getName().endsWith(".class"))
							continue;
						if(m.getLocalizacion() != 4 && 
							m.getLocalizacion() != 6	)
							continue;
						boolean sonIguales = m.isIgual();
						if(sonIguales && soloDistintos)
							continue;	
						es.getFilesDescargar().put( m.getRelativePath(), 1);
						if (m instanceof Archivo) 
							maxBarra += ((Archivo)m).getLenghtServer();							
					}
				}else {
					//si yo le mando un solo archivo						
					//descargo si el modulo es distinto o si no existe
					if(mArchivo instanceof Archivo) {
						// A single selected file follows the same 4-or-6 rule, but its name is not
						// checked for ".class".
						if(mArchivo.getLocalizacion() == 4 || 
							mArchivo.getLocalizacion() == 6	)
							if(!mArchivo.isIgual() || !soloDistintos) {																															
								es.getFilesDescargar().put( mArchivo.getRelativePath(), 1);	
								maxBarra += ((Archivo)mArchivo).getLenghtServer();							
							}
					}
				} 				
			}
			int max = maxBarra;
			navegador.ejecutaGrafico(() ->{
				pb.setMaximum(max);
			});			
			//si tengo algo para descargar
			if(es.getFilesDescargar().size() > 0) {
				ClienteSpgn cl = navegador.getCliente();
				es.getFilesDescargar().forEach((path,estado)  -> {
					if (estado != 1) 
						return;
					cl.solicita(UtilSSH.opeDescargaArchivo, path.getBytes());
					try {
						Thread.sleep(100);
					} catch ( InterruptedException ie) {
						ie.printStackTrace();
					}
				});
				//bloqueo hasta que no queden archivos
				//en el mapa de archivos
				TreeMap<String, Integer> arch = es.getFilesDescargar();
				// Same wait as for uploads: keys leave when they are gone, not in state 1, or when
				// their module reports isIgual; clearing the map with the cancel button ends it.
				while(arch.size() > 0) {
					duerme(1000);
					Object []keys = arch.keySet().toArray();
					for(int i= 0 ;i < keys.length; i++) {
						Integer estado = arch.get(keys[i]);
						if(estado == null || estado != 1) {
							arch.remove(keys[i]);
						}else {
							Modulo m = dirRaiz.getModulo(((String)keys[i]).substring((dirRaiz.getName() + "/").length()).split("/"));
							if(m != null && m.isIgual()) {
								arch.remove(keys[i]);	
							}
						}
					}
					try {
					for(Map.Entry<String,Integer> e : arch.entrySet()) {
						System.out.println("Archivo (" + e.getKey() + ")" + "  estado ( " + e.getValue() +")");
					}
					} catch (ConcurrentModificationException e) {

					}
				}
			}else { 
				navegador.ejecutaGrafico(() ->{
					pb.setVisible(false);
				});
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		atiendeSincronizaModulos();	
		navegador.ejecutaGrafico(() ->{
			pb.setVisible(false);
			pb.setSelection(0);				
		});
	}

	/**
	 * Sleeps the calling thread; an interrupt is printed and swallowed, so the waiting loops that
	 * call this keep going.
	 */
	private void duerme(int tiempo) {
		try {
			Thread.sleep(tiempo);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	
		
	}

	/**
	 * Joins item texts with "/" from just below the root down to the item, leaving out the
	 * top-level item. A.java under src under the root gives "src/A.java", and the root item itself
	 * gives just its own text, "modulos"; a null item or any exception yields "".
	 */
	private String getPathOfFile(TreeItem ti) {
		if(ti == null)
			return "";
		try {
			TreeItem parent = ti.getParentItem();
			String resultado = ti.getText();
			while(parent != null) {
				TreeItem parentAnt = parent;
				parent = parent.getParentItem();
				if(parent != null) { 
					resultado = parentAnt.getText() + "/" + resultado;
				}
			}
			return resultado;
		} catch (Exception e) { 
			e.printStackTrace();
		}
		return "";
	}
	@Override
	public void setFocus() {

	}
	@Override
	public void dispose() {
		if(imgDirNormal != null && ! imgDirNormal.isDisposed())
			imgDirNormal.dispose();
		if(imgDirEjecutable != null && ! imgDirEjecutable.isDisposed())
			imgDirEjecutable.dispose();
		if(imgPulgarVerde != null && ! imgPulgarVerde.isDisposed())
			imgPulgarVerde.dispose();
		if(imgPulgarRojo != null && ! imgPulgarRojo.isDisposed())
			imgPulgarRojo.dispose();
		if(imgFuenteJava != null && ! imgFuenteJava.isDisposed())
			imgFuenteJava.dispose();
		if(imgClass != null && ! imgClass.isDisposed())
			imgClass.dispose();
		if(imgJar != null && ! imgJar.isDisposed())
			imgJar.dispose();
		if(imgFuenGen != null && ! imgFuenGen.isDisposed())
			imgFuenGen.dispose();
		if(imgLedVerde != null && ! imgLedVerde.isDisposed())
			imgLedVerde.dispose();
		if(imgCancelaDescarga != null && ! imgCancelaDescarga.isDisposed())
			imgCancelaDescarga.dispose();		
		if(imgBuild != null && ! imgBuild.isDisposed())
			imgBuild.dispose();				
		if(imgTaza != null && ! imgTaza.isDisposed())
			imgTaza.dispose();				
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeEditor(this, false);	
		System.gc();
	}
	
	/**
	 * Concatenates in order, e.g. lengths 2 and 3 give 5 entries with array2 starting at index 2;
	 * both arrays must be non-null.
	 */
	public IClasspathEntry[] sumaArrays(IClasspathEntry[] array1, IClasspathEntry[] array2) {
	    int longitudFinal = (array1.length + array2.length);
	    IClasspathEntry[] arrayResultado = new IClasspathEntry[longitudFinal];

	    // Copiamos los elementos del primer array
	    for (int i = 0; i < array1.length; i++) {
	        arrayResultado[i] = array1[i];
	    }

	    // Copiamos los elementos del segundo array
	    for (int j = 0; j < array2.length; j++) {
	        arrayResultado[array1.length + j] = array2[j];
	    }

	    return arrayResultado;
	
	
	}

	
	/**
	 * A null argument looks up the view with id velvaLix.vistaNavegador. getPart(false) does not
	 * restore the view, so navegador changes only if that view already exists.
	 */
	public void setNavegador(VistaNavegador vistaNavegador) {
		if (vistaNavegador != null) {
			navegador = vistaNavegador;
		}
		if (vistaNavegador == null) {
			IViewReference view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().
					findViewReference("velvaLix.vistaNavegador");
			VistaNavegador vN = view == null ? null : (VistaNavegador) view.getPart(false);
			if (vN != null) {
				navegador = vN;
				return;
			}
		}
	}
	/**
	 * Re-reads the whole "modulos" project tree from disk so that changes made outside the
	 * workspace API show up; CoreException is only printed.
	 */
	public void refrescaProyecto() {
		try {
			IProject pryto = getProyecto();
			pryto.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The handle is returned even when the project does not exist; callers that need a real
	 * project must check exists().
	 */
	private IProject getProyecto() {
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// Obtenemos el proyecto
		IProject pryto = workspaceRoot.getProject("modulos");
		return pryto;
	}
	
	/**
	 * Appends one binary library entry for the jar at the end of the raw classpath. The jar must
	 * lie inside the project folder: its project-relative path is the absolute path minus the
	 * project location. E.g. a project at /w/modulos and a jar at /w/modulos/dependencias/a.jar
	 * give "/dependencias/a.jar", which resolves back to the jar's location.
	 */
	private static void addProjectLibrary(IJavaProject jProject, File jarLibrary) throws IOException,
			URISyntaxException, MalformedURLException, CoreException {
		    String pathProyecto = jProject.getProject().getLocation().toOSString();
		    String rutaAbsolutaFile = jarLibrary.getAbsolutePath();
		    String rutaRelativa = rutaAbsolutaFile.substring(pathProyecto.length());
			IFile libFile = jProject.getProject().getFile(rutaRelativa);

			ClasspathEntry entry = new ClasspathEntry( //
					IPackageFragmentRoot.K_BINARY, //
					IClasspathEntry.CPE_LIBRARY, //
					libFile.getLocation(), //
					ClasspathEntry.INCLUDE_ALL, //
					ClasspathEntry.EXCLUDE_NONE, //
					null, // source attachment path
					null, // source attachment root path
					null, // specific output folder
					false, // exported flag
					ClasspathEntry.NO_ACCESS_RULES, false, ClasspathEntry.NO_EXTRA_ATTRIBUTES);

			//Obtenemos la lista de librerias del proyecto
			IClasspathEntry[] oldEntries = jProject.getRawClasspath();
			IClasspathEntry[] newEntries = new IClasspathEntry[oldEntries.length + 1];
			System.arraycopy(oldEntries, 0, newEntries, 0, oldEntries.length);
			//Agregamos esa librería como una entrada
			newEntries[oldEntries.length] = entry;
			//La establecemos con la lista actualizada
			jProject.setRawClasspath(newEntries, null);
		}
	
	/**
	 * Advances the bar by length bytes on top of its current value; it touches the widget, so it
	 * must run on the UI thread.
	 */
	public void sincroProgressBar(long length) {
		pb.setSelection((int) (pb.getSelection() + length));
	}
	/**
	 * False when navegador is unset or when the lookup throws.
	 */
	private boolean getConectado() {
		try {
			if (navegador == null)
				return false;
			return navegador.getRaizLocal().isConectado();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	public Tree getArbol() {
		return treeModulos;
	}
	public boolean isSincronizando() {
		return sincronizando;
	}
	public void setSincronizando(boolean sincronizando) {
		this.sincronizando = sincronizando;
	}
	/**
	 * Each of these getters creates its icon from the classpath on the first call and returns the
	 * cached image afterwards; dispose() releases it.
	 */
	public Image getImgDirEjecutable(Display display) {
		if(imgDirEjecutable == null) 
			imgDirEjecutable = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorioEjecutable16x16.png"));	
		return imgDirEjecutable;
	}
	public Image getImgDirNormal(Display display) {
		if(imgDirNormal == null) 
			imgDirNormal = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/directorio16x16.png"));	
		return imgDirNormal;
	}
	public Image getImgPulgarVerde(Display display) {
		if(imgPulgarVerde == null) 
			imgPulgarVerde = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/pulgarArribaVerde16x16.png"));	
		return imgPulgarVerde;
	}
	public Image getImgPulgarRojo(Display display) {
		if(imgPulgarRojo == null) 
			imgPulgarRojo = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/pulgarAbajoRojo16x16.png"));	
		return imgPulgarRojo;
	}
	public Image getImgFuenteJava(Display display) {
		if(imgFuenteJava == null) 
			imgFuenteJava = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/fuenteJava16x16.png"));	
		return imgFuenteJava;
	}
	public Image getImgClass(Display display) {
		if(imgClass == null) 
			imgClass = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/engranajeAzul16x16.png"));	
		return imgClass;
	}
	public Image getImgJar(Display display) {
		if(imgJar == null) 
			imgJar = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/archivoJar16x16.png"));	
		return imgJar;
	}
	public Image getImgFuenteGen(Display display) {
		if(imgFuenGen == null) 
			imgFuenGen = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/fuenteCualquiera16x16.png"));	
		return imgFuenGen;
	}
	public Image getImgLedVerde(Display displayLed) {
		if(imgLedVerde == null) 
			imgLedVerde = new Image(display,
				this.getClass().getResourceAsStream("/icons/spgn/treemodulos/LedVerdeOscuro16x16.png"));	
		return imgLedVerde;
	}
}
