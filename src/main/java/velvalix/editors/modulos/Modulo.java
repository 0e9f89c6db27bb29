/*
 * Contract shared by the tree nodes, Archivo and Directorio. It covers naming and paths, a
 * location bit mask with its setters, the root-held connection flag, and the per-item display
 * values that fill a TreeItem's icon, color and status columns.
 */
package velvalix.editors.modulos;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import velvalix.view.VistaNavegador;

public interface Modulo {

	/**
	 * locLocalRemoto is locLocal | locRemoto, that is 2 | 4 = 6, so an equality test against it
	 * means both bits are set; 0 means not existing.
	 */
	public static final int locNoExiste 	= 0b00000000;
	public static final int locLocal 		= 0b00000010;
	public static final int locRemoto 		= 0b00000100;
	public static final int locLocalRemoto 	= 0b00000110;
	
	public void setConectado( boolean conectado );
	
	public boolean isConectado();
	
	public String getName();

	public String getPath();

	public String getAbsolutePath();

	public String getRelativePath();
	
	public void setInServer( boolean valor );
	
	public boolean isInServer();
	
	public void setInLocal( boolean valor );
	
	public boolean isInLocal();
	
	public int getLocalizacion(); 
	
	public void setLocalizacion( int localizacion );
	
	public Image getImagenItem( Display display, VistaNavegador navegador );
	
	public Color getForegroundItem( Display display );
	
	public Color getBackground( Display display );

	public Image getImagenEnLocal( Display display, VistaNavegador navegador );
	
	public Image getImagenEnRemoto( Display display, VistaNavegador navegador );

	public Image getImagenComparativa( Display display, VistaNavegador navegador );
	
	public boolean isIgual();
	
	public boolean getVisibilidad();
	
}
