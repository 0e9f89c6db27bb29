/*
 * Provides one shared palette of SWT colours as static constants, built once when the class is
 * first loaded and read directly by the dialogs for backgrounds, headers and text. Each colour is
 * a plain RGB triple with components from 0 to 255.
 */
package velvalix.colores;

import org.eclipse.swt.graphics.Color;

public class Colores {
	public static final Color cFondo 				= new Color(47,64,78);
	public static final Color cBlanco 				= new Color(255,255,255);
	public static final Color cRojo 				= new Color(255,0,0);
	public static final Color cNegro 				= new Color(0,0,0);
	public static final Color cGris01 				= new Color(50,50,50);
	public static final Color cGris02 				= new Color(100,100,100);	
	public static final Color cGris03 				= new Color(150,150,150);

	/**
	 * Despite the grey naming, 250 in every channel is almost white, far lighter than the three
	 * greys above it.
	 */
	public static final Color cGris04 				= new Color(250,250,250);
	public static final Color cNaranja 				= new Color(255,165,0);
	public static final Color cVerdeConectado 		= new Color(0,187,45);
	public static final Color cAzulConectado 		= new Color(40,183,255);
	public static final Color cAzulCeruleo			= new Color(0,150,210);
	public static final Color cAzulOlombino 		= new Color(96,110,140);
	public static final Color cAzulCeleste 			= new Color(81,209,246);
	public static final Color cAzul01				= new Color(33,97,140);
	/**
	 * Text and background colours paired under remote-only, local-only and local names.
	 */
	public static final Color cTextSoloRemoto 		= new Color(255,128,0);
	public static final Color cTextSoloLocal 		= new Color(200,200,200);
	public static final Color cTextLocal 			= new Color(0,0,0);
	public static final Color cFondoSoloRemoto 		= new Color(255,255,191);
	public static final Color cFondoLocal 			= new Color(209,235,247);
	public static final Color cAmarilloPeligro 		= new Color(229, 190, 1 );
			
}
