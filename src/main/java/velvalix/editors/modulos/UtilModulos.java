/*
 * Names the workspace project and its folders. Relative-path checks join nombreProyecto and dirBin
 * with '/', as in "modulos/bin".
 */
package velvalix.editors.modulos;

import java.io.File;

public class UtilModulos {

	public static final String nombreProyecto 		= "modulos";
	
	public static final String dirBin 				= "bin";
	
	public static final String dirSrc 				= "src";
	
	/**
	 * These subfolder paths use the platform separator, unlike the '/' joins that getRelativePath
	 * produces.
	 */
	public static final String dirSrcAlarmas 		= dirSrc + File.separator + "alarmas";
	
	public static final String dirSrcEventos 		= dirSrc + File.separator + "eventos";

	public static final String dirSrcMod 			= dirSrc + File.separator + "mod";

	public static final String dirSrcTemporizador 	= dirSrc + File.separator + "temporizador";

	public static final String dirSrcTag 			= dirSrc + File.separator + "tag";

	public static final String dirDependencias 		= "dependencias" ;

	public static final String dirExternos 			= dirDependencias  + File.separator + "externos" ;
	
}
