/*
 * Represents one file in a tree of Directorio nodes, holding its local and server sizes and CRC
 * values plus a location bit mask. Location changes flow upward: each setter ORs its bits into the
 * parent, so a directory's mask gathers the marks of its descendants. The display methods pick an
 * icon, text color, background and status images for a TreeItem. They decide from the file
 * extension, from whether the relative path lies under the project's bin folder, from the mask,
 * and from the connection flag, which is read from the root directory through the parent chain.
 */
package velvalix.editors.modulos;

import java.io.File;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import velvalix.colores.Colores;
import velvalix.view.VistaNavegador;

public class Archivo implements Modulo {
	private long   lenghtServer 		= 0; // Tamanio 
	private long   lenghtLocal 			= 0; // Tamanio 
	/**
	 * These CRCs are compared only in isIgual. A freshly scanned local file gets crcServer -1,
	 * which never equals a CRC32 value because those are non-negative.
	 */
	private long   crcServer 			= 0;
	private long   crcLocal 			= 0;
	private String name 				= "";
	/**
	 * Snapshot of the parent's getPath(), which is the parent directory's full path; it stays null
	 * for a file with no parent.
	 */
	private String path 				= null;
	private int localizacion			= 0; // Mascara de bits: locLocal = en local, locRemoto = en el servidor
	private Directorio parent;
	
	/**
	 * The parent's path is copied once, so a later rename or move of the parent does not reach
	 * this file's path.
	 */
	public Archivo(String name, Directorio parent) {
		this.name    = name;
		this.parent = parent;
		this.parent = parent;
		if( this.parent != null)
			path = parent.getPath();
	}
	
	@Override
	public void setInServer(boolean valor) {
		// Sets the remote bit and repeats the call up the parent chain, so every ancestor is
		// marked as present on the server too.
		localizacion |= Modulo.locRemoto;
		if( parent != null )
			parent.setInServer( valor );
	}
	
	@Override
	public boolean isInServer() {
		if( ( localizacion & Modulo.locRemoto  ) != 0 )
			return true;
		else
			return false;
	}
	
	@Override
	public void setInLocal(boolean valor) {
		// Sets the local bit and repeats the call up the parent chain, so every ancestor is marked
		// as present locally too.
		localizacion |= Modulo.locLocal;
		if( parent != null )
			parent.setInLocal( valor );
	}
	
	@Override
	public boolean isInLocal() {
		if( ( localizacion & Modulo.locLocal  ) != 0 )
			return true;
		else
			return false;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getPath() {
		return path;
	}
	
	@Override
	public String getAbsolutePath() {
		// Uses the platform separator; for example, path "/ws/modulos/src" and name "A.java" give
		// "/ws/modulos/src/A.java".
		return getPath() + File.separator + getName();
	}
	
	@Override
	public String getRelativePath() {
		// Always joins with '/', whatever the OS: a file A.java in src under the root "modulos"
		// yields "modulos/src/A.java".
		String path = "";
		if( parent != null ) 
			path = parent.getRelativePath() + "/" + getName();
		else 
			path = getName();
		return path;
	}
	
	@Override
	public int getLocalizacion() {
		return localizacion;
	}
	
	@Override
	public void setLocalizacion(int location) {
		// The file's own mask is replaced outright, so bits can be cleared here, but the parent
		// only gains bits: a file set to locLocal (2) under a parent at locRemoto (4) leaves the
		// parent at 6.
		localizacion = location;
		if( parent != null )
			parent.setLocalizacion( parent.getLocalizacion() | location );
	}
	
	@Override
	public String toString() {
		return 	getAbsolutePath() +
							"    [" + getClass().getSimpleName() + "]" + ", " +
							"situacion[ " + getLocalizacion()+ " ]" + ", " + 
							" pathRelativo[ " + getRelativePath() +" ] " + 
							"lenghtServer[ " + getLenghtServer() +" ]" +
							"lenghtLocal[ " + getLenghtLocal() +" ]" +
							"crcServer[ " + getCrcServer() +" ]" +
							"crcLocal[ " + getCrcLocal() +" ]" +
							"\n";
	}

	@Override
	public Image getImagenItem(Display display, VistaNavegador navegador) {

		// The match is case-sensitive on the name's suffix; any other extension gets the generic
		// source icon.
		if( name.endsWith(".java") )
			return navegador.getEditorModulos().getImgFuenteJava( display );
		else if( name.endsWith(".class") )
			return navegador.getEditorModulos().getImgClass( display );
		else if( name.endsWith(".jar") )
			return navegador.getEditorModulos().getImgJar( display );
		else
			return navegador.getEditorModulos().getImgFuenteGen( display );
	}

	@Override
	public Color getForegroundItem( Display display ) {
		
		// Compiled output (anything under "modulos/bin" or any .class file) is greyed out. Other
		// files are colored by the exact mask value, so both-bits (6) and not-existing (0) fall to
		// the default local color.
		if( ! getRelativePath().startsWith( UtilModulos.nombreProyecto + "/" + UtilModulos.dirBin ) &&
				! getName().endsWith(".class") 
		) 
		{
			switch( getLocalizacion() ) {
			case Modulo.locLocal:	return Colores.cTextSoloLocal; 
			case Modulo.locRemoto:	return Colores.cTextSoloRemoto;
			default:				return Colores.cTextLocal;
			}
		}
		
		return Colores.cGris03;
		
	}

	@Override
	public Color getBackground(Display display) {
		
		// The bin check comes before the connection check, so bin files stay grey even when
		// offline. When disconnected, null leaves the tree's default background.
		if( getRelativePath().startsWith( UtilModulos.nombreProyecto + "/" + UtilModulos.dirBin ) )
			return Colores.cGris04;
		
		if( ! isConectado() ) 
			return null;
		
		// Remote-only gets its own color, present in both places keeps the default, and local-only
		// or not-existing gets the local background.
		switch( getLocalizacion() ) {
		case Modulo.locRemoto:		return Colores.cFondoSoloRemoto;
		case Modulo.locLocalRemoto:	return null;
		default:					return Colores.cFondoLocal;
		}
		
	}
	
	/**
	 * @return the lenghtServer
	 */
	public long getLenghtServer() {
		return lenghtServer;
	}

	/**
	 * @param lenghtServer the lenghtServer to set
	 */
	public void setLenghtServer(long lenghtServer) {
		this.lenghtServer = lenghtServer;
	}

	/**
	 * @return the lenghtLocal
	 */
	public long getLenghtLocal() {
		return lenghtLocal;
	}

	/**
	 * @param lenghtlocal the lenghtLocal to set
	 */
	public void setLenghtLocal(long lenghtlocal) {
		this.lenghtLocal = lenghtlocal;
	}

	/**
	 * @return the crcServer
	 */
	public long getCrcServer() {
		return crcServer;
	}

	/**
	 * @param feulmodServer the crcServer to set
	 */
	public void setCrcServer(long feulmodServer) {
		this.crcServer = feulmodServer;
	}

	/**
	 * @return the crcLocal
	 */
	public long getCrcLocal() {
		return crcLocal;
	}

	/**
	 * @param feulmodLocal the crcLocal to set
	 */
	public void setCrcLocal(long feulmodLocal) {
		this.crcLocal = feulmodLocal;
	}
	
	@Override
	public Image getImagenComparativa(Display display, VistaNavegador navegador) {

		// No thumb is shown while the root is disconnected; otherwise green or red follows
		// isIgual.
		if( ! isConectado() ) 
			return null;
		
		if( isIgual() )
			return navegador.getEditorModulos().getImgPulgarVerde( display );
		else 
			return navegador.getEditorModulos().getImgPulgarRojo( display );
		
	}

	@Override
	public Image getImagenEnLocal(Display display, VistaNavegador navegador) {

		// Exact comparison against locLocal (2) or locLocalRemoto (6), so a not-existing file (0)
		// or a remote-only file (4) shows no LED.
		if( localizacion == Modulo.locLocal || localizacion == Modulo.locLocalRemoto )
			return navegador.getEditorModulos().getImgLedVerde( display );
		else
			return null;
	}

	@Override
	public Image getImagenEnRemoto(Display display, VistaNavegador navegador) {

		if( localizacion == Modulo.locRemoto || localizacion == Modulo.locLocalRemoto )
			return navegador.getEditorModulos().getImgLedVerde( display );
		else
			return null;

	}
	
	@Override
	public boolean isIgual() {

		// Both the sizes and the CRCs must match. After Directorio.sincroTodosNoExisten the CRCs
		// are -1 and -2, so the file stays unequal until it is rescanned.
		if( lenghtLocal == lenghtServer && crcLocal == crcServer  )
			return true;
		else
			return false; 
		
	}

	/**
	 * Connection state is kept only by the root Directorio; files read it through isConectado.
	 */
	@Override
	public void setConectado(boolean valor) {
		//Do Nothing
	}
	
	@Override
	public boolean isConectado() {
		// A file with no parent is always treated as disconnected.
		if( parent == null )
			return false;
		else
			return parent.isConectado();
	}

	@Override
	public boolean getVisibilidad() {
		
		// A not-existing file is hidden. A remote-only file is hidden while disconnected; when
		// connected it falls through to the default case and is shown. Every other mask is shown.
		switch( getLocalizacion() ) {
		case Modulo.locNoExiste	: return false;
		case Modulo.locRemoto	: if( ! isConectado() ) return false;
		default 				: return true;
		}
		
	}

}
