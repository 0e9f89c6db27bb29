/*
 * A directory node keeps its children in a name-ordered map and builds the tree from an Eclipse
 * workspace project on disk. It then mirrors that tree into SWT TreeItems. Refreshing follows a
 * fixed order: sincroProyectos first marks every descendant as not existing, then walks the
 * project folder and marks each found .java, .class or .jar file as local with its size and CRC32.
 * sincronizaItem later disposes the items whose modules stayed unmarked. Lookups, creation and
 * deletion take a path split into name segments and recurse one segment per level. Only the root
 * stores the workspace path and the connection flag, and descendants reach both through their
 * parent chain.
 */
package velvalix.editors.modulos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class Directorio implements Modulo {

	/**
	 * Keyed by child name; TreeMap iteration gives alphabetical order to toString, getArchivos and
	 * the first creation of tree items.
	 */
	TreeMap<String, Modulo> childs = new TreeMap<String, Modulo>(); 
	private String         name = null;
	private String         path = null;
	private Directorio 	   parent	= null;
	private int  localizacion 		= 0; 
	/**
	 * Set only on the root, by sincroProyectos; getAbsolutePath uses it in place of path at the
	 * root.
	 */
	private String pathWorkSpace 	= "";
	/**
	 * Meaningful only on the root; children delegate isConectado upward.
	 */
	private boolean conectado 		= false;
	
	public Directorio(String name, Directorio parent) {
		this.name    = name;
		this.parent = parent;
		// Copies the parent's getPath(), which is the parent's own path plus its name.
		if( this.parent != null)
			path = parent.getPath();
	}
	
	public void setInServer(boolean valor) {
		localizacion |= Modulo.locRemoto;
		if( parent != null )
			parent.setInServer( valor );
	}
	
	public boolean isInServer() {
		if( ( localizacion & Modulo.locRemoto  ) != 0 )
			return true;
		else
			return false;
	}
	
	
	public void setInLocal(boolean valor) {
		localizacion |= Modulo.locLocal;
		if( parent != null )
			parent.setInLocal(valor);
	}
	
	public boolean isInLocal() {
		if( ( localizacion & Modulo.locLocal  ) != 0 )
			return true;
		else
			return false;
	}
	
	public void put(Modulo nModulo) {
		if(nModulo == null || 
		   nModulo.getName() == null ||
		   nModulo.getName().isEmpty() )
			System.err.println("Se ha intentado agregar un elemento que no existe");
		
		// A child with an existing name replaces the previous one.
		childs.put(nModulo.getName(), nModulo);
		
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Every descendant is set to locNoExiste, and file sizes and CRCs are reset to values that
	 * make isIgual false. Each child's setLocalizacion ORs zero into this directory, so ancestors
	 * keep their own bits.
	 */
	public void sincroTodosNoExisten() {
		childs.entrySet().forEach( entrada-> {

			Modulo mod = entrada.getValue();
			mod.setLocalizacion( Modulo.locNoExiste );
			if( mod instanceof Directorio ) {
				((Directorio)mod).sincroTodosNoExisten();
			} else if ( mod instanceof Archivo ) {
				Archivo arch = (Archivo) mod; 
				arch.setCrcLocal( -1 );
				arch.setCrcServer( -2 );
				arch.setLenghtLocal( 0 );
				arch.setLenghtServer( 0 );
			}
			
		});
	}
	
	public static void sincroProyectos( Directorio dir ) {
		
		// The reset must come before the scan: files no longer on disk keep locNoExiste and are
		// later hidden and left out of isIgual.
		dir.sincroTodosNoExisten();
		
		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		
		/* Buscamos el proyecto para comprobar si existe */
		IProject pryto = workspaceRoot.getProject( UtilModulos.nombreProyecto );
		// With no such project, the method returns and leaves the whole tree marked as not
		// existing.
		if( ! pryto.exists() ) {
			System.err.println("El proyecto \"" + UtilModulos.nombreProyecto + "\"  no existe");
			return;
		}
		
		/* Si el proyecto esta cerrado se abre */
		if( ! pryto.isOpen()) {
			System.err.println("El proyecto \"" + UtilModulos.nombreProyecto +  "\"  esta cerrado, procedemos a abrirlo");
			try {
				// A null progress monitor is passed; if opening fails, the stack trace is printed
				// and the scan still runs.
				pryto.open( null );
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		
		/* Se recorren los ficheros del proyecto, registrando su tamanio y CRC locales */
		String rutaModulos = pryto.getLocation().toOSString();
		// Skips the project folder and the separator after it: for "/ws/modulos" (length 11) the
		// index is 12, so "/ws/modulos/src/A.java" becomes "src/A.java".
		int indice = rutaModulos.length() + 1;
		File f = new File( rutaModulos );
		dir.pathWorkSpace = workspaceRoot.getLocation().toOSString();
		// The root takes the project folder's name and parent, so getPath() gives back the project
		// folder, for example "/ws" plus "modulos".
		dir.path = f.getParent();
		dir.name = f.getName();
		// The root itself is always marked as present in both places.
		dir.setLocalizacion( Modulo.locLocalRemoto );
		
		try {
			// Files.walk recurses into every subfolder and yields the start folder too; the filter
			// keeps only non-directories ending in .java, .class or .jar.
			Stream<Path> archivos = Files.walk( Paths.get( rutaModulos ) );
			 
			Set<String> listado = archivos
		      .filter( file -> ! Files.isDirectory(file) && ( file.getFileName().toString().endsWith(".java") || file.getFileName().toString().endsWith(".class") || file.getFileName().toString().endsWith(".jar") ) )
		      .map(Path::toAbsolutePath)
		      .map(Path::toString)
		      .collect(Collectors.toSet());
		      
		    // Closing the walk stream releases the directory handles it opened.
		    archivos.close();
		    
		    for( String archiActual : listado ) {
		    	if( archiActual.length() > indice  ) {
		    		File fActual = new File( archiActual );
		    		
		    		// The file can vanish between the walk and this point; such entries are
		    		// skipped.
		    		if( ! fActual.exists() )
		    			continue;
		    		
		    		String pathActual = archiActual.substring( indice ).replace( File.separator, "/" );
		    		
		    		long dim = 0;
		    		if( fActual.isFile() )
		    			dim = fActual.length();
		    		
					// The buffer is sized to the file length, and its bytes feed the CRC32.
					FileInputStream is = new FileInputStream( fActual );
					byte[] b = new byte[( int )dim];
					is.read( b );
					is.close();
					
					CRC32 c32 = new CRC32();
					c32.update( b );
					// CRC32.getValue() lies in 0..2^32-1, so it never equals the -1 used as a
					// server placeholder.
					long crc32 = c32.getValue();	
					
					String[] path = pathActual.split("/");
					// Creates any missing intermediate directories and the file; it returns the
					// existing Archivo when the path is already in the tree.
					Modulo creado = dir.creaModulo( path );
					if( creado instanceof Archivo ) {
						Archivo fCreado = (Archivo) creado;
						// Replacing the mask with locLocal also ORs 2 into every ancestor. The
						// server size 0 and CRC -1 keep isIgual false until real server values are
						// stored.
						fCreado.setLocalizacion( Modulo.locLocal );
						fCreado.setLenghtLocal( dim );
						fCreado.setLenghtServer( 0 );
						fCreado.setCrcLocal( crc32 );
						fCreado.setCrcServer( -1 );
					}
		    		
		    	}
		    }
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	public String getPath() {
		// Joins the stored parent path with this name using the platform separator.
		return path + File.separator + getName();
	}
	
	@Override
	public String getAbsolutePath() {
		// Built recursively from the root, which starts from pathWorkSpace: "/ws" and root
		// "modulos" give "/ws/modulos", and its child src gives "/ws/modulos/src".
		String path = "";
		if( parent != null ) 
			path = parent.getAbsolutePath() + File.separator + getName();
		else 
			path = pathWorkSpace  + File.separator + getName();
		return path;
	}
	
	@Override
	public int getLocalizacion() {
		return localizacion;
	}
	
	@Override
	public void setLocalizacion(int location) {
		// Same rule as in Archivo: this mask is replaced, while ancestors only gain the new bits.
		localizacion = location;
		if( parent != null )
			parent.setLocalizacion( parent.getLocalizacion() | location );
	}
	
	@Override
	public String toString() {
		String resultado = "";
		resultado += getAbsolutePath() + "    [" + getClass().getSimpleName() + "], situacion [" + getLocalizacion() + "],  pathRelativo["+getRelativePath()+"]\n";
		// Depth-first dump, each directory line followed by its children in name order.
		for( Map.Entry<String, Modulo> modulo : childs.entrySet() ) {
			resultado += modulo.getValue().toString();
		}
		
		return resultado;
		
	}
	
	@Override
	public String getRelativePath() {
		String path = "";
		if( parent != null ) 
			path = parent.getRelativePath() + "/" + getName();
		else 
			path = getName();
		return path;
	}
	
	/**
	 * pathActual must hold at least one segment. The result is null if a segment is missing or an
	 * intermediate segment names a file; for example, ["src","A.java"] finds A.java inside src.
	 */
	public Modulo getModulo(String[] pathActual) {
		Modulo buscado = childs.get(pathActual[0]);
		if(buscado == null )
			return null;
		else {
			if(pathActual.length == 1)
				return buscado;
			else {
				if( buscado instanceof Directorio ) {
					Directorio dirBuscado = (Directorio) buscado;
					return dirBuscado.getModulo(Arrays.copyOfRange( pathActual, 1, pathActual.length));
				} else 
					return null;
			}
		}
	}
	
	public Modulo deleteModulo(String[] pathActual) {
		Modulo buscado = childs.get(pathActual[0]);
		if(buscado == null )
			return null;
		else {
			if(pathActual.length == 1)
				return childs.remove(pathActual[0]);
			else {
				if( buscado instanceof Directorio ) {
					Directorio dirBuscado = (Directorio) buscado;
					return dirBuscado.deleteModulo(Arrays.copyOfRange( pathActual, 1, pathActual.length));
				} else 
					return null;
			}
		}
	}
	
	/**
	 * The last segment always becomes an Archivo and earlier ones Directorios. For
	 * ["src","mod","X.java"] on an empty tree, it creates src, then mod, then X.java. The result
	 * is null when the final name is an existing directory or an intermediate name is an existing
	 * file.
	 */
	public Modulo creaModulo( String[] pathActual ) {
		
		if( pathActual == null || pathActual.length == 0 )
			return null;
		
		if( pathActual.length == 1 ) {
			Modulo crear = childs.get(pathActual[0]);
			if(crear != null )
				if( crear instanceof Archivo )
					return crear;
				else
					return null;
			else {
				crear = new Archivo(pathActual[0], this);
				put(crear);
				return childs.get(crear.getName());
			}
		} else {
			Modulo crear = childs.get(pathActual[0]);
			if(crear != null ) {
				if( crear instanceof Archivo ) {
					return null;
				} else			
					return ((Directorio) crear).creaModulo(Arrays.copyOfRange(pathActual, 1, pathActual.length));
			} else { // No existe, por lo que hay que crear el directorio
				crear = new Directorio(pathActual[0], this);
				put( crear );
				return ((Directorio)childs.get(crear.getName())).creaModulo(Arrays.copyOfRange(pathActual, 1, pathActual.length)); 
			}
		}
	}
	
	/**
	 * Matches each child to an existing TreeItem by its column 0 text, so items survive repeated
	 * calls. Subdirectories are synced before this item's visibility is decided. Columns: 0 icon,
	 * 1 comparison thumb, and, for files only, 2 and 3 for the local and remote LEDs.
	 */
	public void sincronizaItem( TreeItem item, VistaNavegador navegador ) {
		
		for( Map.Entry<String, Modulo> modulos : childs.entrySet() ) {
			Modulo modulo = modulos.getValue();
			
			TreeItem itemBuscado = getItem( item, modulos.getKey() );
			
			if( itemBuscado == null ) {
				// A new item is appended after the existing ones, so children added on a later
				// call do not fall into name order.
				itemBuscado = new TreeItem( item, SWT.NONE );
				itemBuscado.setText( modulos.getKey() );
			}
			
			if( modulo instanceof Directorio )
				((Directorio)modulo).sincronizaItem( itemBuscado, navegador );
			
			// Hidden modules have their items disposed; SWT disposes a TreeItem's children along
			// with it.
			if( modulo.getVisibilidad() ) {
				itemBuscado.setImage( 0, modulo.getImagenItem( item.getDisplay(), navegador ) );
				itemBuscado.setImage( 1, modulo.getImagenComparativa( item.getDisplay(), navegador ) );
				itemBuscado.setForeground( modulo.getForegroundItem( item.getDisplay() ));
				
				if( modulo instanceof Archivo ) {
					itemBuscado.setImage( 2, modulo.getImagenEnLocal( item.getDisplay(), navegador ) );
					itemBuscado.setImage( 3, modulo.getImagenEnRemoto( item.getDisplay(), navegador ) );
				}
			} else
				itemBuscado.dispose();
			
		}
		
	}
	
	public void cambiaImagen( int indice, TreeItem item ) {
		
	}
	
	public TreeItem getItem( TreeItem item, String nombre) {
		
		// Linear search of the direct children only; the first item whose column 0 text matches
		// wins.
		for( int i = 0; i < item.getItemCount(); i++ ) {
			TreeItem t = item.getItem( i );
			if( t.getText( 0 ).equals( nombre ) )
				return t;
		}
		
		return null;
	}
	
	@Override
	public Image getImagenItem( Display display, VistaNavegador navegador ) {
		// The project-relative prefix "modulos/bin" marks the folder of executables.
		if( getRelativePath().startsWith( UtilModulos.nombreProyecto + "/" + UtilModulos.dirBin ) )
			return navegador.getEditorModulos().getImgDirEjecutable(display);
		else
			return navegador.getEditorModulos().getImgDirNormal(display);
	}
	
	@Override
	public Color getForegroundItem( Display display ) {
		if( getRelativePath().startsWith( UtilModulos.nombreProyecto + "/" + UtilModulos.dirBin ) )
			return Colores.cGris03;
		else {
			// Only an exact remote-only mask (4) gets the remote text color.
			switch( getLocalizacion() ) {
			case Modulo.locRemoto:	return Colores.cTextSoloRemoto;
			default:				return Colores.cTextLocal;
			}
		}
	}

	@Override
	public Color getBackground(Display display) {
		
		if( getRelativePath().startsWith( UtilModulos.nombreProyecto + "/" + UtilModulos.dirBin ) )
			return Colores.cGris04;
		
		if( ! isConectado() ) 
			return null;
		
		// When connected, only remote-only directories get a background color; the rest keep the
		// default.
		switch( getLocalizacion() ) {
		case Modulo.locRemoto		: 	return Colores.cFondoSoloRemoto;
		default						: 	return null;
		}
		
	}

	@Override
	public Image getImagenComparativa(Display display, VistaNavegador navegador) {
		if( ! isConectado() ) 
			return null;
		
		if( isIgual() )
			return getImgPulgarVerde(display, navegador);
		else 
			return getImgPulgarRojo(display, navegador);
	}
	
	public Image getImgPulgarVerde( Display display, VistaNavegador navegador ) {
		return navegador.getEditorModulos().getImgPulgarVerde( display );
	}

	public Image getImgPulgarRojo( Display display, VistaNavegador navegador ) {
		return navegador.getEditorModulos().getImgPulgarRojo( display );
	}
	
	@Override
	public boolean isIgual() {
		
		// ANDs the result of every descendant, skipping files marked locNoExiste so that deleted
		// files do not turn the directory red. An empty directory yields true.
		boolean resultado = true;
		for (Map.Entry<String, Modulo> entry : childs.entrySet()) {

			Modulo modulo = entry.getValue();

			if (modulo instanceof Directorio) {
				
				resultado &= ((Directorio) modulo).isIgual();
				
			} else if (modulo instanceof Archivo) {
				
				if( modulo.getLocalizacion() == Modulo.locNoExiste ) {
					continue;
				} else {
					
					resultado &= ((Archivo) modulo).isIgual();
					
				}
			}
		}
		
		return resultado;
		
	}
	
	/**
	 * Unlike isIgual, this also counts files marked locNoExiste at this level; after a reset their
	 * CRCs are -1 and -2, so they make the result false. Subdirectories still use isIgual.
	 */
	public boolean isIgualConIcono() {
		
		boolean resultado = true;
		for (Map.Entry<String, Modulo> entry : childs.entrySet()) {

			Modulo modulo = entry.getValue();

			if (modulo instanceof Directorio) {
				
				resultado &= ((Directorio) modulo).isIgual();
				
			} else if (modulo instanceof Archivo) {
				
				resultado &= ((Archivo) modulo).isIgual();
					
			}
		}
		
		return resultado;
		
	}

	public Vector<Modulo> getArchivos(){
		
		// Flattens depth-first: the files of each subdirectory are inserted at the subdirectory's
		// place in the name order.
		Vector<Modulo> archivos = new Vector<Modulo>();
		
		childs.forEach( ( String nombre, Modulo modulo )-> {
			if( modulo instanceof Archivo )
				archivos.add( modulo );
			else if( modulo instanceof Directorio ) {
				Directorio d = (Directorio) modulo;
				Stream<Modulo> s = d.getArchivos().stream();
				s.forEach(m -> archivos.add(m));
			}
		});
		
		return archivos;
	}
	
	@Override
	public void setConectado( boolean valor ) {
		// Only the root stores the flag, and calls on other directories have no effect.
		if( parent == null ) {
			conectado = valor;
			System.err.println( getPath() + "----- > conectado (" + isConectado() + ")" );
		}
	}
	
	@Override
	public boolean isConectado() {
		if( parent == null ) 
			return conectado;
		else
			return parent.isConectado();
	}

	public void clear() {
		// Keys are copied first, so removing entries does not disturb a live iteration over the
		// map. Subdirectories are emptied before their own entry is removed.
		Object[] keys = childs.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			Modulo m = childs.get(keys[i]);
			if( m != null) {
				if( m instanceof Directorio )
					((Directorio)m).clear();
				childs.remove(keys[i]);
			}
		}
	}

	@Override
	public boolean getVisibilidad() {
		
		switch( getLocalizacion() ) {
		case Modulo.locNoExiste	: return false;
		// Remote-only hides while disconnected and otherwise falls through to the default case;
		// only locNoExiste is always hidden.
		case Modulo.locRemoto	: if( ! isConectado() ) return false;
		default 				: return true;
		}
		
	}

	/**
	 * Walks the TreeItems one segment per level. The loop does not stop at a match, so the last
	 * item with that name wins. A missing segment leaves buscado null, and the next level's
	 * exception is caught and printed before null is returned.
	 */
	public TreeItem getItemAbsoluto(TreeItem item, String[] path) {

		try {
			String nombre = path[0];

			TreeItem buscado = null;
			for( int i = 0; i < item.getItemCount(); i++ ) {
				TreeItem t = item.getItem( i );
				if( t.getText( 0 ).equals( nombre ) )
					buscado =  t;
			}
			
			if( path.length == 1 )
				return buscado;
			else
				return getItemAbsoluto( buscado, Arrays.copyOfRange( path, 1, path.length ) );
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public Image getImgFuenteJava(Display display, VistaNavegador navegador) {
		return navegador.getEditorModulos().getImgFuenteJava( display );
	}

	public Image getImgClass(Display display, VistaNavegador navegador) {
		return navegador.getEditorModulos().getImgClass( display );
	}

	public Image getImgJar(Display display, VistaNavegador navegador) {
		return navegador.getEditorModulos().getImgJar( display );
	}

	public Image getImgFuenteGen(Display display, VistaNavegador navegador) {
		return navegador.getEditorModulos().getImgFuenteGen( display );
	}

	@Override
	public Image getImagenEnLocal(Display display, VistaNavegador navegador) {
		// Exact test for a mask of locLocal (2) or locLocalRemoto (6).
		if( localizacion == Modulo.locLocal || localizacion == Modulo.locLocalRemoto )
			return navegador.getEditorModulos().getImgLedVerde( display );
		else
			return null;
	}

	public Image getImagenElRemoto(Display display, VistaNavegador navegador) {
		if( localizacion == Modulo.locRemoto || localizacion == Modulo.locLocalRemoto )
			return navegador.getEditorModulos().getImgLedVerde( display );
		else
			return null;
	}

	@Override
	public Image getImagenEnRemoto( Display display, VistaNavegador navegador ) {
		// Directories show no remote LED; sincronizaItem sets columns 2 and 3 only for files.
		return null;
	}

}
