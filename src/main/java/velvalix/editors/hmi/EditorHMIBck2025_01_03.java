/*
 * Shows an editor tree with one root node and, under it, a child for each Java project whose
 * sources contain a type named "iniciador.Main". Pressing the toolbar refresh button asks
 * Proyectos for the non-module Java projects and searches each project's source roots, packages
 * and compilation units for that type. It then adds or updates that project's child, or removes
 * the child when the type is absent. Children are matched to projects only by their label text, so
 * the label acts as the key. Images are loaded lazily from classpath resources, cached in fields
 * and disposed with the editor.
 */
package velvalix.editors.hmi;

import java.io.InputStream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

import velvalix.utilidades.Proyectos;
import velvalix.view.VistaNavegador;

public class EditorHMIBck2025_01_03 extends EditorPart{
	
	/**
	 * Set and read through the accessors below; no other shown code uses it.
	 */
	VistaNavegador navegador;

	private Composite parent;
	private Display display;
	
	//Los objetos GUI a nivel de PartControl
	private Composite compGen;
	
	private ToolBar tb;
	
	private Tree treeHMI;
	private TreeItem treeRaiz;
	
	//Imagenes
	private Image imgRaizHMI;
	private Image imagenActualizar;
	private Image imgHmiOpen;
	private Image imgHmiClose;
	
	private ToolItem btnActualizar;
	/**
	 * Each image is disposed only if it was loaded and is still live, because the refresh button's
	 * dispose listener disposes the same image object as imagenActualizar.
	 */
	@Override
	public void dispose() {
		if (imgRaizHMI != null && !imgRaizHMI.isDisposed()) {
		    imgRaizHMI.dispose();
		}
		if (imagenActualizar != null && !imagenActualizar.isDisposed()) {
		    imagenActualizar.dispose();
		}
		if (imgHmiOpen != null && !imgHmiOpen.isDisposed()) {
		    imgHmiOpen.dispose();
		}
		if (imgHmiClose != null && !imgHmiClose.isDisposed()) {
		    imgHmiClose.dispose();
		}
		super.dispose();
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		
	}

	@Override
	public void doSaveAs() {
		
		
	}

	/**
	 * Any IEditorInput is accepted as is; nothing here checks its type or content.
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		this.parent = parent;
		// With no layout manager, the resize listener's setBounds calls alone place the toolbar
		// and the tree container.
		parent.setLayout(null);
		display = parent.getDisplay();
		
		
		compGen = new Composite(parent, SWT.SINGLE);
		compGen.setLayout(new FillLayout(SWT.VERTICAL));
		
		treeHMI = new Tree(compGen, SWT.BORDER); 
		
		//imagen de HMI
		if(imgRaizHMI == null)
			imgRaizHMI = getImage(display, "/icons/spgn/treeHMI/tabla16x16.png");
		
		//CREAMOS EL NODO PADRE
		treeRaiz = new TreeItem(treeHMI, 0);
		treeRaiz.setText("HMIS ");
		treeRaiz.setImage(imgRaizHMI);
		
		//Toolbar
		createToolBar();
		
		//MENU
		createMenus();
		
		//layouts
		parent.addListener(SWT.Resize, e->{
			
			// Example: a parent of 800x600 gives the toolbar (0,0,800,25) and the tree area
			// (0,25,800,575), stacked with no overlap.
			compGen.setBounds(0,25, parent.getBounds().width,parent.getBounds().height-25);
			tb.setBounds(0,0, parent.getBounds().width, 25);
		});

	}

	

	private void createToolBar() {
		tb = new ToolBar(parent, SWT.BORDER);
		tb.setLayout(new FillLayout());
		
		btnActualizar = new ToolItem(tb, SWT.FLAT | SWT.PUSH);
		
		
		if(imagenActualizar == null)
			imagenActualizar = getImage(display, "/icons/spgn/png/actualizarRojo.png16x16.png");
		btnActualizar.setToolTipText("REFRESCAR");
		btnActualizar.setImage(imagenActualizar);
		// The scan runs synchronously in the selection event, so the UI waits while every project
		// is searched.
		btnActualizar.addListener(SWT.Selection, e->{
			listenerActualizaProyectos();
		});

		// Runs when the button is disposed, which happens before the editor's dispose checks
		// isDisposed on the shared image.
		btnActualizar.addDisposeListener(e->{
			btnActualizar.getImage().dispose();
		});
		
		tb.pack();
	}
	
	
	
	private void createMenus() {
	
	}


	private void msgNoConectado() {
		MessageBox mb = new MessageBox(parent.getShell(), SWT.NONE);
		mb.setMessage("OPERACION NO PERMITIDA SIN CONECTAR");
		mb.open();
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
		return navegador;
	}
	
	
	/**
	 * The leading slash resolves the path from the classpath root. Any failure while opening or
	 * decoding is rethrown with the path in the message. The caller owns the returned image and
	 * must dispose it.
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

	private void listenerActualizaProyectos() {
		//Obtenemos los proyectos que no son del motor.
		IJavaProject[] pHmi = Proyectos.listaProyectosNoModulosJava();
		//creamos un array de flag por proyecto, que nos indica que si es hmi
		boolean[] isHmi = new boolean[pHmi.length];
		
		// Example: open project A contains iniciador.Main and project B does not. A gets or keeps
		// a child with the open icon, and B's child, if present, is disposed.
		for(int i = 0; i < pHmi.length; i++) {
			
			if(existeFuenteEnProyecto(pHmi[i], "iniciador.Main")) {
				//si es hmi lo incorporamos al arbol, si ya esta edita estado
				setItemToProyecto(pHmi[i]);					
			} else {
				//eliminamos el subtreeItem del proyecto(si existe)
				quitaHmiArbol(pHmi[i]);
			}
		};
	}
	
	/**
	 * Does nothing when no child carries the project's name.
	 */
	private void quitaHmiArbol(IJavaProject pHmi) {
		IProject pj = pHmi.getProject();
		String nombre = pj.getName();
		TreeItem t = getItemByNombre(nombre);
		if(t == null) return;
		t.dispose();
	}
	
	private void setItemToProyecto(IJavaProject pHmi) {
		// Both guards make a refresh after the editor's widgets are gone a silent no-op.
		if(treeHMI == null || treeHMI.isDisposed()) return;
		if(treeRaiz == null || treeRaiz.isDisposed()) return;

		IProject pj = pHmi.getProject();
		boolean open = pj.isOpen();
		String nombre = pj.getName();
		
		// An existing child is reused, so repeated refreshes only update its icon and never add a
		// duplicate.
		TreeItem t = getItemByNombre(nombre);
		if(t == null ) {
		  t = new TreeItem(treeRaiz,  1);
		  t.setText(nombre);
		}
		
		t.setImage(getImagenHmi(open));
	}
	
	/**
	 * Loads each icon on first use and caches it. If loading throws, the root image is returned
	 * instead, so the child still gets an icon.
	 */
	private Image getImagenHmi(boolean open) {
		try {
			if(open) {
				if(imgHmiOpen == null)
					imgHmiOpen = getImage(display, "/icons/spgn/treeHMI/hmiOpen16x16.png");
				return imgHmiOpen;
			}
			
			if(imgHmiClose == null)
				imgHmiClose = getImage(display, "/icons/spgn/treeHMI/hmiClose16x16.png");
			return imgHmiClose;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return imgRaizHMI;
	}
	
	/**
	 * Scans only the root's direct children in order and returns the first whose column-0 text
	 * equals the name exactly, case included.
	 */
	private TreeItem getItemByNombre(String nombre) {
		//si el nombre es nulo o vacio: null;
		if(nombre == null || nombre.isEmpty()) return null;
		if(treeRaiz == null || treeRaiz.isDisposed()) return null;
		
		int n = treeRaiz.getItemCount();
		for(int i = 0; i < n; i++) {
			TreeItem ti = treeRaiz.getItem(i);
			if(ti == null) continue;
			if(ti.getText(0).equals(nombre)) return ti;
		}
		
		return null;
	}
	
	/**
	 * Only K_SOURCE roots are searched, so types found only in libraries or jars don't count. A
	 * JavaModelException yields false, which makes the caller remove the project's child.
	 */
	private boolean existeFuenteEnProyecto(IJavaProject nProyecto, String fuente) {
        try {
            IPackageFragmentRoot[] packageFragmentRoots = nProyecto.getPackageFragmentRoots();
            
            for (IPackageFragmentRoot root : packageFragmentRoots) {
                if (root.getKind() == IPackageFragmentRoot.K_SOURCE) {
                    // Source roots are searched in order until one contains the type.
                    if (searchClassesInSrc(root, fuente)) return true;
                }
            }
            
        } catch (JavaModelException e) {
            e.printStackTrace();
        }
        
        return false;
	}
	
	/**
	 * Stops at the first package that contains the type.
	 */
	private static boolean searchClassesInSrc(IPackageFragmentRoot root, String fuente) throws JavaModelException {
        IJavaElement[] packages = root.getChildren();
        
        for (IJavaElement pkg : packages) {
            if(existeClaseEnPaquete(pkg, fuente)) return true;
        }
        
        return false;
    }

    /**
     * Non-package elements give false. Only the top-level types of each compilation unit are
     * compared.
     */
    private static boolean existeClaseEnPaquete(IJavaElement element, String fuente) throws JavaModelException {
        
    	try {
    		 if (element.getElementType() == IJavaElement.PACKAGE_FRAGMENT) {
    	            IPackageFragment pkgFragment = (IPackageFragment) element;
    	            ICompilationUnit[] classes = pkgFragment.getCompilationUnits();
    	            
    	            for (ICompilationUnit unit : classes) {
    	                IType[] types = unit.getTypes();
    	                
    	                for (IType type : types) {
    	                    // Prints every type it visits to standard output, including those
    	                    // checked before a match.
    	                    System.out.println("Clase encontrada: " + type.getFullyQualifiedName());
    	                    // The comparison ignores case, so "Iniciador.MAIN" would also count as
    	                    // a match.
    	                    if(type.getFullyQualifiedName().equalsIgnoreCase(fuente)) return true;
    	                }
    	            }
    	        }
    	}catch(Exception e) {
    		// Any exception here is printed and reported as false, so the search moves on to the
    		// next package.
    		e.printStackTrace();
    	}
	
    	return false;
    }
}
